package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * ParserRegistry that contains field splitters.  The accepted pattern parsers
 * are offered ahead of the parsers selected by the parent registry.
 */
class FieldSplitterRegistry extends InheritableParserRegistry
{
	public FieldSplitterRegistry(ParserRegistry parent, Set<? extends PatternizedParser> parsers)
	{
		// This registry adds no binary parsers; the pattern parsers also become its own string
		// parsers.
		super(parent, Collections.<BinaryParser>emptySet(), parsers);
		_pattern_parsers = parsers;
	}

	public Set<? extends StringParser> selectParsers(StringFieldFacade field)
	{
		Set<PatternizedParser> accepted_patterns = filterParsers(_pattern_parsers, field);
		int accept_size = accepted_patterns.size();

		// With zero or one matching pattern nothing needs merging; the matches come first, then
		// the parent's choices.
		if(accept_size <= 1)
		{
			return CollectionUtils.join(accepted_patterns, _parent.selectParsers(field));
		}

		// Several patterns match: a merged parser applying them in serial comes first.
		Set<StringParser> parsers = new LinkedHashSet<StringParser>(accept_size + 4);
		// LinkedHashSet keeps insertion order, so the merged parser is offered first, then each
		// single pattern, then the parent's parsers.
		parsers.add(new MergedFieldSplitterParser(accepted_patterns));
		parsers.addAll(accepted_patterns);
		parsers.addAll(_parent.selectParsers(field));
		return parsers;
	}

	public Set<Parser> allAvailableParsers()
	{
		Set<Parser> result = super.allAvailableParsers();
		result.addAll(_pattern_parsers);
		return result;
	}

	private final Set<? extends PatternizedParser> _pattern_parsers;
}
