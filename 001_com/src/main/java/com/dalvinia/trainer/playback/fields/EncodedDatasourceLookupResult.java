/*
 * Gives lookups for a field stored under an invertible encoding by pairing the result for the
 * encoded bytes with the encoded field that holds the transform. getValue can decode the wrapped
 * value. getChild maps a child range onto the wrapped result and rewraps it, falling back to the
 * decoded value when no direct match exists.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

class EncodedDatasourceLookupResult
extends DatasourceLookupResult
{
	private final DatasourceLookupResult _sub_result;
	private final EncodedBinaryFieldData _field;

	EncodedDatasourceLookupResult(DatasourceLookupResult result, EncodedBinaryFieldData field)
	{
		_sub_result = result;
		_field = field;
	}

	public DataSource getValue(boolean hideencoding)
	{
		// The wrapped result is always asked with encodings hidden, so hideencoding governs only
		// this layer's encoding. A null value passes through unchanged.
		DataSource source = _sub_result.getValue(true);
		if (hideencoding && source != null)
		{
			return removeEncoding(source, getEncoding());
		}
		return source;
	}

	private static DataSource removeEncoding(DataSource source, InvertableTransform encoding)
	{
		// A value that is already this encoding applied to some source is unwrapped, instead of
		// stacking the inverse transform on top of it.
		if (source instanceof TransformedDataSource)
		{
			TransformedDataSource tds = (TransformedDataSource<?>)source;
			if (encoding.equals(tds.getTransformation()))
			{
				return tds.getTransformedSource();
			}
		}

		return new TransformedDataSource<>(
			DataSourceInitializer.createAutomaticContext(),
			source,
			encoding.invert()
			);
	}

	private InvertableTransform getEncoding()
	{
		return _field.getEncoding();
	}

	public DatasourceLookupResult getChild(int offset, int length)
	{
		try
		{
			ParsedBinaryFieldData child = _field.createChild(offset, length);

			// Getting the same field back means the range covers the whole field, so this result
			// already answers it.
			if (child == _field)
			{
				return this;
			}

			if (!(child instanceof EncodedBinaryFieldData))
			{
				return OVERLAPPED_RESULT;
			}

			EncodedBinaryFieldData encoded_child = (EncodedBinaryFieldData)child;
			// The wrapped result is queried with the child's position in the encoded source, not
			// with the offset and length given here.
			DatasourceLookupResult childresult = _sub_result.getChild(
				child.getSourceOffset(),
				child.getSourceLength()
				);

			if (childresult == OVERLAPPED_RESULT)
			{
				// The child has no one-to-one match in the sub-result, so resolve it
				// again against the decoded value, using a field that is not encoding-aware.
				//
				DataSource source = getValue(true);
				// A plain field over the decoded value has no encoding, so the original offset and
				// length apply to it directly.
				return createResult(
					new BaseBinaryValueFieldData(_field.getValue()),
					source
					).getChild(offset, length);
			}

			// Get the child result for the data source,
			// then wrap it in our own encoding and return it.
			//
			return new EncodedDatasourceLookupResult(childresult, encoded_child);
		}
		catch (ParsingException pe)
		{
			Debug.log.out("EncodedDatasourceLookupResult.getChild - unable to resolve child by location", pe);
			return OVERLAPPED_RESULT;
		}
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof EncodedDatasourceLookupResult))
		{
			return false;
		}
		EncodedDatasourceLookupResult that = (EncodedDatasourceLookupResult)obj;
		return _sub_result.equals(that._sub_result) && _field.equals(that._field);
	}

	public int hashCode()
	{
		int hash = _sub_result.hashCode();
		hash += Integer.rotateLeft(_field.hashCode(), 4);
		hash ^= getClass().getName().hashCode();
		return hash;
	}
}
