package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Lookup parsers to be run on a given field.
 * 
 *
 */

public class ParserRegistry {
	/** The binary parsers that will be attempted, in order. */
	private final Set<? extends BinaryParser> _bin_parsers;
	/** The string parsers that will be attempted, in order. */
	private final Set<? extends StringParser> _str_parsers;
	/** The global set of parsers.
	 * @see #setGlobalParserRegistry(ParserRegistry)
	 * @see #getGlobalParserRegistry()
	 */
	private static volatile ParserRegistry GLOBAL_REGISTRY = null;
	
	/**
	 * The sets are stored as given, not copied, so later changes to the caller's sets show up
	 * here. Null elements are rejected up front because selection calls methods on every element.
	 */
	public ParserRegistry(Set<? extends BinaryParser> binparsers, Set<? extends StringParser> strparsers) {
		if(binparsers.contains(null)) {
			throw new NullPointerException("null binary parser");
		}
		_bin_parsers = binparsers;
		if(strparsers.contains(null)) {
			throw new NullPointerException("null string parser");
		}
		_str_parsers = strparsers;
	}
	
	/**
	 * Keeps the input's iteration order, so the result follows registration order. No set is
	 * allocated until something matches; with no match the shared immutable empty set is returned,
	 * so callers must not add to the result.
	 */
	protected static <P extends StringParser> Set<P> filterParsers(Set<? extends P> parsers, StringFieldFacade field) {
		Set<P> selected_parsers = null;
		for(P p : parsers) {
			if(p.shouldParse(field)) {
				if(selected_parsers == null) {
					selected_parsers = new LinkedHashSet<>(parsers.size());
				}
				selected_parsers.add(p);
			}
		}
		if(selected_parsers == null) {
			selected_parsers = Collections.emptySet();
		}
		return selected_parsers;
	}

	/** Select applicable parsers for the given binary field
	 * 
	 * @param field the field to be parsed
	 * @return the binary parsers that are applicable, from the set of all registered binary parsers.
	 */
	public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade field) {
		// Same lazy allocation as filterParsers: an ordered mutable set when something matches,
		// otherwise the immutable empty set.
		Set<BinaryParser> selected_parsers = null;
		for(BinaryParser bp : _bin_parsers) {
			if(bp.shouldParse(field)) {
				if(selected_parsers == null) {
					selected_parsers = new LinkedHashSet<>(_bin_parsers.size());
				}
				selected_parsers.add(bp);
			}
		}
		if(selected_parsers == null) {
			selected_parsers = Collections.emptySet();
		}
		return selected_parsers;
	}

	/** Select applicable parsers for the given field
	 * 
	 * @param field the field to be parsed
	 * @return the parsers that are applicable
	 */
	public Set<? extends StringParser> selectParsers(StringFieldFacade field) {
		return filterParsers(_str_parsers, field);
	}
	
	/**
	 * Binary parsers come first, then string parsers. A parser registered in both sets appears
	 * once, at its binary position. A new set is built on each call.
	 */
	public Set<Parser> allAvailableParsers() {
		LinkedHashSet<Parser> result = new LinkedHashSet<Parser>();
		result.addAll(_bin_parsers);
		result.addAll(_str_parsers);
		return result;
	}
	
	public static ParserRegistry getGlobalParserRegistry() {
		// The volatile field is read once so the null check and the return use the same value even
		// if another thread sets it in between.
		ParserRegistry pr = GLOBAL_REGISTRY;
		if(pr == null) {
			// While no global registry is set, a new default registry is built on every call.
			pr = new ParserRegistry(createDefaultBinaryParsers(), createDefaultStringParsers());
		}
		return pr;
	}
	
	/**
	 * A new set on each call, so callers may modify it. Unlike the default binary set, it also
	 * offers the two user-defined example parsers.
	 */
	public static Set<Parser> userSelectableParsers() {
		Set<Parser> parsers = new LinkedHashSet<Parser>(5);
		parsers.add(W3FormParser.INSTANCE);
		parsers.add(MultipartParser.INSTANCE);
		parsers.add(DefaultPathSegmentParser.INSTANCE);
		parsers.add(DwrParser.INSTANCE);
		parsers.add(JSONParser.INSTANCE);
		parsers.add(XMLParser.INSTANCE);
		parsers.add(UserDefinedNvpParser.EXAMPLE);
		parsers.add(UserDefinedRegexParser.EXAMPLE);
		parsers.add(NullParser.INSTANCE);
		return parsers;
	}
	
	private static Set<BinaryParser> createDefaultBinaryParsers() {
		Set<BinaryParser> parsers = new LinkedHashSet<BinaryParser>(5);
		parsers.add(W3FormParser.INSTANCE);
		parsers.add(MultipartParser.INSTANCE);
		parsers.add(DefaultPathSegmentParser.INSTANCE);
		parsers.add(DwrParser.INSTANCE);
		parsers.add(JSONParser.INSTANCE);
		parsers.add(XMLParser.INSTANCE);
		// NullParser is added last, so it is tried after every other default binary parser.
		parsers.add(NullParser.INSTANCE);
		return parsers;
	}
	
	private static Set<StringParser> createDefaultStringParsers() {
		return Collections.emptySet();
	}
	
	/** Set the global parser registry.
	 * 
	 * @param registry the registry of parsers to use.
	 */
	public static void setGlobalParserRegistry(ParserRegistry registry) {
		GLOBAL_REGISTRY = registry;
	}
	
	public static ParserRegistry of(BinaryParser parser) {
		return new ParserRegistry(Collections.singleton(parser), Collections.<StringParser>emptySet());
	}
	
	/**
	 * Duplicate arguments collapse to one entry, and the first occurrence keeps its position.
	 */
	public static ParserRegistry of(BinaryParser ... parsers) {
		Set<BinaryParser> binset = new LinkedHashSet<BinaryParser>(parsers.length + 2);
		Collections.addAll(binset, parsers);
		return new ParserRegistry(binset, Collections.<StringParser>emptySet());
	}
}
