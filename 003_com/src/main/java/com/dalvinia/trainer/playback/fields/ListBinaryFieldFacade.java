package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Field facade for list binary fields
 *
 */
public class ListBinaryFieldFacade
	extends BaseCompositeBinaryFieldFacade
	implements ListFieldFacade
{
	/**
	 * Construct a facade on a list field.
	 * @param parent
	 * @param uid
	 * @param name the name to assign to the field
	 * @param field
	 */
	public ListBinaryFieldFacade(
		BaseFieldFacade parent,
		FieldFacadeRelativeUID uid,
		String name,
		ParsedListFieldData<?> field)
	{
		super(parent, uid, name, field);
	}
	
	private ParsedListFieldData<?> getListField()
	{
		return (ParsedListFieldData<?>) getField();
	}

	@Override
	public List<? extends BaseBinaryFieldFacade> getChildren()
	{
		List<? extends ParsedBinaryFieldData> fields = getListField().getChildren();
		List<BaseBinaryFieldFacade> out = new ArrayList<BaseBinaryFieldFacade>(fields.size());
		// nextIndex is read before next(), so the index matches the child about to be returned.
		ListIterator<? extends ParsedBinaryFieldData> iter = fields.listIterator();
		while (iter.hasNext())
		{
			int index = iter.nextIndex();
			// The UID is the 0-based position, so a child's UID shifts if earlier items are added
			// or removed.
			BaseBinaryFieldFacade child = wrapChild(
				new FieldFacadeRelativeUID(index),
				getName(getDisplayName(), index),
				iter.next());
			out.add(child);
		}
		return out;
	}
	
	/**
	 * Get a name for the given index
	 * @param base_name the base name
	 * @param index the 0-based index
	 * @return the caption
	 */
	protected static String getName(String base_name, int index)
	{
		// look for "ListBinaryFieldFacade.name.[NAME]" key; if exists,
		// return its content as a format, expanding {0} with the index. i.e.
		// Path=/my/uri
		// ListBinaryFieldFacade.name.Path=Parameter {0,number,integer}
		// Display name = "Parameter 1"
		String key = "ListBinaryFieldFacade.name." + base_name;
		if (TextFactory.isTextExists(key))
		{
			return TextFactory.getText(key, Integer.valueOf(index));
		}
		else
		{
			// MessageFormat is not thread-safe, so the shared instance is locked while formatting.
			// For example, base name "Path" with index 2 gives "Path [2]".
			synchronized(INDEXED_NAME)
			{
				return base_name + " " + INDEXED_NAME.format(new Object[] { Integer.valueOf(index) });
			}
		}
	}
	
	/**
	 * Pattern for the "[n]" suffix to a child name in a list
	 */
	private static final MessageFormat INDEXED_NAME =
		new MessageFormat("[{0,number,integer}]");
}
