/*
 * Narrows a path segment target to a fixed sub-range of that segment. The parent locates the whole
 * segment, and this subclass shifts the offset and fixes the length; resolution and encoding are
 * inherited. Only the user state variable source can be given through its constructor.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

/**
 * Replaces a subset of a path segment with a data value.
 */
public class UrlPartialPathSegmentFilter extends UrlPathSegmentFilter {
    public UrlPartialPathSegmentFilter(int segment_position, String variable_name,
            int sub_segment_start, int sub_segment_length, int priority) {
        super(segment_position, variable_name, priority);
        _sub_segment_start = sub_segment_start;
        _sub_segment_length = sub_segment_length;
    }
    @Override
    public FilterTarget mapFilter(HttpMessage message) {
        // Example: if the parent places segment "abc123" at offset 10, a sub-segment start of 3
        // and length of 3 give offset 13 and length 3, which covers "123".
        FilterTarget target = super.mapFilter(message);
        // Further target the filter to include just the partial portion of the path segment.
        target._offset += _sub_segment_start;
        // The length is set outright rather than clipped to the segment, so the start plus the
        // length must fit inside the segment.
        target._length = _sub_segment_length;
        return target;
    }
    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("UrlPartialPathSegment.description",
                   new Object[]{getPathSegment(),
                   _sub_segment_start,
                   _sub_segment_length,
                   BaseVUDataSource.suggestDataFieldDescriptionFor(this, true)});
    }
    public int getSegmentStartOffset() {
        return _sub_segment_start;
    }
    public int getSegmentLength() {
        return _sub_segment_length;
    }
    protected final int _sub_segment_start;
    protected final int _sub_segment_length;
    static final long serialVersionUID = 4900694774274949951L;
}
