/*
 * Fills a SignatureValue field during playback by recomputing the HMAC signature from the
 * configured client key and SignedInfo plus a server secret pulled from a response by the
 * extractor it provides. The SingleExtractorAssignment base calls getSource and createExtractor;
 * both delegate to SignatureValueAssignmentDetector, so playback builds the same chain that
 * detection verified.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentContext;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentSource;
import com.dalvinia.trainer.playback.fields.asm2.SingleExtractorAssignment;

import java.util.HashSet;
import java.util.Set;

final class SignatureValueAssignment extends SingleExtractorAssignment {

  SignatureValueAssignment(AssignmentSource source, FieldFacade clientkeyvalue,
      NameValueAttributeFieldFacade signedinfo, Set<FieldFacade> subreqs) {
    super(source);
    _client_key = clientkeyvalue;
    _signed_info = signedinfo;
    _sub_requirements = subreqs;
  }

  /**
   * Built once and cached, so the variable name from the first context stays fixed for later
   * calls.
   */
  @Override
  protected DataSource getSource(AssignmentContext context) {
    if (_configured_source == null) {
      _configured_source = SignatureValueAssignmentDetector.createSignatureSource(_client_key,
          _signed_info, DatasourceSelector.CONFIGURED, getVariableName(context),
          null);
    }
    
    return _configured_source;
  }

  /**
   * A fresh set each call: the recorded sub-requirements plus the client key value and the
   * SignedInfo tag.
   */
  @Override
  public Set<FieldFacade> getDependancies() {
    Set<FieldFacade> deps = new HashSet<>(_sub_requirements);
    deps.add(_client_key);
    deps.add(_signed_info);
    return deps;
  }

  /**
   * Proposed name for the variable that receives the server's BinarySecret text.
   */
  @Override
  protected String suggestVariableName(AssignmentContext context) {
    return "BinarySecret";
  }

  @Override
  protected HttpExtractor createExtractor(String varname) {
    return SignatureValueAssignmentDetector.createExtractor(varname);
  }

  /**
   * Equality ignores the sub-requirements, so the hash uses only the client key and SignedInfo
   * beside super's hash.
   */
  @Override
  public int hashCode() {
    int hash = super.hashCode();
    hash ^= _client_key.hashCode() + 10;
    hash ^= _signed_info.hashCode() + 20;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!super.equals(obj)) {
      return false;
    }

    SignatureValueAssignment that = (SignatureValueAssignment) obj;

    // the client key and signed info must match for this to match.
    return _client_key.equals(that._client_key)
        && _signed_info.equals(that._signed_info);
  }

  private final FieldFacade _client_key;
  private final NameValueAttributeFieldFacade _signed_info;
  private final Set<FieldFacade> _sub_requirements;
  /**
   * Null until getSource first runs.
   */
  private DataSource _configured_source;
}
