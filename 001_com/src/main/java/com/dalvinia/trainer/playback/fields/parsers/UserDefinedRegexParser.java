/*
 * Hands string parsing to a PatternizedAnonymousUsageDetector that the constructor builds from
 * Properties holding the configured pattern. The configuration object supplies the display name,
 * the configuration returned to callers and a name-based UUID identity. shouldParse returns false
 * for every field, so the class itself never inspects field content.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

import java.nio.charset.Charset;
import java.util.Properties;
import java.util.UUID;

/**
 * Parser for user-defined regex.
 */
public class UserDefinedRegexParser implements StringParser {

    /**
     * Holds the pattern; getName, getIdentity and getConfiguration all read it.
     */
    private final UserDefinedRegexParserConfiguration _config;
    private final PatternizedAnonymousUsageDetector _paud;

    public UserDefinedRegexParser(UserDefinedRegexParserConfiguration config) {
        _config = config;
        Properties props = new Properties();
        props.setProperty("detector", "paud"); //$NON-NLS-1$
        props.setProperty("detector.pattern", _config.getPattern()); //$NON-NLS-1$
        // The detector gets only the two properties set above, and _config must already be
        // assigned because the pattern is read from it.
        _paud = new PatternizedAnonymousUsageDetector(props);
    }

    @Override
    public boolean shouldParse(StringFieldFacade field) {
        // Returns false whatever the field's content or type.
        return false;
    }

    @Override
    public ParsedStringFieldData parse(StringValueFieldData host) throws ParsingException {
        // The parsed result and any ParsingException come from the detector.
        return _paud.parse(host);
    }

    @Override
    public String getName() {
        // The pattern is passed as the message argument, so parsers with different patterns show
        // different names.
        return TextFactory.getText("Parser.UserDefined.name", new Object[]{_config.getPattern()}); //$NON-NLS-1$
    }

    /**
     * nameUUIDFromBytes is deterministic, so two parsers with the same pattern get the same
     * identity and a changed pattern gets a new one.
     */
    @Override
    public FieldFacadeRelativeUID getIdentity() {
        // The pattern is not used directly in the uid; a hash of it is used instead.
        return new FieldFacadeRelativeUID("regex(" + UUID.nameUUIDFromBytes(_config.getPattern().getBytes(Charset.forName("UTF-8"))).toString() + ')'); //$NON-NLS-1$
    }

    @Override
    public ParserConfiguration getConfiguration() {
        return _config;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Built from the configuration's EXAMPLE, so its pattern is "\\w+".
     */
    public static final UserDefinedRegexParser EXAMPLE = new UserDefinedRegexParser(UserDefinedRegexParserConfiguration.EXAMPLE);

}
