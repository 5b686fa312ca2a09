/*
 * Copies one path segment from the URL in a response's Location header into a named URL-segment
 * slot of the user state. extractData parses each Location value with HttpUrl over the shared
 * header bytes. It then resolves the configured index, where a negative index counts from the end,
 * and copies that segment's bytes. The setters let the index and the variable name change after
 * construction, and getDescription renders both through text keys.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extracts the n'th URL segment from a redirection header URL and
 * inserts into a variable.
 */
public class RedirectPathSegmentExtractor extends BaseExtractor implements Serializable {

    /**
     * The segment is zero-based from the start, or negative to count back from the end, so -1
     * names the last segment.
     */
    public RedirectPathSegmentExtractor(final int segment, final String variable_name) {
        _segment = segment;
        _var_name = variable_name;
    }

    @Override
    public boolean requiresContent() { return false; }

    @Override
    public String getVariableName() { return _var_name; }

    /**
     * Labels the extracted data in the user state
     */
    public void setVariableName(final String var_name) {
        _var_name = var_name;
    }

    public int getPathSegmentIndex() { return _segment; }

    public void setPathSegmentIndex(final int segment) { _segment = segment; }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) {
        final HeaderSet headers = response.getHeaders();
        final int num_headers = headers.getNumberHeaders();
        // The loop does not stop at a match, so when there are several Location headers the
        // segment from the last one is the one left stored. When there is no Location header,
        // nothing is stored and no exception is thrown.
        for (int i = 0; i < num_headers; ++i) {
            if (headers.getHeaderType(i) == HeaderID.LOCATION) {
                final HttpUrl url = new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(i),
                                                headers.getHeaderValueLength(i));
                // negative indexes count from the end of the path
                final int segment_index = (_segment < 0) ? (url.getNumberPathSegments() + _segment) : _segment;
                // For a path a/b/c with _segment -1, the index becomes 3 + -1 = 2, which selects
                // c. HttpUrl was built over the header buffer, so its offsets point into that
                // buffer, and the copy must read from peekBytes.
                final byte[] segment_data = ByteArrayUtils.copy(headers.peekBytes(), url.getPathSegmentStart(segment_index),
                                                                url.getPathSegmentLength(segment_index));
                user.setUrlSegment(_var_name, segment_data);
            }
        }
    }

    @Override
    public CharSequence getDescription() {
        String seg_desc;
        // The sign of the index picks the text key, from_end or from_beginning, that phrases the
        // direction in the description.
        if(_segment < 0) {
            seg_desc = "from_end";
        } else {
            seg_desc = "from_beginning";
        }
        seg_desc = TextFactory.getText("RedirectPathSegementExtractor." + seg_desc);
        // The index is shown 1-based, so segment 2 is described as 3 and segment -1 as 1 from the end.
        return TextFactory.getText("RedirectPathSegementExtractor.description",
                                   new Object[] {HeaderID.LOCATION, Integer.valueOf(_segment < 0 ? -_segment : _segment + 1),
                                                 seg_desc, _var_name});
    }

    @Override
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        // The object holds no data-source references, so it returns itself unchanged.
        return this;
    }

    private String _var_name = null;

    /**
     * A zero-based index when it is zero or positive, and an offset from the end when it is
     * negative. Both extractData and getDescription branch on its sign.
     */
    private int _segment;

    static final long serialVersionUID = -1801268851382865409L;
}
