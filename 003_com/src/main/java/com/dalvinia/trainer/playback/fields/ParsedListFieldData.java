package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A well-formed list of other fields
 *
 * @param <F> the type of the fields (always {@link ParsedBinaryFieldData})
 */
public class ParsedListFieldData<F extends ParsedBinaryFieldData>
	extends BaseParsedFieldData
	implements ParsedCompositeFieldData<F>, ListFieldData<F>
{
	/**
	 * Construct an immutable list of parsed binary fields
	 * @param buffer the buffer
	 * @param offset the offset within the buffer where the list begins
	 * @param children the nested fields
	 */
	public ParsedListFieldData(ByteBuffer buffer,
		int offset,
		List<F> children)
	{
		super(buffer, offset);
		// unmodifiableList is a view, so the caller's list is not copied, and later changes
		// through the caller's reference remain visible.
		_fields = Collections.unmodifiableList(children);
		// This runs after _fields is set, so the children are already in place when this object is
		// validated.
		validateChildren(this);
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
		
		ParsedListFieldData<?> otherl = (ParsedListFieldData<?>) other;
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
		// Children are compared pairwise in order, so the same fields in a different order are not
		// equal.
		while (myi.hasNext())
		{
			ParsedBinaryFieldData mychild = myi.next();
			if (!otheri.hasNext())
			{
				return false;
			}
			ParsedBinaryFieldData otherchild = (ParsedBinaryFieldData) otheri.next();
			if (!mychild.isContentEqual(otherchild))
			{
				return false;
			}
		}
		return !otheri.hasNext();
	}
	
	private final List<F> _fields;
}
