package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;

/**
 * The settings of a user-defined parser, kept with the testcase; it makes the parser they
 * describe.
 */
public interface ParserConfiguration extends Serializable
{
    /**
     * @return a new parser with these settings.
     */
    Parser construct();

    /**
     * @return the name shown to the user.
     */
    String getName();
}
