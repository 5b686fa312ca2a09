/*
 * Matches a field's name against one fixed name, optionally allowing a prefix of word characters
 * ending in a colon and optionally ignoring case. Both setters clear the cached Pattern, and
 * getPattern rebuilds it lazily under the same lock, so a settings change takes effect on the next
 * match.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.regex.Pattern;

/**
 * Determines if a SOAP-style key name should match a pattern matcher.
 */
public class XmlNameMatcher{
	private final String _name;
	private boolean _ignore_namespace;
	private boolean _ignore_case;
	private Pattern _pattern;
	public XmlNameMatcher( final String name ){
		_name = name;
	}
	public synchronized void setIgnoreNamespace( final boolean ignore ){
		_ignore_namespace = ignore;
		_pattern = null;
	}
	public synchronized void setIgnoreCase( final boolean ignore ){
		_ignore_case = ignore;
		_pattern = null;
	}
	public synchronized Pattern getPattern(){
		if( _pattern == null ){
			// Quoting makes regex metacharacters in the name literal, so the name "a.b" matches
			// only "a.b".
			String pattern_text = Pattern.quote(_name);
			if( _ignore_namespace ){
				pattern_text = new StringBuilder("(?:\\w+\\:)?").append( pattern_text ).toString();
			}
			int flags = 0;
			if( _ignore_case ){
				flags |= Pattern.CASE_INSENSITIVE;
			}
			_pattern = Pattern.compile( pattern_text, flags );
		}
		return _pattern;
	}
	public boolean isMatch( final NameValueFieldFacade field ){
		final FieldFacade name = field.getName();
		if( name == null )return false;
		// matches() requires the whole name to fit, so "soap:Body" matches the name "Body" only
		// when ignore-namespace is on, and "xBody" never matches.
		return getPattern().matcher( name.getStringValue() ).matches();
	}
}
