/*
 * An assignment for a signature value whose data source and extractor both come from
 * SignatureValueAssignmentDetector, built from a client key field and a SignedInfo element. The
 * source is built over configured values on the first getSource call and cached after that.
 * Dependencies are both fields plus the sub-requirements found during detection.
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

	private final FieldFacade _client_key;
	private final NameValueAttributeFieldFacade _signed_info;
	private final Set<FieldFacade> _sub_requirements;
	/**
	 * Built once; the variable name from the first context is fixed into it, and later calls
	 * return the same source whatever context they pass.
	 */
	private DataSource _configured_source;

	SignatureValueAssignment(AssignmentSource as, FieldFacade clientkeyvalue, NameValueAttributeFieldFacade signedinfo, Set<FieldFacade> subreqs) {
		super(as);
		_client_key = clientkeyvalue;
		_signed_info = signedinfo;
		_sub_requirements = subreqs;
	}
	
	@Override
	protected DataSource getSource(AssignmentContext context) {
		if (_configured_source == null) {
			_configured_source = SignatureValueAssignmentDetector.createSignatureSource(_client_key, _signed_info, DatasourceSelector.CONFIGURED, getVariableName(context), null);
		}
		return _configured_source;
	}

	public Set<FieldFacade> getDependancies() {
		Set<FieldFacade> deps = new HashSet<FieldFacade>(_sub_requirements);
		deps.add(_client_key);
		deps.add(_signed_info);
		return deps;
	}
	
	protected String suggestVariableName(AssignmentContext context) {
		return "BinarySecret";
	}

	@Override
	protected HttpExtractor createExtractor(String varname) {
		return SignatureValueAssignmentDetector.createExtractor(varname);
	}
	
	public int hashCode() {
		int hash = super.hashCode();
		// Adding different constants before the XOR keeps the two fields' hashes from cancelling
		// out when they are equal.
		hash ^= _client_key.hashCode() + 10;
		hash ^= _signed_info.hashCode() + 20;
		return hash;
	}
	
    public boolean equals(Object obj)
    {
    	if (obj == this) return true;
    	if (!super.equals(obj)) return false;
    	
    	// The sub-requirements and the cached source are left out of equality, matching hashCode.
    	SignatureValueAssignment that = (SignatureValueAssignment)obj;
    	if (!_client_key.equals(that._client_key)) return false;
    	if (!_signed_info.equals(that._signed_info)) return false;

    	return true;
    }

}
