package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * A parser of binary field values.
 */
public interface BinaryParser extends Parser
{
    /**
     * @return true if the value of field looks like one this parser understands.
     */
    boolean shouldParse(BaseBinaryFieldFacade field);

    /**
     * @return the parsed form of host's value.
     * @throws ParsingException if the value is not of this parser's format
     */
    ParsedBinaryFieldData parse(BinaryValueFieldData host) throws ParsingException;
}
