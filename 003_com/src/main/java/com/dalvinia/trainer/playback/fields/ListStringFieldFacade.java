package com.dalvinia.trainer.playback.fields;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Field container for a list of other string-based fields
 *
 */
public class ListStringFieldFacade
	extends CompositeStringFieldFacade
	implements ListFieldFacade
{
	/**
	 * Construct a facade on a list of string fields.
	 * @param parent
	 * @param uid
	 * @param name
	 * @param field
	 */
	public ListStringFieldFacade(
		BaseFieldFacade parent,
		FieldFacadeRelativeUID uid,
		String name,
		ParsedListStringFieldData<?> field)
	{
		super(parent, uid, name, field);
	}
	
	private ParsedListStringFieldData<?> getListField()
	{
		return (ParsedListStringFieldData<?>) getField();
	}

	@Override
	public List<? extends StringFieldFacade> getChildren()
	{
		List<? extends StringValueFieldData> fields = getListField().getChildren();
		List<StringFieldFacade> out = new ArrayList<StringFieldFacade>(fields.size());
		// nextIndex is read before next(), so the UID and name match the child being wrapped.
		ListIterator<? extends StringValueFieldData> iter = fields.listIterator();
		while (iter.hasNext())
		{
			int index = iter.nextIndex();
			// The name is only the index suffix, with no base name. For example, index 3 gives
			// "[3]".
			StringFieldFacade child = wrapChild(
				new FieldFacadeRelativeUID(index),
				getName(index),
				iter.next());
			out.add(child);
		}
		return out;
	}
	
	/**
	 * Get a name for the given index
	 * @param index the 0-based index
	 * @return the caption
	 */
	protected static String getName(int index)
	{
			// MessageFormat is not thread-safe, so the shared static instance is locked for each
			// format call.
			synchronized(INDEXED_NAME)
			{
				return INDEXED_NAME.format(new Object[] { Integer.valueOf(index) });
			}
	}
	
	/**
	 * Pattern for the "[n]" suffix to a child name in a list
	 */
	private static final MessageFormat INDEXED_NAME =
		new MessageFormat("[{0,number,integer}]");
}
