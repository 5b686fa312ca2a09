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
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.HashMap;
import java.util.Map;

public class ContentValidationRule extends ValidationRule {
  /**
   * Method for accessing the value used for content matching. If any responses
   * do not contain this String, the playback will be considered to have a fault.
   * This value will be converted from String to bytes using the character set
   * specified in the Content-Type response header.
   */
  public String getMatchContent() {
    return _must_match_content;
  }
  
  /**
   * Sets the value used for content matching. If any HTTP responses do not
   * contain the specified string, the ContentValidationRule will create a
   * ContentValidator indicating that it is a matching fault.
   * This value will be converted from String to bytes using the character set
   * specified in the Content-Type response header.
   * 
   * @throws  NullPointerException if <tt>content</tt> is <tt>null</tt>
   */
  public void setMatchContent(String content) {
    if (content == null) {
      throw new NullPointerException();
    }
    _must_match_content = content;
    _validator_cache = null;
  }
  
  @Override
  public CharSequence getMessage() {
    return _must_match_content;
  }
  
  /**
   * Method for accessing the MIME type fragment used to determine whether this
   * ValidationRule applies to a particular transaction. If non-<tt>null</tt>,
   * only transactions whose Content-Type base value contains this value are
   * validated.
   */
  public String getMimeType() {
    return _mime_type_fragment;
  }
  
  /**
   * Sets the MIME type fragment used to determine whether this ValidationRule
   * applies to a particular transaction. Set this value to <tt>null</tt> to
   * disable matching based on Content-Type response header.
   */
  public void setMimeType(String mime) {
    _mime_type_fragment = mime;
  }
  
  public String getUrlFragment() {
    return _url_fragment;
  }
  
  public void setUrlFragment(String url) {
    _url_fragment = url;
  }
  
  public boolean getOmitForFlaggedRecording() {
    return _omit_when_recording_flagged;
  }
  
  public void setOmitForFlaggedRecording(boolean omit) {
    _omit_when_recording_flagged = omit;
  }
  
  public boolean getMatchIsError() {
    return _match_is_error;
  }
  
  public void setMatchIsError(boolean err) {
    _match_is_error = err;
    _validator_cache = null;
  }

  @Override
  public HttpValidator getValidatorFor(HttpTransaction recorded_transaction) {
    HttpValidator match = null;
    if (_enabled) {
      
      // If we have a URL fragment filter, check it first and return null if the filter rejects the transaction.
      if (_url_fragment == null || recorded_transaction.getRequest().getFullURL(recorded_transaction.isSecure()).contains(_url_fragment)) {
        String content_type = null;
        final HttpResponse response = recorded_transaction.getResponse();
        if (response != null) {
          final HeaderSet headers = response.getHeaders();
          final int ct_idx = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
          if (ct_idx >= 0) {
            final HeaderValueAttributesMap type_map = new HeaderValueAttributesMap(headers.peekBytes(), headers.getHeaderValueStart(ct_idx), headers.getHeaderValueLength(ct_idx));
            
            // If we have a MIME type filter, check it here and return null if the filter rejects the transaction
            if (_mime_type_fragment == null || type_map.getBaseValue().contains(_mime_type_fragment)) {
              content_type = type_map.getDetailValue("charset");
            } else {
              return null;
            }
          }
        }
        
        // Pull ContentValidator out of cache, or create it if no satisfactory validator exists
        if (_validator_cache == null) {
          _validator_cache = new HashMap<String, ContentValidator>();
        }
        ContentValidator cv = _validator_cache.get(content_type);
        if (cv == null) {
          cv = new ContentValidator();
          cv.setMatchIsError(_match_is_error);
          cv.setContentSource(new FixedValueSource<Http>(DataSourceInitializer.createAutomaticContext(), _must_match_content, content_type));
          cv.setTag(ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG);
          _validator_cache.put(content_type, cv);
        }
        match = cv;
        
        // Check the validator against the recorded response itself
        if (_omit_when_recording_flagged) {
          final UserState state = new UserState();
          if (cv.validate(recorded_transaction, state, recorded_transaction.getResponse()) != null) {
            // The validator reported a fault during original recording, so don't create the validator.
            match = null;
          }
        }
      }
    }
    return match;
  }
  
  @Override
  public boolean isValid() {
    boolean valid = false;
    if (super.isValid()) {
      if (_must_match_content.length() > 0) {
        valid = true;
      }
    }
    return valid;
  }
  
  
  /**
   * {@inheritDoc}
   * 
   * This method returns false, regardless of the actual context this
   * ValidationRule is in to indicate it must be persisted, since this class
   * will only be instantiated with data values and is never provided as a
   * default to the application.
   */
  @Override
  public boolean isDefault() {
    return false;
  }
  
  
  
  private String _must_match_content = "";
  private String _mime_type_fragment = null;
  private String _url_fragment = null;
  private boolean _match_is_error = true;
  private boolean _omit_when_recording_flagged = true;
  
  private Map<String, ContentValidator> _validator_cache = null;
  
}
