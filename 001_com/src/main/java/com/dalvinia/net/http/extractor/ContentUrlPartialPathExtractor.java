package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extract values from partial URLs found in HTTP content.  This looks for
 * the URL after the specified prefix and captures the remainder of the URL
 * up until a question mark, space or double quote (which is excluded).
 */
public class ContentUrlPartialPathExtractor extends BaseContentUrlExtractor implements Serializable {

    /**
     * Prefix of the URL to detect. This is used as a sequence of
     * bytes to search through the HTTP response content and
     * everything after this is extracted up to the first
     * terminating character encountered.
     */
    private byte[] _prefix;

    /**
     * Use a custom serialVersionUID for interoperability.
     */
    private static final long serialVersionUID = 6136916327017773776L;


    /**
     * Create an extractor instance using the specified prefix and user variable name.
     */
    public ContentUrlPartialPathExtractor(byte[] prefix, String user_variable_name) {
        // false: matches are not limited to quoted attributes.
        super(user_variable_name, false);

        _prefix = prefix;
    }

    @Override
    protected byte[] getSearchKey(DataSourceAssembler assembler) {
        // The prefix is fixed, so the assembler is not consulted.
        return _prefix;
    }

    @Override
    protected byte[] extract(byte[] data, int start, int end, byte[] searchKey) {
        // Trims the range at the first '?' so the prefix is only looked for in the path part.
        int path_term = ByteArrayUtils.findChar((byte) '?', data, start, end-start);
        if (path_term >= 0) {
            end = path_term;
        }
        // Find the prefix again to get its index.
        int target_start = ByteArrayUtils.findSubarray(data, start, end - start, _prefix);
        // Prefix appears only in the query or not at all in the range: nothing is extracted.
        if (target_start == -1) {
            return null;
        }
        target_start += _prefix.length;
        // The scan stops at a space, '?', double quote or the end of the range; the value is empty
        // when one of them directly follows the prefix.
        int target_end = target_start;

        // Get the rest of the URL
        while ((target_end < end) &&
               (data[target_end] != ' ') &&
               (data[target_end] != '?') &&
               (data[target_end] != '\"')) {
            target_end++;
        }
        byte[] result = ByteArrayUtils.copy(data, target_start, target_end - target_start);
        if (_debug_show_extraction) {
           Debug.log.out("ContentUrlPartialPathExtractor.extractData(): " +
               new String(result) + "\n  from: " + new String(data, start, end-start));
        }
        return result;
    }


    @Override
    public String toString() {
        return "ContentUrlPartialPathExctractor extracting prefix="+new String(_prefix)+
            " into user variable "+getVariableName()+' '+getSuperString();
    }


    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("ContentUrlPartialPathExtractor.description", new Object [] {
            getLocationDescription(), new String(_prefix), getVariableName() });
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        return this;
    }
}
