package com.dalvinia.trainer.playback.fields;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable list of other fields delimited by a string
 *
 */
public class ParsedListStringFieldData<F extends ParsedStringFieldData>
	extends BaseParsedStringFieldData
	implements ListFieldData<F>
{
	/**
	 * Create a list of strings
	 * @param data the data from which the internal strings are taken
	 * @param offset the offset within the data where the list begins
	 * @param fields the ordered set of fields in this list
	 */
	public ParsedListStringFieldData(
		String data,
		int offset,
		List<F> fields)
	{
		super(data, offset);
		// indexOf reports the first null. For example, [a, null, b] fails with "Null field at
		// index 1", and a null list throws NullPointerException.
		int null_index = fields.indexOf(null);
		if (null_index >= 0)
		{
			throw new IllegalArgumentException(
				"Null field at index " + null_index);
		}
		// This is a view, not a copy, so the caller must not change the list afterwards.
		_fields = Collections.unmodifiableList(fields);
	}
	
	@Override
	public List<F> getChildren()
	{
		return _fields;
	}
	
	@Override
	public boolean isContentEqual(FieldData other)
	{
		if (!super.isContentEqual(other))
		{
			return false;
		}
		
		ParsedListStringFieldData<?> otherl = (ParsedListStringFieldData<?>) other;
		// Sharing the same list instance means equal children without walking them.
		if (_fields == otherl._fields)
		{
			return true;
		}
		if (_fields.size() != otherl._fields.size())
		{
			return false;
		}
		Iterator<F> myi = _fields.iterator();
		Iterator<?> otheri = otherl._fields.iterator();
		// Children are compared pairwise in order, and the lists must end together to be equal.
		while (myi.hasNext())
		{
			ParsedStringFieldData mychild = myi.next();
			if (!otheri.hasNext())
			{
				return false;
			}
			ParsedStringFieldData otherchild = (ParsedStringFieldData) otheri.next();
			if (!mychild.isContentEqual(otherchild))
			{
				return false;
			}
		}
		return !otheri.hasNext();
	}

	private final List<F> _fields;
}
