package com.dalvinia.trainer.playback.fields;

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

    String getCharsetName();
}
