package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Assignment that extracts from JSON response using regex.
 *
 * Supports both quoted keys ("key": value) and unquoted keys (key: value).
 * - "key" : "value"  -> simple JSON with quoted key
 * - key : "value"    -> JS-style object property
 */
class JsonExtractionAssignment extends SingleExtractorAssignment {
    private final Pattern _pattern;
    private final int _matchOccurrence;
    private final String _keyName;

    /**
     * Create a JSON extraction assignment.
     *
     * @param source Source of assignment data
     * @param pattern Regex pattern for field key and value
     * @param matchOccurrence Occurrence number in response (1-based)
     * @param keyName Key name used for variable naming
     */
    JsonExtractionAssignment(AssignmentSource source, Pattern pattern, int matchOccurrence,
                             String keyName) {
        super(source);
        _pattern = pattern;
        _matchOccurrence = matchOccurrence;
        _keyName = keyName;
    }

    @Override
    protected HttpExtractor createExtractor(String varname) {
        // Capture parameters for regex
        RegExExtractor.CaptureParameter[] params = new RegExExtractor.CaptureParameter[2];
        // Index 0 would bind the whole match and is left empty. Index 1 binds capture group 1, the
        // value, to varname.
        params[1] = new RegExExtractor.CaptureParameter(varname); // capture VALUE in group 1

        List<List<RegExExtractor.CaptureParameter>> match_list =
            new SparseArrayList<>(_matchOccurrence);
        // The occurrence is 1-based, so occurrence 3 sets index 2 and no other index is set. An
        // occurrence below 1 would give a negative index.
        match_list.set(_matchOccurrence - 1, Arrays.asList(params));

        return new RegExExtractor(_pattern, match_list,
                IVariableDecoder.NULL_DECODER,
                HttpMessageFilters.CONTENT, null);
    }

    @Override
    protected String suggestVariableName(AssignmentContext context) {
        return _keyName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        }

        // The key name is left out of equality and hashing, so assignments with the same pattern
        // text and occurrence are equal.
        JsonExtractionAssignment that = (JsonExtractionAssignment) obj;
        return this._pattern.pattern().equals(that._pattern.pattern()) &&
                this._matchOccurrence == that._matchOccurrence;
    }

    @Override
    public int hashCode() {
        // + binds tighter than ^, so the pattern hash and the rotated occurrence are summed before
        // the XOR.
        return super.hashCode() ^
                _pattern.pattern().hashCode() +
                Integer.rotateLeft(this._matchOccurrence, 8);
    }
}
