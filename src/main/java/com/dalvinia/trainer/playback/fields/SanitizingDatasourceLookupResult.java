/*
 * Handles a lookup result whose data source applies the same sanitizing transform that a composite
 * field declares as its whole-field encoding. It keeps the transformed source and also builds a
 * result over the source that getTransformedSource returns. getValue picks between the two by its
 * flag, and child lookups always go through the pre-sanitized result. The static helpers check a
 * field and source pair: one wraps a lookup result in this class when they match, the other
 * unwraps the source.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

class SanitizingDatasourceLookupResult extends DatasourceLookupResult
{
	private final TransformedDataSource   _sanitizing_result;
	private final DatasourceLookupResult  _pre_sanitized_result;
	
	
	private SanitizingDatasourceLookupResult(ParsedCompositeFieldData<?> field, TransformedDataSource rawresult)
	{
		_sanitizing_result = rawresult;
		_pre_sanitized_result = createResult(field, rawresult.getTransformedSource());
	}

	

	@Override
	public DataSource getValue(boolean hideencoding)
	{
		// With hideencoding false the caller gets the transformed source itself. With it true the
		// call goes to the pre-sanitized result and passes the flag on.
		if (!hideencoding)
			return _sanitizing_result;
		
		return _pre_sanitized_result.getValue(hideencoding);
	}

	
	@Override
	public DatasourceLookupResult getChild(int offset, int length)
	{
		// Children are resolved against the pre-sanitized result, never against the transformed
		// source.
		return _pre_sanitized_result.getChild(offset, length);
	}

	
	@Override
	public int hashCode()
	{ 
		int hash = _sanitizing_result.hashCode();
		hash += Integer.rotateLeft(_pre_sanitized_result.hashCode(), 11);
		hash ^= getClass().getName().hashCode();
		
		return hash;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		
		if (!(obj instanceof SanitizingDatasourceLookupResult))
			return false;
		
		SanitizingDatasourceLookupResult other = (SanitizingDatasourceLookupResult)obj;
		if (_pre_sanitized_result.equals(other._pre_sanitized_result) &&
			_sanitizing_result.equals(other._sanitizing_result))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Returns null unless all of these hold: the field is composite, it has a whole-field
	 * encoding, the source is a TransformedDataSource, and that encoding equals the source's
	 * transformation.
	 */
	static SanitizingDatasourceLookupResult testForSanitizer(BinaryValueFieldData field, DataSource source)
	{
		if (!(field instanceof ParsedCompositeFieldData<?>))
			return null;
		
		ParsedCompositeFieldData<?> compfield = (ParsedCompositeFieldData<?>)field;
		
		SanitizingTransform st = compfield.getWholeFieldEncoding(); 
		if (st == null)
			return null;
		
		if (!(source instanceof TransformedDataSource))
			return null;
		
		TransformedDataSource tds = (TransformedDataSource)source;
		if (!st.equals(tds.getTransformation()))
			return null;

		
		return new SanitizingDatasourceLookupResult(compfield, tds);
	}

	
	
	static DatasourceLookupResult filterChildLookup(BinaryValueFieldData field, 
                                                    DatasourceLookupResult unfiltered)
	{
		SanitizingDatasourceLookupResult result = testForSanitizer(field, 
		                                                           unfiltered.getValue(true));
		// When no sanitizer matches, the unfiltered result passes through unchanged.
		return result != null ? result : unfiltered;
	}

	
	
	static DataSource filterChildLookup(BinaryValueFieldData field, DataSource source)
	{
		if (!(field instanceof ParsedCompositeFieldData<?>) ||
            !(source instanceof TransformedDataSource))
			return source;
		
		ParsedCompositeFieldData<?> compfield = (ParsedCompositeFieldData<?>)field;
		TransformedDataSource tds = (TransformedDataSource)source;
		
		SanitizingTransform st = compfield.getWholeFieldEncoding();
		// A field without a whole-field encoding passes null here, so the original source is
		// returned.
		if (tds.getTransformation().equals(st))
			return tds.getTransformedSource();
		else
			return source;
	}
}
