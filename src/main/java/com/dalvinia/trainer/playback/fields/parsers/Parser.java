package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;

/**
 * Splits the value of a field into child fields.
 */
public interface Parser
{
    /**
     * @return the name shown to the user.
     */
    String getName();

    /**
     * @return the identity that the fields this parser creates are found under.
     */
    FieldFacadeRelativeUID getIdentity();

    /**
     * @return the user's settings this parser was made from, or null for a built-in parser.
     */
    ParserConfiguration getConfiguration();
}
