/*
 * Detects XML DigestValue fields whose recorded text equals the base64 SHA1 digest of the
 * canonical form of the tag named by the enclosing Reference's URI fragment. findAssignments
 * climbs from the value to the Reference, reads its URI, finds the tag whose Id matches, builds a
 * digest chain over recorded values with createDatasource, evaluates it with evalSource and
 * compares bytes. On a match it records a ReferenceDigestAssignment holding the referenced tag and
 * the fields the canonical form read; during playback that assignment rebuilds the same chain from
 * configured values. Any shape it cannot follow ends the search without an assignment.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.DigestTransform;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.Assignment;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Digest assignments apply to a DigestValue field within an XML message,
 * inside a parent Reference tag whose URI attribute refers to some other
 * tag by its Id.  We can generate digest assignments and confirm them by
 * computing the digest as a derived datasource and comparing it to the
 * recorded digest.
 * 
 */
public class ReferenceDigestConfigurator implements FieldConfigurationDetector {

  /**
   * Matches are only ever recorded at DEFINITE, so that is also the ceiling reported here.
   */
  @Override
  public AssignmentConfidence getMaximumConfidence() {
    return AssignmentConfidence.DEFINITE;
  }

  @Override
  public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource,
      AssignmentCollector collector) {

    // Only XML value fields backed by a binary facade qualify, and their parent must be a
    // name-value tag matching DigestValue in any namespace.
    FieldFacade field = fieldsource.getField();

    if (!field.isType(FieldType.XML) || !field.isType(FieldType.Value)) {
      return;
    }

    if (!(field instanceof BaseBinaryFieldFacade)) {
      // is probably an xmlchardata unless I'm calling it wrong
      return;
    }

    // The recorded digest text; it is later compared with ByteBuffer.equals, which compares the
    // remaining bytes of both buffers.
    ByteBuffer matchvalue = ((BaseBinaryFieldFacade) field).getField().getValue();
    FieldFacade wholefield = field.getParent();

    if (!(wholefield instanceof NameValueFieldFacade)) {
      return;
    }

    if (!_digest_value.isMatch((NameValueFieldFacade) wholefield)) {
      return;
    }

    Debug.log.out("ReferenceDigestConfigurator - examining XML field: " + field);

    // The Reference tag above the value supplies the URI that says what was digested; without one
    // there is nothing to recompute.
    NameValueAttributeFieldFacade ref = XmlFieldFacades.findParentFieldByName(
        field, _reference);

    if (ref == null) {
      return;
    }

    Debug.log.out("ReferenceDigestConfigurator - examining reference: " + ref);

    // URI is matched ignoring case and namespace, so "uri" or "ds:URI" are found too.
    NameValueFieldFacade uri = XmlFieldFacades.findXmlAttribute(ref, _uri_attribute);

    if (uri == null) {
      return;
    }

    String uriValue = uri.getValue().getStringValue();

    // Only same-document references are handled: "#Body-1" becomes the id "Body-1" via
    // substring(1), while an empty URI or an external one ends here.
    if (!uriValue.startsWith("#")) {
      Debug.log.out("Reference(s) with general URI not presently supported, document URI was: "
          + uriValue);
      return;
    }

    Debug.log.out("ReferenceDigestConfigurator - looking for referenced field: "
        + uriValue);

    // The search starts from the document root of the Reference and skips the Reference's own
    // subtree.
    NameValueAttributeFieldFacade referencedtag = findTagWithMatchingId(
        uriValue.substring(1), ref);

    if (referencedtag == null) {
      // can't match rules about configuration without a recorded value.
      // some additional work could check this "ref" for children and
      // hope/assume they can also be processed.
      return;
    }

    // Filled by the canonicalizer with the fields the canonical form was built from; these become
    // dependencies of the assignment.
    Set<FieldFacade> requirements = new HashSet<>();
    DataSource<Http> ds;

    // Unexpected structure inside the referenced tag surfaces as a RuntimeException while building
    // the chain and is treated as no match.
    try {
      ds = createDatasource(referencedtag, DatasourceSelector.RECORDED,
          requirements);

      if (ds == null) {
        return;
      }

    } catch (RuntimeException re) {
      // could be an unexpected nested field?
      Debug.log.out("ReferenceDigestConfigurator - unexpected field? ", re);
      return;
    }

    // evalSource yields null when recorded data runs out, and ByteBuffer.equals(null) is false, so
    // that case also records nothing.
    ByteBuffer result = evalSource(ds);
    Debug.log.out("ReferenceDigestConfigurator - computed digest is: "
        + ByteBufferUtils.toString(result));

    if (!matchvalue.equals(result)) {
      return;
    }

    collector.addAssignment(new ReferenceDigestAssignment(referencedtag,
        requirements), AssignmentConfidence.DEFINITE);
  }

  /**
   * Evaluates with a fresh, empty UserState, so a chain that needs user-state variables runs out
   * of data and returns null instead of throwing.
   */
  private static ByteBuffer evalSource(DataSource<Http> source) {
    try {
      DataSourceAssembler assembler = new DataSourceAssembler(new UserState());
      return DataSourceAssembler.getValueAsByteBuffer(assembler, source);

    } catch (OutOfDataError oode) {
      Debug.log.out(
          "ReferenceDigestConfigurator - unable to resolve recorded source", oode);
      return null;
    }
  }

  /**
   * Depth-first walk from the XML root; the first tag with any Id attribute (case- and
   * namespace-insensitive) whose text equals id wins and COMPLETE stops the walk. The
   * AtomicReference is only a holder the anonymous visitor can write to; null means no root or no
   * match.
   */
  private NameValueAttributeFieldFacade findTagWithMatchingId(final String id,
      final NameValueAttributeFieldFacade caller) {

    FieldFacade xmlroot = XmlFieldFacades.findXmlRoot(caller);

    if (xmlroot == null) {
      return null;
    }

    final AtomicReference<NameValueAttributeFieldFacade> result = new AtomicReference<>();

    XmlFieldFacades.visitNodes(xmlroot, new XmlDescendantVisitor() {
      @Override
      public NodeVisitorResult visit(NameValueAttributeFieldFacade node) {
        // Skipping the caller's subtree keeps the Reference, or anything inside it, from being
        // picked as its own target.
        if (caller.equals(node)) {
          return NodeVisitorResult.NEXT_SIBLING;
        }
        for (NameValueFieldFacade idattribute : XmlFieldFacades.findXmlAttributes(
            node, _id_attribute)) {
          FieldFacade value = idattribute.getValue();
          if (value != null && id.equals(value.getStringValue())) {
            result.set(node);
            return NodeVisitorResult.COMPLETE;
          }
        }
        return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
      }
    });

    return result.get();
  }

  /**
   * Chains canonical form, then SHA1 digest, then base64 encoding, all in one initializer context,
   * so the result is comparable with the text of a DigestValue. The selector decides whether field
   * values come from the recording or the current configuration; required_fields is passed
   * straight to the canonicalizer and is null when called from configureField.
   */
  static DataSource<Http> createDatasource(NameValueAttributeFieldFacade field, DatasourceSelector selector,
      Set<FieldFacade> required_fields) {

    DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
    XmlCanonicalizer canon = new XmlCanonicalizer(dsinit, selector, false);

    DataSource<Http> canonical = canon.canonicalize(field, required_fields);

    // This evaluates the canonical chain once more only to build the log text, and it runs on
    // every call, including during playback configuration.
    Debug.log.out("ReferenceDigestConfigurator - canonical form computed: "
        + ByteBufferUtils.toString(evalSource(canonical)));

    TransformedDataSource<Http> sha1 = new TransformedDataSource<>(dsinit, canonical, new DigestTransform("SHA1"));

    TransformedDataSource<Http> base64 = new TransformedDataSource<>(dsinit, sha1, ConversionOfBaseEncoder.BASE64.getEncodingTransform());

    return base64;
  }

  /**
   * DigestValue and Reference match any namespace but exact case, while Id and URI below also
   * ignore case.
   */
  private final XmlNameMatcher _digest_value = new XmlNameMatcher("DigestValue");

  private final XmlNameMatcher _reference;
  /**
   * Package-private, and read from the anonymous visitor in findTagWithMatchingId.
   */
  final XmlNameMatcher _id_attribute;
  private final XmlNameMatcher _uri_attribute;

  public ReferenceDigestConfigurator() {
    _digest_value.setIgnoreNamespace(true);

    _reference = new XmlNameMatcher("Reference");
    _reference.setIgnoreNamespace(true);

    _id_attribute = new XmlNameMatcher("Id");
    _id_attribute.setIgnoreCase(true);
    _id_attribute.setIgnoreNamespace(true);

    _uri_attribute = new XmlNameMatcher("URI");
    _uri_attribute.setIgnoreCase(true);
    _uri_attribute.setIgnoreNamespace(true);
  }

  /**
   * Records which tag the digest covers and which fields its canonical form depended on, so
   * playback can recompute the digest from live values.
   */
  static class ReferenceDigestAssignment extends Assignment {

    ReferenceDigestAssignment(NameValueAttributeFieldFacade field,
        Set<FieldFacade> subreqs) {
      _referenced = field;
      _subrequirements = subreqs;
    }

    /**
     * Rebuilds the chain with CONFIGURED so the digest follows whatever the referenced tag holds
     * at playback; dependencies are already fixed, hence the null requirement set.
     */
    @Override
    public void configureField(AssignmentContext context) {
      context.setFieldSource(ReferenceDigestConfigurator.createDatasource(_referenced,
          DatasourceSelector.CONFIGURED, null));
    }

    /**
     * Works on a copy so callers cannot change the stored requirement set; the referenced tag
     * itself is always included.
     */
    @Override
    public Set<FieldFacade> getDependancies() {
      Set<FieldFacade> deps = new HashSet<>(_subrequirements);
      deps.add(_referenced);
      return deps;
    }

    /**
     * Two assignments over the same referenced tag are equal even if their requirement sets
     * differ.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }

      if (!super.equals(obj)) {
        return false;
      }

      ReferenceDigestAssignment that = (ReferenceDigestAssignment) obj;

      // the field this is digesting is referenced, we can just compare and
      // return.
      return _referenced.equals(that._referenced);
    }

    /**
     * Uses only the referenced tag beyond super's hash, in line with equals ignoring requirements.
     */
    @Override
    public int hashCode() {
      return super.hashCode() ^ _referenced.hashCode();
    }

    private final NameValueAttributeFieldFacade _referenced;
    private final Set<FieldFacade> _subrequirements;
  }
}
