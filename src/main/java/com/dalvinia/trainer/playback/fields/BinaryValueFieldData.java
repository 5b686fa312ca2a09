package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;

import java.nio.ByteBuffer;

/**
 * Field data whose content is read from a byte buffer.
 */
public interface BinaryValueFieldData extends FieldData {
    /**
     * Gets the buffer in which the content of this field exists and is read.
     *
     * @return The value of this field. This is usually some sub-buffer of a larger message.
     */
    ByteBuffer getValue();

    ByteBuffer getSliceOfValue();

    /**
     * @return the number of bytes of the value.
     */
    int getValueLength();

    String getCharsetName();

    /**
     * @return the field made of the {@code length} bytes of the value from {@code offset}.
     */
    ParsedBinaryFieldData createChild(int offset, int length) throws ParsingException;
}
