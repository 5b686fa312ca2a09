package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

/**
 * A parser of text field values.
 */
public interface StringParser extends Parser
{
    /**
     * @return true if the value of field looks like one this parser understands.
     */
    boolean shouldParse(StringFieldFacade field);

    /**
     * @return the parsed form of host's value.
     * @throws ParsingException if the value is not of this parser's format
     */
    ParsedStringFieldData parse(StringValueFieldData host) throws ParsingException;
}
