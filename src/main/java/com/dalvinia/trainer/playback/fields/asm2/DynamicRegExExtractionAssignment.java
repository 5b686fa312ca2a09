/*
 * Builds, for a named variable, a regular-expression extractor that reads one capture group from
 * one numbered match in response content. createExtractor prefers a decoder found in both the
 * match and transaction decoder sets, and otherwise takes the first match decoder. Equality
 * compares the pattern, match number, group and match decoders by value, but the transaction
 * decoder set by identity. hashCode mixes the same parts in the same way.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor.CaptureParameter;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Extraction of a run time value directly from individual server responses.
 */
class DynamicRegExExtractionAssignment extends SingleExtractorAssignment {
    private final Pattern _search_pattern;
    private final int _matches;
    private final int _group;
    private final Set<IVariableDecoder> _match_decoders;
    private final Set<IVariableDecoder> _txn_decoders;

    public DynamicRegExExtractionAssignment(AssignmentSource source, Pattern search_pattern, int matches, int group, Set<IVariableDecoder> decoders, Set<IVariableDecoder> txndecoders) {
        super(source);
        _search_pattern = search_pattern;
        _matches = matches;
        _group = group;
        _match_decoders = decoders;
        _txn_decoders = txndecoders;
    }

    @Override
    protected HttpExtractor createExtractor(String varname) {

        IVariableDecoder decoder;
        try {
            // When the two sets share no decoder, the thrown NoSuchElementException selects the
            // fallback below.
            decoder = CollectionUtils.firstCommonElement(_match_decoders, _txn_decoders);
        } catch (NoSuchElementException nocommon) {
            decoder = CollectionUtils.first(_match_decoders);
        }

        // Sized group + 1 so that the variable sits at the group's index, with earlier groups left
        // null; group 2 gives a three-slot array with only slot 2 filled.
        final CaptureParameter[] parameters = new CaptureParameter[_group + 1];
        parameters[_group] = new CaptureParameter(varname);
        final List<List<CaptureParameter>> match_list = new SparseArrayList<>(_matches);
        // Match numbers are one-based: a value of 3 fills only index 2, so the extractor assigns
        // from the third match and ignores the others.
        match_list.set(_matches - 1, Arrays.asList(parameters));
        return new RegExExtractor(_search_pattern, match_list, decoder, HttpMessageFilters.CONTENT, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj)) {
            return false;
        }
        final DynamicRegExExtractionAssignment that = (DynamicRegExExtractionAssignment) obj;
        if (_search_pattern.equals(that._search_pattern) && _matches == that._matches && _group == that._group && _match_decoders.equals(that._match_decoders)
                && _txn_decoders == that._txn_decoders) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The transaction set contributes its identity hash, which keeps hashCode consistent with
        // the identity comparison in equals.
        return (super.hashCode() ^ _search_pattern.hashCode() ^ _match_decoders.hashCode() ^ System.identityHashCode(_txn_decoders)) + Integer.rotateLeft(_matches, 8) + _group;
    }
}
