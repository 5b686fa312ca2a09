/*
 * Builds a single extractor that correlates the content of a link field with an href URL in a
 * page, using a ContentIndexedUrlExtractor fed with the name field's current source, a match
 * index, a quoting flag and a decoder. equals and hashCode combine the base class state with all
 * four of these values, so two assignments built from the same inputs compare equal. The name
 * field is reported as the only dependency, because the extractor reads it.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.ContentIndexedUrlExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * An assignment representing a variable which uses the content indexed URL
 * extractor to correlate the content of a link field to an href URL in
 * a web page.
 */
class LinkFieldAssignment extends SingleExtractorAssignment {
    public LinkFieldAssignment(AssignmentSource source, FieldFacade name_field,
                               int match_index, boolean quoted, IVariableDecoder decoder) {
        super(source);
        _name_field = name_field;
        _match_index = match_index;
        _quoted_attribute = quoted;
        _decoder = decoder;
    }

    @Override
    protected HttpExtractor createExtractor(String varname) {
        // The name field's current source is read when the extractor is built, not when the
        // assignment is constructed, so later changes to that field reach any extractor created
        // afterwards.
        return new ContentIndexedUrlExtractor(_name_field.getCurrentSource(true),
                _match_index, _quoted_attribute, varname, _decoder);
    }

    @Override
    public Set<FieldFacade> getDependancies() {
        return Collections.singleton(_name_field);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        }

        LinkFieldAssignment that = (LinkFieldAssignment)obj;
        // Requires non-null name fields and decoders on both sides, since each is compared by
        // calling equals on it.
        return this._name_field.equals(that._name_field) &&
                this._match_index == that._match_index &&
                this._quoted_attribute == that._quoted_attribute &&
                this._decoder.equals(that._decoder);
    }

    @Override
    public int hashCode() {
        // Any field that equals compares also feeds the hash, which keeps equal assignments in the
        // same hash bucket.
        return (super.hashCode() ^
                _name_field.hashCode()) +
                _match_index + Boolean.valueOf(_quoted_attribute).hashCode() +
                _decoder.hashCode();
    }

    private final FieldFacade _name_field;
    private final boolean _quoted_attribute;
    private final int _match_index;
    private final IVariableDecoder _decoder;
}
