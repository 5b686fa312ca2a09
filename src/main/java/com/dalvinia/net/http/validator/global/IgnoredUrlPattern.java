/*
 * Holds one user-entered regular expression for URLs to skip, with an enable flag, and compiles it
 * on demand.
 */
package com.dalvinia.net.http.validator.global;

import java.util.regex.Pattern;

public
class IgnoredUrlPattern {
    public IgnoredUrlPattern() { }

    public IgnoredUrlPattern(String pattern) { _pattern_input = pattern; }

    public boolean getEnabled()
    {
	return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
	_enabled = enabled;
    }

    public String getPatternInput()
    {
	return _pattern_input;
    }

    public void setPatternInput(String pattern)
    {
	// Null is rejected here, while the no-argument constructor leaves the input unset.
	if (pattern == null) throw new NullPointerException();
	_pattern_input = pattern;
    }

    public Pattern toPattern()
    {
	// Compiles on every call; invalid syntax throws PatternSyntaxException.
	return Pattern.compile(_pattern_input);
    }

    /**
     * New patterns are enabled unless a caller turns them off.
     */
    private boolean _enabled = true;
    private String _pattern_input;
}
