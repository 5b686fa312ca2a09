package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.HashMap;
import java.util.Map;

/**
 *   A ValidationRule for a given response body content string.
 *
 */
public class ContentValidationRule
extends ValidationRule
{
    /**   Return the content template that this validator will match against. */
    public String getMatchContent () { return _must_match_content; }

    /**   Set the content to match */
    public void setMatchContent (String content)
    {
        // Null is rejected so that isValid can call length() safely; an empty string is accepted
        // here, but isValid then reports the rule as invalid.
        if ( content==null )  throw new NullPointerException();
        _must_match_content = content;
        _validator_cache = null;
    }

    /**
     * The user message is the match content itself, not a separate description.
     */
    public CharSequence getMessage () { return _must_match_content; }

    public String getMimeType () { return _mime_type_fragment; }
    public void setMimeType (String fragment)
    {
        _mime_type_fragment = fragment;
    }

    public String getUrlFragment () { return _url_fragment; }
    public void setUrlFragment (String fragment) { _url_fragment = fragment; }

    //  True if the validator should be omitted when it already fails
    //  against the recorded response.
    public boolean getOmitForFlaggedRecording () { return _omit_when_recording_flagged; }
    public void setOmitForFlaggedRecording (boolean flag_lock)
    {
        _omit_when_recording_flagged = flag_lock;
    }

    public boolean getMatchIsError () { return _match_is_error; }
    public void setMatchIsError (boolean flag_lock)
    {
        _match_is_error = flag_lock;
        _validator_cache = null;
    }

    /**
     * Returns null when the rule is disabled, when the URL or MIME fragment does not match, or
     * when the omit flag is set and the validator fails against the recorded response.
     */
    public HttpValidator getValidatorFor (HttpTransaction trans)
    {
        if ( !_enabled )  return null;

        //  Skip the validator if the URL does not contain the given fragment.
        if ( _url_fragment!=null )
        {
            String url = trans.getRequest().getFullURL(trans.isSecure());
            if ( !url.contains( _url_fragment) )
                return null;
        }

        //  Check the MIME type if requested to.
        String character_set = null;
        HttpResponse resp = trans.getResponse();
        if ( resp!=null )
        {
            HeaderSet headers = resp.getHeaders();
            int index = headers.findHeaderByID (  HeaderID.CONTENT_TYPE );
            if ( index>=0 )
            {
                HeaderValueAttributesMap attrs =
                    new HeaderValueAttributesMap (
                            headers.peekBytes(), headers.getHeaderValueStart (index),
                            headers.getHeaderValueLength (index) );
                // The MIME filter applies only when a Content-Type header is present; a missing
                // response or header never excludes the transaction.
                if ( _mime_type_fragment!=null )
                {
                    String mime = attrs.getBaseValue();
                    // This match is case-sensitive, against the base type without its parameters.
                    if ( !mime.contains( _mime_type_fragment) )
                        return null;
                }
                //  The character set param might not always be present.
                character_set = attrs.getDetailValue ("charset");
            }
        }

        // The cache is keyed by charset, and a null key is allowed, so all responses without a
        // charset share one validator.
        if ( _validator_cache==null )
            _validator_cache = new HashMap<>();

        ContentValidator validator = _validator_cache.get (character_set);

        // A cached validator keeps the content and severity it was built with; the content and
        // severity setters above clear this cache.
        if ( validator==null )
        {
            validator = new ContentValidator();
            validator.setMatchIsError ( _match_is_error );
            validator.setContentSource (
                    new FixedValueSource ( DataSourceInitializer.createAutomaticContext(),
                    _must_match_content, character_set ) );
            validator.setTag ("#AutomaticValidator");
            _validator_cache.put (character_set,  validator );
        }

        //  Omit the validator when it already fails against the recorded response.
        if ( _omit_when_recording_flagged )
        {
            // A non-null result from validate means failure, and this check runs again on every
            // call.
            if ( validator.validate (trans, null, trans.getResponse())!=null )  validator = null;
        }

        return validator;
    }

    /**   Overrides the base to check that the object contents are good. */
    public boolean isValid ()
    {
        return super.isValid() && _must_match_content.length() > 0;
    }

    /**   Overrides the base to flag that this validator is optional. */
    public boolean isDefault  ()  { return false; }


    //  --- implementation ---
    private String _must_match_content = "";
    //  If set, limits the MIME types that this validator will be used for.
    private String _mime_type_fragment = null;
    //  If set, limits the URLs that this validator will be used for.
    private String _url_fragment = null;
    //  Determine the severity of a failure.
    private boolean _match_is_error = true;
    //  Indicate that this validator should be skipped if it fails against the recorded response.
    private boolean _omit_when_recording_flagged = true;

    //  Cached validators for each character set.
    private Map<String, ContentValidator> _validator_cache = null;
}
