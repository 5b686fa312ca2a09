package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Extractor that searches for the next instance of prefix and suffix
 * strings from the prefix matcher position as the start and end of the
 * text to capture.
 */
public class DatasourceDelimitedExtractor extends BaseExtractor implements DecodingExtractor {

     /**
     * Number of times the prefix string must match for
     * the prefix to be considered matched.  This allows skipping earlier
     * instances of the same prefix string.
     */
    private final int _prefix_match_count;

    /**
     * String to locate; location of this string indicates where the
     * text to extract starts.
     */
    private DataSource _prefix;

    /**
     * String used to locate where the text should be extracted
     * up to.
     */
    private DataSource _suffix;

    /**
     * Name of the variable that will receive the data.
     */
    private final String _variable_name;

    /**
     * Class used to decode any variable values before returning them.
     */
    private final IVariableDecoder _decoder;

    /**
     * Use a custom serialVersionUID for interoperability.
     */
    private static final long serialVersionUID = -5208869011917077607L;

    /**
     * Instantiates this element with the specified parameters.
     *
     * @param   prefix
     *          string that will be searched for; the location of this string
     *          is the location where variable extraction will begin.
     * @param   prefix_count
     *          the number of times prefix must match before the
     *          extraction starts; for example, <code>prefix_count</code>
     *          values of 2 will cause <code>prefix</code> to be
     *          searched for twice before proceeding with extraction.
     * @param   suffix
     *          string used to locate the end location of the data to
     *          extract
     * @param   var_name
     *          name of the variable that will receive the captured
     *          text
     * @param   decoder
     *          decoder for compressed, encrypted, or otherwise encoded
     *          variables; must not be <code>null</code>.
     */
    public DatasourceDelimitedExtractor(DataSource prefix, int prefix_count,
                                        DataSource suffix, String var_name, IVariableDecoder decoder) {
        super();

        // All arguments are checked here, so extractData can rely on non-null sources, a non-null
        // decoder and a match count of at least 1.
        if (prefix == null) {
            throw new NullPointerException("prefix");
        }
        _prefix = prefix;

        if (prefix_count <= 0) {
            throw new IllegalArgumentException("Invalid prefix match index " + prefix_count);
        }
        _prefix_match_count = prefix_count;

        if (suffix == null) {
            throw new NullPointerException("suffix");
        }
        _suffix = suffix;

        if (var_name == null) {
            throw new NullPointerException("user variable name");
        }
        _variable_name = var_name;

        if (decoder == null) {
            throw new NullPointerException("decoder");
        }
        _decoder = decoder;
    }


    @Override
    public boolean requiresContent() {
        return true;
    }

    /**
     * Searches through the response content for the specified prefix and
     * suffix and captures the text between them.
     */
    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
            throws ExtractorSourceNotFoundException, OutOfDataError {
        ByteArrayBuffer body = response.getContent();
        // A missing body and a body without a backing array fail with different messages.
        if (body == null) {
            throw new ExtractorSourceNotFoundException("Response does not contain a body");
        }
        byte[] content = body.peekByteArray();
        if (content == null) {
            throw new ExtractorSourceNotFoundException("Response body contains no content");
        }
        // Only the first content_length bytes are searched; the backing array may be longer.
        int content_length = body.getDataLength();
        ByteBuffer content_bytes = ByteBuffer.wrap(content, 0 /* offset */, content_length);
        if (assembler == null) {
            // Without a supplied assembler, one is built from the user state so the prefix and
            // suffix can still be resolved.
            assembler = new DataSourceAssembler(user);
        }
        ByteBuffer[] prefix = DataSourceAssembler.getValue(assembler, _prefix);
        // Prefix and suffix values may span several buffers; their lengths are the total remaining
        // bytes.
        int prefix_length = BufferUtils.measureRemainingSize(prefix);
        ByteBuffer[] suffix = DataSourceAssembler.getValue(assembler, _suffix);
        int suffix_length = BufferUtils.measureRemainingSize(suffix);

        // Each match leaves the position just after the prefix. With prefix "aa", count 2 and
        // content "aaa", the first match ends at 2, the search restarts at 1 and the second match
        // ends at 3.
        for (int matches_remaining = _prefix_match_count; matches_remaining > 0; matches_remaining--) {
            if (matches_remaining != _prefix_match_count) {
                // move back to one byte past the start of the previous
                // match so overlapping prefixes can also be found
                content_bytes.position(content_bytes.position() + 1 - prefix_length);
            }
            // The message includes the resolved prefix text.
            if (!ByteBufferUtils.findInContent(prefix, content_bytes)) {
                throw new ExtractorSourceNotFoundException("Prefix anchor could not be located: " +
                        DataSourceAssembler.getValueAsString(assembler, _prefix));
            }
        }
        int prefix_end = content_bytes.position(); // this will be the start of all captured text
        // The suffix is the first occurrence after the last prefix match.
        if (!ByteBufferUtils.findInContent(suffix, content_bytes)) {
            throw new ExtractorSourceNotFoundException("Suffix anchor could not be located: " +
                    DataSourceAssembler.getValueAsString(assembler, _suffix));
        }
        // Position is after the suffix; step back to where the suffix starts
        int suffix_start = content_bytes.position() - suffix_length;

        // The captured length is 0 when the suffix directly follows the prefix; decoding happens
        // inside captureVariable.
        user.captureVariable(_variable_name, content, prefix_end, suffix_start - prefix_end, _decoder);
    }


    @Override
    public String getVariableName() {
        return _variable_name;
    }

    @Override
    @Deprecated
    public int getPriority() {
        return 1000;
    }

    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("DatasourceDelimitedExtractor.description", new Object[] {
                _prefix_match_count, _prefix, _suffix, _variable_name
        });
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        HashSet<DataSource<Http>> sources = new HashSet<>(3);
        // Only the prefix and suffix are dependencies; the variable name is not.
        sources.add(_prefix);
        sources.add(_suffix);
        return sources;
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        DataSource new_prefix = _prefix.replaceReferences(references);
        DataSource new_suffix = _suffix.replaceReferences(references);
        if ((new_prefix == _prefix) && (new_suffix == _suffix)) {
            return this;
        }
        // When either source is replaced with null, no extractor is returned.
        if ((new_prefix == null) || (new_suffix == null)) {
             return null;
        }

        // The clone keeps the match count, variable name and decoder; only the two sources change.
        DatasourceDelimitedExtractor result = (DatasourceDelimitedExtractor) clone();
        result._prefix = new_prefix;
        result._suffix = new_suffix;

        return result;
    }

    @Override
    public IVariableDecoder getDecoder() {
        return _decoder;
    }
}
