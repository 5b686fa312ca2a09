/*
 * Builds a regular-expression extractor that reads one capture group from message content into a
 * user variable, and can tie other groups to name and value data sources. createExtractor picks an
 * encoding match, preferring one whose decoder is attached to the transaction. It places the
 * variable's capture parameter at the group index and the qualifier parameters at their own
 * indexes, then registers that array for the requested match number only. isValuePreEncoded uses
 * the same selection, and equality and hashing treat the transaction decoder set by identity.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor.CaptureParameter;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.EncodableDetectorBase.EncodingMatch;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.SparseArrayList;
import com.dalvinia.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This assignment reads data from the response of a specified transaction
 * using a regular expression and assigns it to the specified user variable.
 * 
 *
 */
class RegExExtractionAssignment extends SingleExtractorAssignment {

	/**
	 * _group is the capture group written to the variable; _matches is a 1-based match number,
	 * since its parameters go into list slot _matches-1.
	 */
	private final int _group,_matches;
	private final Pattern _search_pattern;
	private final Set<IVariableDecoder> _txn_decoders; // decoders attached to the transaction itself
	
	// these may be null
	private final Collection<EncodableDetectorBase.EncodingMatch> _match_decodings;
	private FieldFacade _name_component,_value_component;
	private DataSource _name_datasource;
	/**
	 * Qualifiers are capture group indexes; a negative value, or one equal to _group, leaves that
	 * qualifier out of the extractor.
	 */
	private final int _name_qualifier,_value_qualifier;
	
	public RegExExtractionAssignment(AssignmentSource source,Pattern search_pattern,int matches,int group
			,Collection<EncodableDetectorBase.EncodingMatch> encodingmatches,Set<IVariableDecoder> txndecoders
			,DataSource name_datasource,FieldFacade name_component,int name_qualifier
			,FieldFacade value_component,int value_qualifier) { 
		super(source);
		_search_pattern = search_pattern;
		_matches = matches;
		_group = group;
		_match_decodings = encodingmatches;
		_txn_decoders = txndecoders;

		_name_qualifier = name_qualifier;
		_name_datasource=name_datasource;
		_name_component=name_component;
		
		_value_qualifier = value_qualifier;
		_value_component=value_component;
	}

	
	@Override
	public Set<FieldFacade> getDependancies() { 
		HashSet<FieldFacade> result = new HashSet<FieldFacade>();
		// Extends the base dependencies with the name and value components, whose current sources
		// createExtractor reads.
		result.addAll(super.getDependancies());
		if(_name_component != null){
	
			result.add(_name_component);
		}
		if(_value_component != null){
	
			result.add(_value_component);
		}
		return result;
	}

	
	/** use a decoder that is attached to the transaction or just use the first one
	 */
	private EncodingMatch selectBestEncodingMatch() {
		// Takes the first encoding match, in iteration order, whose decoder is attached to the
		// transaction; when none is, or the transaction has no decoders, it falls back to the
		// collection's first match.
		if(!_txn_decoders.isEmpty()){
			for(EncodingMatch em:_match_decodings) { 
				if(_txn_decoders.contains(em._decoder)){
					return em;
				}
			}
		}
		return CollectionUtils.first(_match_decodings);
	}


	@Override
	protected HttpExtractor createExtractor(String varname) { 
		EncodingMatch em =selectBestEncodingMatch();
		// The array length covers the largest of the three indexes; for example group 1, name
		// qualifier 3 and value qualifier -1 give length 4, and slots 0 and 2 stay null.
		CaptureParameter[] parms = new CaptureParameter[1+Math.max(Math.max(_name_qualifier, _value_qualifier),_group)];
		parms[_group] = new CaptureParameter(varname);
		// The name qualifier captures into a data source rather than the variable, and an
		// explicitly given source wins over the name component's current source.
		if(_name_qualifier>=0 && _name_qualifier != _group && _name_component != null){
			if(_name_datasource ==null){
				DataSource ds = _name_component.getCurrentSource(false);
				if(ds ==null){
					// With neither an explicit source nor a current one for the name component,
					// the extractor cannot be built, so construction stops here.
					throw new NullPointerException();
				}
				parms[_name_qualifier] = new CaptureParameter("*ignored",ds);
			}
			else{
				parms[_name_qualifier] = new CaptureParameter("*ignored",_name_datasource);
			}
		}
		if(_value_qualifier>=0 && _value_qualifier != _group && _value_component != null){
			// The value qualifier always takes the value component's current source, as no
			// separate value source is held.
			parms[_value_qualifier] = new CaptureParameter("*ignored",_value_component.getCurrentSource(false));
		}
		// Only slot _matches-1 is set, so for _matches 3 the parameters are tied to the third
		// match position and the other slots stay unset.
		List<List<CaptureParameter>> match_list = new SparseArrayList<List<CaptureParameter>>(_matches);
		match_list.set(_matches-1,Arrays.asList(parms));
		HttpExtractor extractor = new RegExExtractor(_search_pattern
				,match_list
				,em._decoder
				,HttpMessageFilters.CONTENT,null);
		return extractor;
	}

	
	@Override
	protected boolean isValuePreEncoded() { 
		// Shares the selection with createExtractor, so the pre-encoded flag belongs to the same
		// decoder used for extraction.
		EncodingMatch em =selectBestEncodingMatch();
		return em._override_field_encoding;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		
		RegExExtractionAssignment that = (RegExExtractionAssignment)obj;
		// The transaction decoder set is compared by reference, in line with the identity hash
		// used in hashCode.
		if(	this._search_pattern.equals(that._search_pattern)
				&& (this._matches == that._matches)
				&& (this._group==that._group)
				&& this._match_decodings.equals(that._match_decodings)
				&& (this._txn_decoders ==  that._txn_decoders)
				&& Utils.equal(this._name_component, that._name_component)
				&& Utils.equal(this._value_component, that._value_component)
				&& this._name_qualifier == that._name_qualifier
				&& this._value_qualifier == that._value_qualifier
		){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The identity hash of the decoder set matches the reference comparison in equals;
		// _matches is rotated left by 8 bits before _group is added.
		return (super.hashCode() ^ this._search_pattern.hashCode() ^ this._match_decodings.hashCode() ^ System.identityHashCode(_txn_decoders))
		 + Integer.rotateLeft(_matches, Byte.SIZE)+_group;
	}
	



}
