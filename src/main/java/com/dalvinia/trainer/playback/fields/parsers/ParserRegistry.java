package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
fields form hierarchies that give components "connections" to other components
parsers also offer a chance for the infrastructure to "discover" field components
the purpose of a registry is to institute a common tree of parsers for any given request/response pair


Parsers are expected to be developed with default capabilities that allow them to be used in presumptive manners. Processes may deviate from that set and may need specialized registries of parsers (e.g., to support headers that can indicate the presence of custom parsers that can be used later in the message).
*/
@SuppressWarnings("deprecation")
public class
ParserRegistry
{
	private final Set<? extends BinaryParser> _bin_parsers;
	private final Set<? extends StringParser> _str_parsers;


	/**
	 * A null element is rejected. The sets are kept by reference, so later changes to the caller's
	 * sets are seen here.
	 */
	public ParserRegistry(Set<? extends BinaryParser> binparsers, Set<? extends StringParser> strparsers) {
		if (binparsers.contains(null)) {
			throw new NullPointerException("null binary parser");
		}
		_bin_parsers = binparsers;
		
		if (strparsers.contains(null)) {
			throw new NullPointerException("null string parser");
		}
		_str_parsers = strparsers;
	}
	
	
	
	/**
	 * Keeps the input iteration order. When nothing matches it returns the immutable empty set, so
	 * callers must not add to the result.
	 */
	protected static<P extends StringParser>
	Set<P> filterParsers(Set<? extends P> parsers, StringFieldFacade field) {
		Set<P> selected_parsers = null;
		for (P p : parsers) {
			if (p.shouldParse(field)) {
				if (selected_parsers == null) {selected_parsers = new LinkedHashSet<P>(parsers.size());}
				selected_parsers.add(p);
			}
		}
		if (selected_parsers == null) {selected_parsers = Collections.emptySet();}
		return selected_parsers;
	}
	
	public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade field) {
		Set<BinaryParser> selected_parsers = null;
		for (BinaryParser bp : _bin_parsers) {
			if (bp.shouldParse(field)) {
				if (selected_parsers == null) {selected_parsers = new LinkedHashSet<BinaryParser>(_bin_parsers.size());}
				selected_parsers.add(bp);
			}
		}
		if (selected_parsers == null) {selected_parsers = Collections.emptySet();}
		return selected_parsers;
	}
	public Set<? extends StringParser> selectParsers(StringFieldFacade field) {
		return filterParsers(_str_parsers, field);
	}
	
	/**
	 * Binary parsers come first. A parser that is in both sets appears once.
	 */
	public Set<Parser> allAvailableParsers() {
		LinkedHashSet<Parser> result = new LinkedHashSet<Parser>();
		result.addAll(_bin_parsers);
		result.addAll(_str_parsers);
		return result;
	}
	
	
	/**
	 * When no global registry was set, a new default registry is built on every call and never
	 * stored.
	 */
	public static ParserRegistry getGlobalParserRegistry() {
		ParserRegistry pr = GLOBAL_REGISTRY;
		if (pr == null) {pr = new ParserRegistry(createDefaultBinaryParsers(), createDefaultStringParsers());}
		return pr;
	}

	/**
	 * Returns a new set on each call. It differs from the default binary parsers only by the three
	 * user-defined examples.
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
		parsers.add(UserDefinedDelimitedListParser.EXAMPLE);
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
		parsers.add(NullParser.INSTANCE);
		return parsers;
	}
	private static Set<StringParser> createDefaultStringParsers() {
		return Collections.emptySet();
	}

	// this should really only be invoked at a static definition level
	public static void setGlobalParserRegistry(ParserRegistry registry) {
		GLOBAL_REGISTRY = registry;
	}
	/**
	 * volatile so a registry set on one thread is seen by others.
	 */
	private static volatile ParserRegistry GLOBAL_REGISTRY = null;

	
	/**
	 * A null parser reaches the constructor's null check and throws NullPointerException.
	 */
	public static ParserRegistry of(BinaryParser parser) {
		return new ParserRegistry(Collections.singleton(parser)
			, Collections.<StringParser>emptySet()
		);
	}
	/**
	 * Duplicate arguments collapse into one; order is kept.
	 */
	public static ParserRegistry of(BinaryParser... parsers) {
		Set<BinaryParser> binset = new LinkedHashSet<BinaryParser>(parsers.length + 2);
		Collections.addAll(binset, parsers);
		return new ParserRegistry(binset, Collections.<StringParser>emptySet());
	}
}
