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
 * Extract a parameter value from the first URL-like string found in
 * the content.
 */
public class ContentUrlParameterExtractor extends BaseContentUrlExtractor
                                          implements Serializable, DecodingExtractor {


    /**
     * Identifier of the parameter to extract.
     */
    @Deprecated
    private byte[] _search_key;

    /**
     * Source for the identifier of the parameter to extract.
     */
    private DataSource _search_key_source;

    /**
     * Decoder used to translate the extracted data.
     */
    private final IVariableDecoder _decoder;

    /**
     * Number of bytes before and after the parameter name to decode when
     * determining if a parameter is in a query.
     */
    private static final int DECODE_SAMPLE_BYTES = 10;

    /**
     * Use a custom serialVersionUID for interoperability.
     */
    private static final long serialVersionUID = 4640583557398720466L;

    /**
     * Creates an instance of this class using the specified information.
     *
     * @param   parameter_name
     *          content will be scanned for URL's with this parameter;
     *          this parameter must not start with whitespace.
     * @param   quoted_attribs_only
     *          passed on to the base extractor.
     * @param   user_variable_name
     *          name of variable that will be assigned the extracted value.
     */
    @Deprecated
    public ContentUrlParameterExtractor(byte[] parameter_name, boolean quoted_attribs_only, String user_variable_name) {
        super(user_variable_name, quoted_attribs_only);
        // Instances built here have no data source yet; getSearchKeySource wraps these bytes into
        // one on first use.
        _search_key = parameter_name;
        // With no decoder, isExtractable tries the raw bytes first and then HTML entity decoding,
        // and getDecoder reports NULL_DECODER.
        _decoder = null;
    }

    /**
     * Creates an instance of this class using the specified information and
     * no variable decoder.
     *
     * @param   parameter_name
     *          content will be scanned for URL's with this parameter;
     *          this parameter must not start with whitespace.
     * @param   quoted_attribs_only
     *          passed on to the base extractor.
     * @param   user_variable_name
     *          name of variable that will be assigned the extracted value.
     */
    @Deprecated
    public ContentUrlParameterExtractor(DataSource parameter_name, boolean quoted_attribs_only, String user_variable_name) {
        this(parameter_name, quoted_attribs_only, user_variable_name, null);
    }

    /**
     * Creates an instance of this class using the specified information and
     * variable decoder.
     *
     * @param   parameter_name
     *          source for the name of parameter that will be extracted;
     *          this parameter must not start with whitespace.
     * @param   quoted_attribs_only
     *          <code>true</code> if only values found in quoted HTTP attributes
     *          should be extracted; for example, a action="/url", will only be
     *          matched if this is <code>true</code>.
     * @param   user_variable_name
     *          name of variable that will be assigned the extracted value.
     * @param   decoder
     *          variable decoder for compressed or encrypted variables;
     *          may be <code>null</code> to indicate no decoding should take
     *          place; this is the default.
     */
    public ContentUrlParameterExtractor(DataSource parameter_name, boolean quoted_attribs_only,
                                        String user_variable_name, IVariableDecoder decoder) {
        super(user_variable_name, quoted_attribs_only);

        _search_key_source = parameter_name;
        _decoder = decoder;
    }

    @Override
    protected byte[] getSearchKey(DataSourceAssembler assembler) throws OutOfDataError {
        return DataSourceAssembler.getValueAsByteArray(assembler, this.getSearchKeySource());
    }

    @Override
    protected byte[] extract(byte[] data, int start, int end, byte[] searchKey) {
        HttpUrl url;
        // A NullDecoder counts the same as no decoder: the URL is read straight from the content
        // range; any other decoder first decodes that range.
        if ((_decoder == null) || (_decoder instanceof NullDecoder)) {
            url = new HttpUrl(data, start, end-start, null);
        } else {
            url = new HttpUrl(_decoder.capture(data, start, end-start));
        }
        return url.getQueryParameterValue(searchKey);
    }

    @Override
    protected boolean isExtractable(byte[] content, int found, int content_length, byte[] search_key) {
        // With no decoder, a plain "?name=" or "&name=" match wins first; otherwise the HTML
        // entity decoder is tried, so a delimiter written as "&amp;" still counts.
        IVariableDecoder decoder = _decoder;
        if (decoder == null) {
            if (locationIsQueryParameter(content, found, content_length, search_key.length, IVariableDecoder.NULL_DECODER)) {
                return true;
            }
            decoder = EntityDecoder.getHTMLEntityDecoder();
            // If no entity decoder is available, only the raw check above counts.
            if (decoder == null) {
                return false;
            }
        }
        return locationIsQueryParameter(content, found, content_length, search_key.length, decoder);
    }

    /**
     * True when the name found at found is preceded by '?' or '&' and followed by '='. Requires
     * found >= 1 and at least one byte after the name.
     */
    public static boolean locationIsQueryParameter(byte[] content, int found, int content_length, int name_len, IVariableDecoder decoder) {
        final int name_end = name_len + found;
        // For example found=0 has no room for a leading delimiter, and name_end == content_length
        // leaves no room for '='.
        if ((found <= 0) || (content_length <= name_end)) {
            // Invalid.  Parameter name search key and data must always be preceeded by at least one
            // non-search key character.
            return false;
        }
        // Raw bytes need no sampling; the delimiter bytes sit right beside the name.
        if (decoder instanceof NullDecoder) {
            return (isQueryNameEnd(content, name_end) && isQueryStart(content, found));
        }
        // Gather and check start-of-parameter sample
        final int prefix_sample_bytes = Math.min(DECODE_SAMPLE_BYTES, found);
        byte[] prefix_sample = decoder.capture(content, found-prefix_sample_bytes, prefix_sample_bytes);
        // The last decoded byte of the prefix sample must be '?' or '&'.
        if (!isQueryStart(prefix_sample, prefix_sample.length)) {
            // Doesn't appear to be start of parameter
            return false;
        }

        // Check end of parameter
        final int suffix_sample_bytes = Math.min(DECODE_SAMPLE_BYTES, content_length - name_end);
        byte[] suffix_sample = decoder.capture(content, name_end, suffix_sample_bytes);
        // The first decoded byte after the name must be '='.
        return isQueryNameEnd(suffix_sample, 0);
    }

    /**
     * idx must be at least 1; the byte checked is the one just before idx.
     */
    private static boolean isQueryStart(byte[] content, int idx) {
        byte lead = content[idx-1];
        return ((lead == '?') || (lead == '&'));
    }

    private static boolean isQueryNameEnd(byte[] content, int suffix_start) {
        // An index at or past the end returns false instead of reading out of bounds.
        return (suffix_start < content.length) && (content[suffix_start] == '=');
    }

    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("ContentUrlParameterExtractor.description", new Object[] {getLocationDescription(), getSearchKeyDescription(), getVariableName()});
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        DataSource current_source = getSearchKeySource();
        DataSource new_source = current_source.replaceReferences(references);
        // Identity check: when the search key source is unchanged, this instance is shared instead
        // of cloned.
        if (current_source == new_source) {
            return this;
        }
        ContentUrlParameterExtractor replacement = (ContentUrlParameterExtractor) clone();
        // Clearing the legacy bytes makes getSearchKeyDescription describe the new source instead
        // of the old key.
        replacement._search_key = null;
        replacement._search_key_source = new_source;
        return replacement;
    }

    protected String getSearchKeyDescription() {
        // Legacy key bytes, when present, take precedence over the source in the description.
        if (_search_key != null) {
            return new String(_search_key);
        }
        return getSearchKeySource().toString();
    }

    /**
     * Returns the data source used to identify the parameter to locate when
     * searching for a URL.  Will never be <code>null</code>.
     *
     * @return   the parameter name search key source
     */
    private DataSource<Http> getSearchKeySource() {
        // Upgrades the legacy byte key to a data source once and caches it, so later calls return
        // the same instance.
        if (_search_key_source == null) {
            _search_key_source = new ByteArrayDataSource<>(
                DataSourceInitializer.upgradeTag(this),
                _search_key
            );
        }
        return _search_key_source;
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // Dependencies are the base extractor's plus the search key source.
        Set<? extends DataSource<Http>> result = CollectionUtils.join(
            super.getDependencies(),
            Collections.singleton(this.getSearchKeySource())
        );
        return Collections.unmodifiableSet(result);
    }

    @Override
    public IVariableDecoder getDecoder() {
        // Never returns null; a missing decoder is reported as NULL_DECODER.
        if (_decoder == null) {
            return IVariableDecoder.NULL_DECODER;
        }
        return _decoder;
    }
}
