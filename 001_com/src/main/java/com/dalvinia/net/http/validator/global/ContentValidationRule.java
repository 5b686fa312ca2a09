/*
 * Turns a recorded transaction into a ContentValidator that checks for a fixed piece of text. A
 * validator is made only when the rule is enabled, the recorded URL contains the URL fragment and
 * the base Content-Type contains the MIME fragment. Validators are cached by the charset of the
 * recorded Content-Type, so transactions with the same charset share one instance. Setters that
 * change the text or the match polarity drop the cache. A validator can also be withheld when the
 * recorded response fails it itself.
 */
package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.HashMap;
import java.util.Map;

public
class ContentValidationRule
    extends ValidationRule
{

    public
    String getMatchContent()
    {
	return _must_match_content;
    }

    
    public
    void setMatchContent(String content)
    {
	// Null is rejected, but an empty string is accepted; isValid then reports the rule as invalid.
	if (content == null) throw new NullPointerException();
	_must_match_content = content;
	// Cached validators hold the old text, so the cache is cleared to force them to be rebuilt.
	_validator_cache = null;
    }

    @Override
    public CharSequence getMessage()
    {
	//  we only allow arbitrary text, so we don't translate anything to HTML
	return _must_match_content;
    }
    

    public
    String getMimeType()
    {
	return _mime_type_fragment;
    }

    
    public
    void setMimeType(String mime)
    {
	_mime_type_fragment = mime;
    }


    public
    String getUrlFragment()
    {
	return _url_fragment;
    }

    
    public
    void setUrlFragment(String url)
    {
	_url_fragment = url;
    }


    public
    boolean getOmitForFlaggedRecording()
    {
	return _omit_when_recording_flagged;
    }

    
    public
    void setOmitForFlaggedRecording(boolean omit)
    {
	_omit_when_recording_flagged = omit;
    }

    public
    boolean getMatchIsError()
    {
	return _match_is_error;
    }

    
    public
    void setMatchIsError(boolean err)
    {
	_match_is_error = err;
	// Cached validators carry the old polarity, so they must be rebuilt.
	_validator_cache = null;
    }

    @Override
    public
    HttpValidator getValidatorFor(HttpTransaction recorded_transaction)
    {
	if (!_enabled) return null;
	
	if (_url_fragment != null) {
	    // A plain substring test against the full URL, whose scheme follows isSecure.
	    if (!recorded_transaction.getRequest().getFullURL(recorded_transaction.isSecure()).contains(_url_fragment)) {
		return null;
	    }
	}

	String content_type = null;
	final HttpResponse response = recorded_transaction.getResponse();
	// With no recorded response or no Content-Type header, content_type stays null and the MIME
	// filter is never applied, so such transactions pass it.
	if (response != null) {
	    final HeaderSet headers = response.getHeaders();
	    final int ct_idx = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
	    if (ct_idx >= 0) {
		final HeaderValueAttributesMap type_map = new HeaderValueAttributesMap(headers.peekBytes(),
										       headers.getHeaderValueStart(ct_idx),
										       headers.getHeaderValueLength(ct_idx));
		if (_mime_type_fragment != null) {
		    final String base_value = type_map.getBaseValue();
		    // Substring match on the base value; a fragment of "html" accepts "text/html".
		    if (!base_value.contains(_mime_type_fragment)) return null;
		}

		//  a match was successful, fetch the charset
		content_type = type_map.getDetailValue("charset");
	    }
	}
	

	// Built lazily; HashMap allows a null key, so every response without a charset shares one
	// entry.
	if ( _validator_cache == null ) _validator_cache = new HashMap<String,ContentValidator>();

	
	ContentValidator cv = _validator_cache.get(content_type);
	if (cv == null) {
	    cv = new ContentValidator();

	    cv.setMatchIsError(_match_is_error);
	    
	    // The fixed source carries the charset along with the text to match.
	    cv.setContentSource(new FixedValueSource<String>(DataSourceInitializer.createAutomaticContext(),
							     _must_match_content,
							     content_type));
	    // The tag marks this validator as one produced automatically by a rule.
	    cv.setTag(ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG);
	    
	    _validator_cache.put(content_type, cv);
	}

	//  omit the validator if the recorded response itself fails it
	if (_omit_when_recording_flagged && cv.validate(recorded_transaction, new UserState(), recorded_transaction.getResponse()) != null) {
	    //  the validity of this response might actually depend upon initial
	    //  vars that are set randomly each time, so we can't enforce a
	    //  particular value.
	    cv = null;
	}

	// The check against the recorded response runs on every call, cached or not; discarding the
	// validator here leaves the cached instance in the map.
	return cv;
    }


    @Override
    public
    boolean isValid()
    {
	// Besides the base checks, an empty match text makes the rule invalid.
	return super.isValid() && _must_match_content.length() > 0;
    }

    @Override
    public
    boolean isDefault()
    {
        return false;
    }


    private String _must_match_content  = "";
    private String _mime_type_fragment = null;
    private String _url_fragment       = null;
    private boolean _match_is_error    = true;
    /**
     * On by default, so validators the recording would fail are withheld.
     */
    private boolean _omit_when_recording_flagged = true;
    
    /**
     * Keyed by charset, with null for responses that have none; reset to null whenever the text or
     * polarity changes.
     */
    private Map<String,ContentValidator> _validator_cache = null;
}
