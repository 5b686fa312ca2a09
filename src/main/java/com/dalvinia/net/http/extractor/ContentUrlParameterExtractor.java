package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.NullDecoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Locate the URL value for a named parameter.
 * <p/>
 * Matches of the parameter name are only used where they appear in a query
 * parameter context, see #locationIsQueryParameter()
 *
 */

public class ContentUrlParameterExtractor extends BaseContentUrlExtractor implements Serializable, DecodingExtractor
{
    @Deprecated
    public ContentUrlParameterExtractor( byte[] parameter_name, boolean quoted_attribs_only, String user_variable_name )
    {
        super( user_variable_name, quoted_attribs_only );

        _search_key = parameter_name;
        // With no decoder, isExtractable tries the raw bytes first, then HTML entity decoding.
        _decoder = null;
    }


    // ========================================================================

    @Deprecated
    public ContentUrlParameterExtractor( DataSource parameter_name, boolean quoted_attribs_only, String user_variable_name )
    {
        this( parameter_name, quoted_attribs_only, user_variable_name, null );
    }

    public ContentUrlParameterExtractor( DataSource parameter_name, boolean quoted_attribs_only, String user_variable_name, IVariableDecoder decoder )
    {
        super( user_variable_name, quoted_attribs_only );

        _search_key_source = parameter_name;
        _decoder = decoder;
    }

    // ========================================================================

    protected byte[] getSearchKey(DataSourceAssembler assembler) throws OutOfDataError
    {
        // Resolved on every call, so a key built from replaced values follows the current
        // assembler.
        return DataSourceAssembler.getValueAsByteArray(assembler, getSearchKeySource());
    }


    protected byte[] extract(byte[] data, int start, int end, byte[] searchKey)
    {
        HttpUrl url;
        // With no real decoder, the URL is parsed over the content bytes in place; otherwise the
        // decoded copy is parsed.
        if (_decoder == null  ||  (_decoder instanceof NullDecoder)) {
            url = new HttpUrl( data, start, (end - start), null );
        }
        else {
            // decode the captured segment before parsing it as a URL
            url = new HttpUrl( _decoder.capture( data, start, (end - start) ) );
        }

        // A null result makes the base search continue with the next match.
        return url.getQueryParameterValue( searchKey );
    }


    // ========================================================================

    /*
     * field recognition
     */

    private static final int DECODE_SAMPLE_BYTES = 10;

    protected boolean isExtractable(byte[] content, int found, int content_length, byte[] search_key)
    {
        // Without a configured decoder, a raw match is accepted first. If that fails, the same
        // location is checked after HTML entity decoding, as with "&amp;name=" inside an
        // attribute.
        if (_decoder == null) {
            if (locationIsQueryParameter( content, found, content_length, search_key.length, IVariableDecoder.NULL_DECODER )) {
                return true;
            }
            else {
                EntityDecoder entity_decoder = EntityDecoder.getHTMLEntityDecoder();
                // With no entity decoder available and the raw check already failed, the match is
                // rejected.
                if (entity_decoder == null) {
                    return false;
                }
                else {
                    return locationIsQueryParameter( content, found, content_length, search_key.length, entity_decoder );
                }
            }
        }
        else {
            return locationIsQueryParameter( content, found, content_length, search_key.length, _decoder );
        }
    }


    /**
     * Use details of decoding, location and surrounding text to determine if the found
     * parameter name appears in a query parameter context.  Query parameter contexts are marked with
     * an ampersand or question mark just prior to the parameter's name and an equals sign
     * immediately following.  This can exclude uncommon situations where the parameter
     * name occurs in neighboring text; this method should not be used where the used
     * parameter name is likely to occur as a value (the most common example is where
     * the parameter happens to be supplied as part of a URL sent as a parameter value).
     *
     * @param content The page being searched
     * @param found Offset within {@code content} where the extraction key was found
     * @param content_length Total number of raw bytes in the response body (anything
     *     beyond this is ignored)
     * @param name_len The size of the name in bytes as it occurs in the content.  This
     *     may vary from the size of the search key when it has been captured and reencoded.
     * @param decoder Decoding strategy for raw data in the content.  A common non-trivial
     *     case is where the item name has been embedded within a value which is an HTML
     *     attribute value, and must be converted into its literal form to reference the
     *     parameter (or may even need to be encoded to be URL-encoded if sent).
     *
     * @return {@code true} if the match can be assumed to occur in a query parameter
     */

    public static boolean locationIsQueryParameter( byte[] content,
                                                    int found,
                                                    int content_length,
                                                    int name_len,
                                                    IVariableDecoder decoder )
    {
        final int name_end = name_len + found;
        // A byte is needed before the name for '?' or '&', and one after it for '='. For example,
        // found 4 with name_len 3 needs a content_length of at least 8.
        if (found <= 0  ||  content_length <= name_end) {
            return false;
        }
        
        // For raw content, isQueryStart reads content[found - 1] and isQueryNameEnd reads
        // content[name_end].
        if (decoder instanceof NullDecoder)
        {
            // character sequence is raw, decoding cost can be skipped
            if (isQueryNameEnd(content,name_end) && isQueryStart(content,found))
                return true;
            else
                return false;
        }
        else {
            // decode only small samples before and after the name
            int sample_length = Math.min( DECODE_SAMPLE_BYTES, found );
            // The prefix sample ends just before the name, so its last decoded byte must be '?' or
            // '&'; for example, "&amp;" decodes to a trailing '&'. At most 10 bytes are decoded,
            // fewer near the start of the content.
            byte[] prefix_sample = decoder.capture( content, (found - sample_length), sample_length );
            if (!isQueryStart( prefix_sample, prefix_sample.length )) {
                return false;
            }

            // This is at least 1, since content_length > name_end was checked above.
            sample_length = Math.min( DECODE_SAMPLE_BYTES, (content_length - name_end) );

            byte[] suffix_sample = decoder.capture( content, name_end, sample_length );
            // The first decoded byte after the name must be '='.
            return isQueryNameEnd(suffix_sample,0);

        }
    }

    private static boolean isQueryStart( byte[] content, int idx )
    {
        byte lead = content[idx - 1];

        if (lead == '?' || lead == '&') return true;
        else return false;
    }

    private static boolean isQueryNameEnd(byte[] content, int suffix_start )
    {
        if (suffix_start < content.length && content[suffix_start] == '=')
            return true;
        else
            return false;
    }


    // ========================================================================

    public CharSequence getDescription()
    {
        return TextFactory.getText( "ContentUrlParameterExtractor.description", new Object[]{ getLocationDescription(), getSearchKeyDescription(), getVariableName() } );
    }

    /**
     * Replace any variables in this action with their value.  The search key
     * source reference is updated.
     *
     * @return this extractor if nothing changed, otherwise a copy with the references replaced
     */

    public Actor replaceReferences( DataSourceReplacementContext references )
    {
        DataSource current_source = getSearchKeySource();
        DataSource new_source = current_source.replaceReferences(references);

        if (current_source == new_source)
            return this;
        else {
            ContentUrlParameterExtractor replacement = (ContentUrlParameterExtractor) clone();
            // Cleared so getSearchKeyDescription describes the new source rather than the old byte
            // key.
            replacement._search_key = null;
            replacement._search_key_source = new_source;
            return replacement;
        }
    }

    protected String getSearchKeyDescription() {
        if (_search_key != null) {
            return new String( _search_key );
        }
        else {
            return getSearchKeySource().toString();
        }
    }


    private DataSource<Http> getSearchKeySource() {
        if (_search_key_source == null) {
            // The deprecated byte-array key is wrapped lazily, so every constructor ends up with a
            // DataSource.
            _search_key_source = new ByteArrayDataSource<Http>( DataSourceInitializer.upgradeTag(this), _search_key );
        }
        return _search_key_source;
    }

    @Override
    public Set<DataSource<Http>> getDependencies()
    {
        // The search key source is reported alongside the base dependencies; the returned set is
        // read-only.
        Set<? extends DataSource<Http>> result = CollectionUtils.join( super.getDependencies(), Collections.singleton( getSearchKeySource() ) );
        return Collections.unmodifiableSet(result);
    }

    @Override
    public IVariableDecoder getDecoder()
    {
        // Callers never receive null. Internally, null still differs from NULL_DECODER: only null
        // enables the HTML entity fallback in isExtractable.
        if (_decoder == null) {
            return IVariableDecoder.NULL_DECODER;
        }
        else {
            return _decoder;
        }
    }


    @Deprecated
    private byte[] _search_key;
    private DataSource _search_key_source;

    private final IVariableDecoder _decoder;

    private static final long serialVersionUID = 4640583557398720466L;

}
