package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/////////////////////////////////////////////////////////////////////////////
/**
 * Parser preferences attach to an *identity* rather than a specific instance.
 * This is a little tricky when it comes to finding the parser instance that
 * matches the identity and determining which parser to use for children when
 * the same identity is displayed more than once.
 */
public final class ParserPreferences implements Serializable, Cloneable
  {
  public ParserPreferences()
    {
    // Internal map.
    _dictionary = new HashMap<String, Preference>();
    }

  public ParserPreferences(ParserPreferences copy_constructor)
    {
    // Only the map is copied; the Preference entries are shared, and their fields are final.
    _dictionary = new HashMap<String, Preference>(copy_constructor._dictionary);
    }

  /**
   * A null parser clears the preference. A parser with a configuration is stored by configuration,
   * any other by identity.
   */
  public void setPreferredParser(FieldFacade ff, Parser p)
    {
    // Preferences are keyed by the canonical facade's local identity.
    ff = ff.getCanonicalSelf();
    if (p == null)
      _dictionary.remove(ff.getLocalIdentity());
    else if (p.getConfiguration() != null)
      _dictionary.put(ff.getLocalIdentity(), new Preference(p.getConfiguration()));
    else
      _dictionary.put(ff.getLocalIdentity(), new Preference(p.getIdentity()));
    }

  public Parser getPreferredParser(FieldFacade ff, Collection<Parser> available_parsers)
    {
    // The lookup goes through the canonical facade, so repeated displays of one identity share a
    // preference.
    Preference result = _dictionary.get(ff.getCanonicalSelf().getLocalIdentity());
    if (result == null)
      return null;

    if (result._config != null)
      {
      // A new parser is constructed on every call for configuration preferences.
      return result._config.construct();
      }
    // Look up the parser whose identity matches the stored one.
    if (result._unique_id != null)
      {
      // Search order: user-selectable parsers, then the global registry, then the caller's
      // parsers. The first identity match wins.
      Collection<Parser> all_parsers_we_can_think_of = new ArrayList<Parser>();
      all_parsers_we_can_think_of.addAll(ParserRegistry.userSelectableParsers());
      all_parsers_we_can_think_of.addAll(ParserRegistry.getGlobalParserRegistry().allAvailableParsers());
      all_parsers_we_can_think_of.addAll(available_parsers);
      for (Parser p : all_parsers_we_can_think_of)
        {
        if (result._unique_id.equals(p.getIdentity().getValue()))
          return p;
        }
      }
    return null;
    }

  /**
   * Returns the stored entry unresolved, keyed by this facade's own local identity.
   */
  public Preference peekPreferredParser(FieldFacade ff)
    {
    return _dictionary.get(ff.getCanonicalSelf().getLocalIdentity());
    }

  /**
   * A stored preference: either a parser configuration or a parser identity.
   */
  public static final class Preference implements Serializable
    {
    private Preference(FieldFacadeRelativeUID identity)
      {
      _unique_id = identity.getValue();
      _config = null;
      }

    private Preference(ParserConfiguration config)
      {
      _unique_id = null;
      _config = config;
      }

    private final ParserConfiguration _config;
    private final String _unique_id;

    private static final long serialVersionUID = 3691083620325774522L;
    }

  private Map<String, Preference> _dictionary;
  private static final long serialVersionUID = 6449737640662184890L;
  }
