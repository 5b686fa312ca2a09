/*
 * Records one regular-expression match in a transaction's text content as a field assignment, and
 * later turns it into a RegExExtractor that captures that value again. The constructor keeps the
 * pattern, the 1-based match number, the capture group holding the value, two decoder sets and the
 * optional name and value qualifier groups with their components. createExtractor combines these
 * into capture bindings placed at that match, and getDependancies adds the qualifier components.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

class RegExExtractionAssignment extends SingleExtractorAssignment {

	public RegExExtractionAssignment(AssignmentSource source,
		Pattern pattern, int matches, int group,
		Set<IVariableDecoder> match_decoders,
		Set<IVariableDecoder> txn_decoders,
		DataSource equiv_name_ds,
		FieldFacade field_name_c, int name_qualifier,
		FieldFacade field_value_c, int value_qualifier) {
	
			super(source);
			_search_pattern = pattern;
			_matches = matches;
			_group = group;
			_match_decoders = match_decoders;
			_txn_decoders = txn_decoders;
			_name_datasource = equiv_name_ds;
			_name_component = field_name_c;
			_name_qualifier = name_qualifier;
			_value_qualifier = value_qualifier;
			_value_component = field_value_c;
		}
	
	@Override
	public Set<FieldFacade> getDependancies() {
		// A LinkedHashSet keeps the superclass dependencies first and drops any component listed
		// twice.
		final Set<FieldFacade> dependencies = new LinkedHashSet<FieldFacade>();
		dependencies.addAll(super.getDependancies());
		
		if(_name_component != null)
			dependencies.add(_name_component);
		if(_value_component != null)
			dependencies.add(_value_component);
		
		return dependencies;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpExtractor createExtractor(String name) {
		
		// choose a decoder based on preference
		IVariableDecoder decoder;
		
		try {
			// first, select the best match, if we have one
			decoder = CollectionUtils.firstCommonElement(_match_decoders, _txn_decoders);
		} catch(NoSuchElementException nsx) {
			decoder = CollectionUtils.first(_match_decoders);
		}
		
		// Sized to reach the highest group used, e.g. group 2 with name qualifier 1 and value
		// qualifier 0 gives length 3; unbound slots stay null.
		final RegExExtractor.CaptureParameter[] txn_bindings =
			new RegExExtractor.CaptureParameter[
				Math.max(
					Math.max(_name_qualifier, _value_qualifier),
					_group)+1];
		
		txn_bindings[_group] = new RegExExtractor.CaptureParameter(name);
		
		// make sure there isn't a conflict in this array if for some reason we're matching the name
		if(_name_qualifier >= 0 && _name_qualifier != _group && _name_component != null) {
			
			// first use a datasource, if we have one
			if(_name_datasource == null)
				txn_bindings[_name_qualifier] = new RegExExtractor.CaptureParameter("*ignored", _name_component.getCurrentSource(false));
			else
				txn_bindings[_name_qualifier] = new RegExExtractor.CaptureParameter("*ignored", _name_datasource);
		}

		// Skipped when the value qualifier is the value group itself, so the value binding set
		// above is not overwritten.
		if(_value_qualifier >= 0 && _value_qualifier != _group && _value_component != null) {
			// use the current source of the value component
			txn_bindings[_value_qualifier] = new RegExExtractor.CaptureParameter("*ignored", _value_component.getCurrentSource(false));
		}
		
		final List<List<RegExExtractor.CaptureParameter>> bindings = new SparseArrayList<List<RegExExtractor.CaptureParameter>>(_matches);

		// Only position _matches-1 gets bindings, so a match number of 3 binds the third match and
		// leaves the first two empty.
		bindings.set(_matches-1, Arrays.asList(txn_bindings));

		return new RegExExtractor(_search_pattern, bindings, decoder);
	}

	private final Pattern _search_pattern;
	private final int _matches;
	private final int _group;
	private DataSource _name_datasource;
	private FieldFacade _name_component;
	private FieldFacade _value_component;
	private final int _name_qualifier;
	private final int _value_qualifier;
	private final Set<IVariableDecoder> _match_decoders;
	private final Set<IVariableDecoder> _txn_decoders;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;

		RegExExtractionAssignment that = (RegExExtractionAssignment) o;

		// The transaction decoder set is compared by identity because it is a shared, mutable set
		// whose contents can change after construction.
		return _search_pattern.equals(that._search_pattern)
		    && _matches == that._matches
		    && _group == that._group
		    && _match_decoders.equals(that._match_decoders)
		    && _txn_decoders  == that._txn_decoders
		    && !(_name_component == null && that._name_component != null)
		    && !(_name_component != null && !_name_component.equals(that._name_component))
		    && !(_value_component == null && that._value_component != null)
		    && !(_value_component != null && !_value_component.equals(that._value_component))
		    && _name_qualifier == that._name_qualifier
		    && _value_qualifier == that._value_qualifier;
	}

	@Override
	public int hashCode() {
		// Uses identityHashCode for the transaction set to stay consistent with the identity check
		// in equals; the components are left out of the hash.
		return (super.hashCode() ^ _search_pattern.hashCode() ^ _match_decoders.hashCode()
			^ System.identityHashCode(_txn_decoders)) + Integer.rotateLeft(_matches, 8) + _group;
	}
}
