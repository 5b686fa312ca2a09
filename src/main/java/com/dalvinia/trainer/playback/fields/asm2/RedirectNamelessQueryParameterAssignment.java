/*
 * Ties a field to the query parameter at a given index of a redirect's Location URL, like
 * RedirectAssignment, but the extractor it builds has value-only extraction turned off. The index
 * is part of equality and hash, so assignments for different parameters of one source stay
 * distinct.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectQueryParameterExtractor;

class RedirectNamelessQueryParameterAssignment extends SingleExtractorAssignment
{
    RedirectNamelessQueryParameterAssignment (AssignmentSource source, int index)
    {
        super (source);
        _param_index = index;
    }

    @Override
    protected HttpExtractor createExtractor (String varname)
    {
        RedirectQueryParameterExtractor extractor = new RedirectQueryParameterExtractor (_param_index, varname);
        // Turning value-only extraction off is the only difference from the extractor
        // RedirectAssignment builds.
        extractor.setExtractValueOnly (false);
        return extractor;
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if ( !super.equals (obj) )
            return false;
        // This type check guards the cast below, so an object of another type that the base
        // equality accepts returns false instead of throwing.
        if ( !(obj instanceof RedirectNamelessQueryParameterAssignment) )
            return false;
        RedirectNamelessQueryParameterAssignment that = (RedirectNamelessQueryParameterAssignment) obj;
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
