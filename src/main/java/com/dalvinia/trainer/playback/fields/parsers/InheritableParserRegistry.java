package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collections;
import java.util.Set;

/**
* Serves as a base class for child ParserRegistry instance
* that need to inherit parsers from their parents
*/
public class InheritableParserRegistry extends ParserRegistry
{
	/**
	 *
	 * @param parent the parent (inheritance beware)
	 * @param binparsers starting binary parsers
	 */
	public InheritableParserRegistry(ParserRegistry parent, BinaryParser... binparsers)
	{
		// The varargs become a set, and no string parsers are registered.
		this(parent, CollectionUtils.toSet(binparsers), Collections.<StringParser>emptySet());
	}

	public InheritableParserRegistry(ParserRegistry parent, Set<? extends BinaryParser> binparsers,
																	 Set<? extends StringParser> strparsers)
	{
		super(binparsers, strparsers);
		_parent = parent;
	}

	/**
	 * Return the union of this registry's parsers and that of its parent.  Ordered
	 * such that its parsers appear first.
	 */
	public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade field)
	{
		// This registry's parsers come first and the parent's follow, so the child's choices take
		// precedence in ordering.
		return CollectionUtils.join(super.selectParsers(field), _parent.selectParsers(field));
	}

	public Set<? extends StringParser> selectParsers(StringFieldFacade field)
	{
		return CollectionUtils.join(super.selectParsers(field), _parent.selectParsers(field));
	}

	/**
	 * The parent is consulted on every selection, so changes to it are seen immediately.
	 */
	protected final ParserRegistry _parent;
}
