/*
 * Holds the regex pattern for a UserDefinedRegexParser, checks its syntax at construction, and
 * creates parser instances bound to itself.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;

import java.util.regex.Pattern;

/**
 * Configuration for a user-defined regex parser.
 */
public final class UserDefinedRegexParserConfiguration implements ParserConfiguration {

    private static final long serialVersionUID = 1L;
    private String _pattern;

    public UserDefinedRegexParserConfiguration(String pattern) {
        _pattern = pattern;
        // The compiled result is discarded, but an invalid pattern still makes the constructor
        // throw PatternSyntaxException.
        Pattern.compile(pattern);
    }

    @Override
    public Parser construct() {
        // Each call returns a new parser bound to this configuration.
        return new UserDefinedRegexParser(this);
    }

    @Override
    public String getName() {
        return TextFactory.getText("UserDefinedRegexParserConfiguration.name"); //$NON-NLS-1$
    }

    public String getPattern() {
        return _pattern;
    }

    public static final UserDefinedRegexParserConfiguration EXAMPLE = new UserDefinedRegexParserConfiguration("\\w+"); //$NON-NLS-1$

}
