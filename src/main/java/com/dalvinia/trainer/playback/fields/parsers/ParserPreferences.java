/*
 * Remembers, per field, which parser was chosen, keyed by the local identity of the field's
 * canonical facade. A choice is stored either as a parser configuration or as a parser identity
 * string. getPreferredParser turns it back into a Parser, and peekPreferredParser returns the raw
 * record.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
To specify which parser was used to decompose a field, you first need to specify which field you're referring to.
This object provides a skeleton (aka dictionary) for that.
*/
public final
class ParserPreferences
	implements Serializable, Cloneable
{
	private Map<String,Preference> _dictionary;
	
	public ParserPreferences() {
		_dictionary = new HashMap<String, Preference>();
	}
	
	/**
	 * Copies the map, so later puts and removes on either object do not affect the other; the
	 * Preference values are shared, but their fields are final.
	 */
	public ParserPreferences(ParserPreferences copy_constructor) {
		_dictionary = new HashMap<String, Preference>(copy_constructor._dictionary);
	}
	
	
	
	/**
	 * A null parser clears the entry. A parser that reports a configuration is stored by
	 * configuration, otherwise by identity.
	 */
	public void setPreferredParser(FieldFacade ff, Parser p) {
		// Keyed by the canonical facade, as getPreferredParser looks it up.
		ff = ff.getCanonicalSelf();
		if (p == null) {
			_dictionary.remove(ff.getLocalIdentity());
		} else if (p.getConfiguration() != null) {
			_dictionary.put(ff.getLocalIdentity(), new Preference(p.getConfiguration()));
		} else {
			_dictionary.put(ff.getLocalIdentity(), new Preference(p.getIdentity()));
		}
	}



	public Parser getPreferredParser(FieldFacade ff, Collection<Parser> available_parsers) {
		Preference result = _dictionary.get(ff.getCanonicalSelf().getLocalIdentity());
		if (result == null) {return null;}
		// A stored configuration takes priority and is rebuilt by construct on each call.
		if (result._config != null) {return result._config.construct();}

		if (result._unique_id != null) {
			final Collection<Parser> all_parsers_we_can_think_of = new ArrayList<Parser>();
			all_parsers_we_can_think_of.addAll(ParserRegistry.userSelectableParsers());
			all_parsers_we_can_think_of.addAll(ParserRegistry.getGlobalParserRegistry().allAvailableParsers());
			all_parsers_we_can_think_of.addAll(available_parsers);

			// Searches in order: user-selectable parsers, then the global registry, then the
			// caller's parsers. The first with a matching identity value wins; null is returned
			// when none match.
			for (Parser p : all_parsers_we_can_think_of) {
				if (result._unique_id.equals(p.getIdentity().getValue())) {return p;}
			}
		}
		return null;
	}


	public Preference peekPreferredParser(FieldFacade ff) {
		return _dictionary.get(ff.getCanonicalSelf().getLocalIdentity());
	}
	
	
	
	
	private static final long serialVersionUID = 6449737640662184890L;
	
	public static final
	class Preference
		implements Serializable
	{
		/**
		 * Each constructor sets exactly one of the two fields, so a Preference holds either a
		 * configuration or an identity.
		 */
		private Preference(FieldFacadeRelativeUID identity) {
			_unique_id = identity.getValue();
			_config = null;
		}
		private Preference(ParserConfiguration config) {
			_unique_id = null;
			_config = config;
		}
		
		private final ParserConfiguration _config;
		private final String _unique_id;
		
		private static final long serialVersionUID = 3691083620325774522L;
	}
}
