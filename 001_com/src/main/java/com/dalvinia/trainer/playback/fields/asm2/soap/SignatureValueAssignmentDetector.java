/*
 * Recognizes an XML SignatureValue and confirms it by recomputing the signature from the recorded
 * exchange. findAssignments climbs from the value to its Signature ancestor and takes the first
 * SignedInfo child, finds the client BinarySecret in the request body, and runs the extractor on
 * the recorded request and response so the server BinarySecret lands in a fresh UserState as
 * "server-seed". createSignatureSource then chains canonical SignedInfo, a PSHA key from both
 * base64-decoded secrets, HMAC-SHA1 and base64; the value evaluated against that state must equal
 * the recorded bytes. The two static builders are reused by SignatureValueAssignment with
 * configured values.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HmacDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.special.PShaDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BodyFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentSource;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Detects SignatureValue fields in XML messages whose value is a base64
 * HMAC-SHA1 over the canonical SignedInfo, keyed by a PSHA key derived from
 * the client's BinarySecret in the request and a server BinarySecret
 * extracted from the response. The signature is confirmed by computing it
 * from recorded values and comparing it to the recorded signature.
 */
public class SignatureValueAssignmentDetector implements
    FieldAssignmentDetector {

  @Override
  public AssignmentConfidence getMaximumConfidence() {
    return AssignmentConfidence.DEFINITE;
  }

  /**
   * This detector joins no equivalency family.
   */
  @Override
  public Set<String> getFieldEquivalencyFamilies() {
    return Collections.emptySet();
  }

  @Override
  public void findAssignments(FieldSource fieldsource,
      AssignmentSource source, AssignmentCollector collector) {

    FieldFacade field = fieldsource.getField();

    if (!field.isType(FieldType.XML) || !field.isType(FieldType.Value)) {
      return;
    }

    if (!(field instanceof BaseBinaryFieldFacade)) {
      // is probably an xmlchardata unless I'm calling it wrong
      return;
    }

    // The recorded signature text that the computed value must equal byte for byte.
    ByteBuffer matchvalue = ((BaseBinaryFieldFacade) field).getField().getValue();
    FieldFacade wholefield = field.getParent();

    if (!(wholefield instanceof NameValueFieldFacade)) {
      return;
    }

    // The parent tag must match SignatureValue in any namespace before any search begins.
    if (!_signature_value.isMatch((NameValueFieldFacade) wholefield)) {
      return;
    }

    Debug.log.out("SignatureValueAssignmentDetector - looking for signed into to: "
        + wholefield);

    NameValueAttributeFieldFacade signature = XmlFieldFacades.findParentFieldByName(
        wholefield, _signature);

    if (signature == null) {
      return;
    }

    // Only the first SignedInfo child of the Signature is signed over.
    NameValueAttributeFieldFacade signedinfo = XmlFieldFacades.getFirstChildNodeInValueByName(
        signature, _signed_info);

    if (signedinfo == null) {
      return;
    }

    Debug.log.out("SignatureValueAssignmentDetector - Looking for key exchange for signature info: "
        + signedinfo);

    // The client secret comes from the request body of the same source, not from the message
    // holding the signature.
    NameValueAttributeFieldFacade clientkey = getClientKey(source.getRequest().getBody());

    if (clientkey == null) {
      return;
    }

    // A BinarySecret tag without a value gives no key material, so detection stops.
    FieldFacade clientkeyvalue = clientkey.getValue();

    if (clientkeyvalue == null) {
      return;
    }

    Debug.log.out("SignatureValueAssignmentDetector - Found client key "
        + clientkeyvalue.getDisplayValue());

    // The variable name "server-seed" is passed to createSignatureSource as well, so its
    // UserStateSource reads exactly what this extractor stores.
    StringDelimitedExtractor sde = createExtractor("server-seed");
    Set<FieldFacade> required_fields = new HashSet<>();

    try {
      // A fresh state per attempt; extraction runs against the recorded transaction's request and
      // the source's response.
      UserState state = new UserState();
      sde.extractData(source.getTransaction().getRequest(), source.getResponse(),
          state, null);

      Debug.log.out("SignatureValueAssignmentDetector - resulting simulated userstate after attempted extraction:\n"
          + state.report());

      DataSource sigvalue = createSignatureSource(clientkeyvalue, signedinfo,
          DatasourceSelector.RECORDED, "server-seed", required_fields);

      // The assembler evaluates against the state just filled, which supplies the server secret.
      DataSourceAssembler assembler = new DataSourceAssembler(state);
      ByteBuffer computed = DataSourceAssembler.getValueAsByteBuffer(assembler,
          sigvalue);

      Debug.log.out(
          "SignatureValueAssignmentDetector - comparing computed signature \""
              + ByteBufferUtils.toString(computed) + "\" against recorded \""
              + ByteBufferUtils.toString(matchvalue) + "\"");

      if (!computed.equals(matchvalue)) {
        return;
      }

    } catch (ExtractorSourceNotFoundException notfound) {
      // No server BinarySecret in the response means this is not a key exchange this detector
      // understands; it ends quietly.
      return;

    } catch (RuntimeException re) {
      Debug.log.out(
          "SignatureValueAssignmentDetector - error parsing field structure", re);
      return;

    } catch (OutOfDataError oode) {
      // Running out of recorded data while evaluating also counts as no match.
      Debug.log.out(
          "SignatureValueAssignmentDetector - out of data with recorded response?",
          oode);
      return;
    }

    collector.addAssignment(new SignatureValueAssignment(source, clientkeyvalue,
        signedinfo, required_fields), AssignmentConfidence.DEFINITE);
  }

  /**
   * Captures the text between "BinarySecret>" and the next "</" in message content, e.g.
   * "<t:BinarySecret>abc=</t:BinarySecret>" stores "abc=" under varname; the prefix ignores any
   * namespace prefix on the tag.
   */
  static StringDelimitedExtractor createExtractor(String varname) {
    return new StringDelimitedExtractor("BinarySecret>".getBytes(),
        "</".getBytes(), 1,
        EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER), varname,
        HttpMessageFilters.CONTENT);
  }

  /**
   * Both secrets are base64 text, so each is decoded before PSHA; the client value is first and
   * the server value second, and the derived key feeds HMAC-SHA1 over canonical SignedInfo, whose
   * bytes are base64 encoded to match the field text. The selector picks recorded or configured
   * client and SignedInfo values; the server secret always comes from the user-state variable
   * servervar.
   */
  static DataSource createSignatureSource(FieldFacade clientkeyvalue,
      NameValueAttributeFieldFacade signedinfo, DatasourceSelector selector,
      String servervar, Set<FieldFacade> required_fields) {

    DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
    XmlCanonicalizer canon = new XmlCanonicalizer(dsinit, selector, true);

    DataSource canonical = canon.canonicalize(signedinfo, required_fields);

    // The client value is taken with hide_parent_encoding true; RECORDED ignores that flag.
    DataSource clientds = base64decode(dsinit, selector.getSource(clientkeyvalue, true));
    DataSource serverds = base64decode(dsinit, new UserStateSource<>(dsinit,
        servervar));

    DataSource keysource = new PShaDataSource<>(dsinit, clientds, serverds, 256);
    DataSource rawsig = new HmacDataSource<>(dsinit, keysource, canonical,
        "HmacSHA1");

    return new TransformedDataSource<>(dsinit, rawsig,
        ConversionOfBaseEncoder.BASE64.getEncodingTransform());
  }

  private static DataSource base64decode(DataSourceInitializer dsinit, DataSource root) {
    return new TransformedDataSource<>(dsinit, root,
        ConversionOfBaseEncoder.BASE64.getDecodingTransform());
  }

  /**
   * Returns the first BinarySecret tag, in depth-first order, inside the first XML child of the
   * body that contains one; a null body, null children or no match gives null.
   */
  private NameValueAttributeFieldFacade getClientKey(BodyFacade body) {
    // look for the client's BinarySecret tag in the request body
    if (body == null) {
      return null;
    }

    Collection<? extends FieldFacade> children = body.getChildren();

    if (children == null) {
      return null;
    }

    final AtomicReference<NameValueAttributeFieldFacade> result = new AtomicReference<>();

    for (FieldFacade ff : children) {
      if (!ff.isType(FieldType.XML)) {
        continue;
      }

      XmlFieldFacades.visitNodes(ff, new XmlDescendantVisitor() {
        @Override
        public NodeVisitorResult visit(NameValueAttributeFieldFacade node) {
          if (_binary_secret.isMatch(node)) {
            result.set(node);
            return NodeVisitorResult.COMPLETE;
          }
          return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
        }
      });

      // Stops scanning further body children once any child yielded a match.
      if (result.get() != null) {
        break;
      }
    }

    return result.get();
  }

  /**
   * All matchers ignore namespace but not case.
   */
  private final XmlNameMatcher _signature_value;
  private final XmlNameMatcher _signed_info;
  private final XmlNameMatcher _signature;

  /**
   * Package-private, and read from the anonymous visitor in getClientKey.
   */
  final XmlNameMatcher _binary_secret;

  public SignatureValueAssignmentDetector() {
    _signature_value = new XmlNameMatcher("SignatureValue");
    _signature_value.setIgnoreNamespace(true);

    _signed_info = new XmlNameMatcher("SignedInfo");
    _signed_info.setIgnoreNamespace(true);

    _signature = new XmlNameMatcher("Signature");
    _signature.setIgnoreNamespace(true);

    _binary_secret = new XmlNameMatcher("BinarySecret");
    _binary_secret.setIgnoreNamespace(true);
  }

}
