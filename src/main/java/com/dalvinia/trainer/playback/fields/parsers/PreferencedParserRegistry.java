/*
 * Lets ParserPreferences override the inherited choice of parsers: a preferred parser of the
 * matching kind is returned alone, and otherwise selection falls back to the parent registry.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;

import java.util.Collections;
import java.util.Set;

public class PreferencedParserRegistry extends InheritableParserRegistry {
	private ParserPreferences _prefs;
	
	public PreferencedParserRegistry(ParserRegistry parent, ParserPreferences prefs) {
		super(parent);
		_prefs = prefs;
	}

	@Override
	public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade field) {
		// A preferred parser that is not binary yields no binary parsers, while a null preference
		// falls back to normal selection.
		Parser pref_result = _prefs.getPreferredParser(field, allAvailableParsers());
		if(pref_result instanceof BinaryParser) {
			return Collections.singleton((BinaryParser)pref_result);
		} else if(pref_result != null) {
			return Collections.emptySet();
		}
		return super.selectParsers(field);
	}

	@Override
	public Set<? extends StringParser> selectParsers(StringFieldFacade field) {
		// Any preference that is not a string parser falls back to normal selection.
		Parser pref_result = _prefs.getPreferredParser(field, allAvailableParsers());
		if(pref_result instanceof StringParser) {
			return Collections.singleton((StringParser)pref_result);
		}
		return super.selectParsers(field);
	}
}
