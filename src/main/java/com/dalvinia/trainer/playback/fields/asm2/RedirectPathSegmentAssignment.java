/*
 * Ties a field's value to the path segment at a given index of a redirect's Location URL, and
 * builds a RedirectPathSegmentExtractor for that index on playback. The segment index is part of
 * equality and hash, so assignments from one source that point at different segments are kept
 * apart.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectPathSegmentExtractor;

class RedirectPathSegmentAssignment extends SingleExtractorAssignment
{
    RedirectPathSegmentAssignment (AssignmentSource source, int segment)
    {
        super (source);
        _segment_index = segment;
    }

    @Override
    protected HttpExtractor createExtractor (String varname)
    {
        return new RedirectPathSegmentExtractor (_segment_index, varname);
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if ( !super.equals (obj) )
            return false;
        RedirectPathSegmentAssignment that = (RedirectPathSegmentAssignment) obj;
        if (_segment_index == that._segment_index)
            return true;
        else
            return false;
    }

    @Override
    public int hashCode ()
    {
        return super.hashCode () + _segment_index;
    }

    private final int _segment_index;
}
