/*
 * Records that a field's value came from the query parameter at a given index of a redirect's
 * Location URL, and builds a RedirectQueryParameterExtractor for that index on playback. Equality
 * and hash combine the index with the base assignment's, so assignments for the same source but
 * different parameters stay distinct.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectQueryParameterExtractor;

class RedirectAssignment extends SingleExtractorAssignment
{
    public RedirectAssignment (AssignmentSource source, int param_index)
    {
        super (source);
        _param_index = param_index;
    }

    @Override
    protected HttpExtractor createExtractor (String varname)
    {
        return new RedirectQueryParameterExtractor (_param_index, varname);
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if ( !super.equals (obj) )
            return false;
        RedirectAssignment that = (RedirectAssignment) obj;
        if (_param_index == that._param_index)
            return true;
        else
            return false;
    }

    @Override
    public int hashCode ()
    {
        return super.hashCode () + _param_index;
    }

    private final int _param_index;
}
