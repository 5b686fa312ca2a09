/*
 * Base for results that map a field to the data source currently holding its value, and to the
 * results for its sub-ranges. createResult picks the result type from the field and the value.
 * OVERLAPPED_RESULT is the shared marker for a range with no matching source.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

abstract class DatasourceLookupResult
{
	public abstract DataSource getValue(boolean hideencoding);

	public DatasourceLookupResult getChild(ParsedBinaryFieldData field)
	{
		// The lookup uses the field's source offset and length, and OVERLAPPED_RESULT passes
		// through without being wrapped.
		DatasourceLookupResult result = getChild(field.getSourceOffset(), field.getSourceLength());
		if (result != OVERLAPPED_RESULT)
		{
			// Child either needs to be encoding-aware,
			// or need to have any encodings removed and be sanitized.
			//
			if (field instanceof EncodedBinaryFieldData)
			{
				result = new EncodedDatasourceLookupResult(result, (EncodedBinaryFieldData)field);
			}
			else
			{
				result = SanitizingDatasourceLookupResult.filterChildLookup(field, result);
			}
		}
		return result;
	}

	public abstract DatasourceLookupResult getChild(int offset, int length);

	protected static DatasourceLookupResult createResult(BinaryValueFieldData field, DataSource value)
	{
		if (value == null)
		{
			return OVERLAPPED_RESULT;
		}

		if (field instanceof EncodedBinaryFieldData)
		{
			EncodedBinaryFieldData encode_aware = (EncodedBinaryFieldData)field;
			BinaryValueFieldData encoding_unaware = encode_aware.getRawEncodedField();
			// The raw encoded field is resolved first and then wrapped, so its values can be
			// decoded.
			DatasourceLookupResult result = createResult(encoding_unaware, value);
			return new EncodedDatasourceLookupResult(result, encode_aware);
		}

		if (value instanceof PartitionableDataSource)
		{
			PartitionableDataSource pds = (PartitionableDataSource)value;
			// A partitioned result is used only when the field's value equals the source's
			// starting value; it then spans the whole source from 0.
			if (field.getValue().equals(pds.getStartingValue().getValue()))
			{
				return new PartitionedDatasourceLookupResult(pds, 0, pds.getLength(), field);
			}
		}
		DatasourceLookupResult attempt = SanitizingDatasourceLookupResult.testForSanitizer(field, value);
		if (attempt == null)
		{
			attempt = new LeafDatasourceLookupResult(value, field);
		}
		return attempt;
	}

	/**
	 * A shared marker compared by identity. Its value is null, and every child lookup returns the
	 * marker itself.
	 */
	protected static final DatasourceLookupResult OVERLAPPED_RESULT =
		new DatasourceLookupResult()
		{
			public DataSource getValue(boolean hideencoding)
			{
				return null;
			}
			public DatasourceLookupResult getChild(ParsedBinaryFieldData field)
			{
				return this;
			}
			public DatasourceLookupResult getChild(int offset, int length)
			{
				return this;
			}
			public String toString()
			{
				return "<OVERLAPPED>";
			}
		};
}
