package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.CharsetAwareTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Base implementation of encoded binary content.
 * 
 * The field value is the decoded data; the encoded data it was produced from is kept alongside it,
 * and the source length is measured on the encoded data.
 *
 */
public class BaseEncodedBinaryFieldData extends BaseParsedFieldData implements EncodedBinaryFieldData
{
    /**
     * Create a new field instance from encoded data.  The whole buffer provided is treated as the field and consumed.
     * 
     * @param encoded_source the encoded data source the field value comes from
     * @param encoded_offset the offset of the encoded data
     * @param encoding the encoding used to create the field
     * @throws TransformationException if the specified encoding is unable to process the value
     * @throws NullPointerException if any of the arguments are null
     */
    public BaseEncodedBinaryFieldData(ByteBuffer encoded_source, int encoded_offset, InvertableTransform encoding)
        throws TransformationException
    {
        // The inverse is computed here, before delegation, so a null encoding throws before any
        // other argument is used.
        this(encoded_source, encoded_offset, encoding, encoding.invert());
    }
    /**
     * Create a new field instance from encoded data.  The whole buffer provided is treated as the field and consumed.
     * 
     * The provided inversion mechanism is used to produce the decoded version of the encoded data.
     *  
     * @param encoded_source the encoded data source the field value comes from
     * @param encoded_offset the offset of the encoded data
     * @param encoding the encoding used to create the field
     * @param inversion the inversion mechanism used to decode the encoded data
     * @throws TransformationException if the inversion mechanism cannot process the encoded value
     * @throws NullPointerException if any input parameters are null
     */
    private BaseEncodedBinaryFieldData(ByteBuffer encoded_source, int encoded_offset, InvertableTransform encoding, Transform inversion)
        throws TransformationException
    {
        // The inversion reads a read-only view, so encoded_source keeps its own position and
        // limit, and getSourceLength later measures the whole encoded remainder.
        this(inversion.transform(encoded_source.asReadOnlyBuffer()), encoded_source, encoded_offset, encoding);
        
        // The charset can only be set after the delegated constructor has run, because this(...)
        // must be the first statement.
        if (inversion instanceof CharsetAwareTransform) {
            // Provide the downstream charset when available
            setCharsetName( ((CharsetAwareTransform )inversion).getOutputCharsetEncoding() );
        }
        
    }
    
    /**
     * Create a new field instance based on encoded data and a known decoded value.
     * 
     * @param decoded_source the decoded data value
     * @param encoded_source the encoded data source
     * @param encoded_offset the offset in the buffer where the field value starts
     * @param encoding the encoding used in the field
     */
    private BaseEncodedBinaryFieldData(ByteBuffer decoded_source, ByteBuffer encoded_source, int encoded_offset, InvertableTransform encoding)
    {
        super(decoded_source, encoded_offset);
        
        _encoded_value = encoded_source;
        _encoding = encoding;
    }

    public InvertableTransform getEncoding()
    {
        return _encoding;
    }
    
    public int getSourceLength()
    {
        // Length is measured on the encoded bytes, not the decoded value. For example, if 4
        // decoded bytes were encoded as 12, this returns 12.
        return _encoded_value.remaining();
    }
    
    public ByteBuffer getEncodedValue()
    {
        // A read-only view, so callers can neither move this field's position and limit nor write
        // its bytes.
        return _encoded_value.asReadOnlyBuffer();
    }
    
    @Override
    public boolean isContentEqual(FieldData field)
    {
        if (field.getClass() != this.getClass()) {
            return false;
        }
        BaseEncodedBinaryFieldData that = (BaseEncodedBinaryFieldData )field;
        // Only the encoded bytes and the encoding are compared. ByteBuffer.equals looks at the
        // remaining bytes only, not at offsets.
        return _encoding.equals(that._encoding) && _encoded_value.equals(that._encoded_value);
    }
    
    public BinaryValueFieldData getRawEncodedField() {
        // Same source offset as this field, but the value is the still-encoded bytes.
        return new BaseParsedFieldData(_encoded_value, this.getSourceOffset());
    }
    
    @Override
    public ParsedBinaryFieldData createChild(int offset, int length) throws ParsingException
    {
        ByteBuffer decoded = getSliceOfValue();
        // A child covering the whole decoded value is this field itself.
        if (offset == 0 && length == decoded.remaining()) {
            return this;
        }
        Transform decoder = _encoding.invert();
        if (decoder instanceof ReadStreamableTransform) {
            ReadStreamableTransform reader = (ReadStreamableTransform )decoder;
            // We can do this incremental using the transform
            ByteBuffer encoded_child = _encoded_value.slice();
            // The first catch-up advances encoded_child past the encoded form of the first offset
            // decoded bytes. Its position is then the child's encoded start.
            decoded.limit(offset);
            catchUpToEndOfDecodedValue(decoded, encoded_child, reader);
            int encoded_offset = encoded_child.position();
            
            // The second catch-up continues from the encoded start to the end of the child's
            // decoded bytes.
            decoded.limit(offset+length);
            catchUpToEndOfDecodedValue(decoded, encoded_child, reader);
            // Flip sets the limit to the encoded end. Restoring the position then leaves exactly
            // the child's encoded bytes remaining.
            encoded_child.flip();
            encoded_child.position(encoded_offset);
            
            decoded.position(offset);
            // encoded_offset is relative to this field's encoded value, not to any enclosing
            // buffer.
            BaseEncodedBinaryFieldData data = new BaseEncodedBinaryFieldData(decoded, encoded_child, encoded_offset, _encoding);
            data.setCharsetName(getCharsetName());
            return data;
        } else if (_encoding instanceof WriteStreamableTransform) {
            WriteStreamableTransform st = (WriteStreamableTransform )_encoding;
            decoded.limit(offset);
            // The encoded start is the encoded size of the decoded prefix. For example, at 3
            // encoded bytes per decoded byte and offset 4, it is 12.
            int encoded_offset = st.measureTransformedSize(decoded);
            decoded.limit(offset+length);
            // The position is set explicitly here, whatever measuring did to decoded above.
            decoded.position(offset);
            // Measured on a view, so decoded stays positioned at offset for the child.
            int encoded_length = st.measureTransformedSize(decoded.asReadOnlyBuffer());
            ByteBuffer encoded_child = _encoded_value.slice();
            // The child's encoded range is [encoded_offset, encoded_offset + encoded_length)
            // within this field's encoded slice.
            encoded_child.limit(encoded_offset+encoded_length);
            encoded_child.position(encoded_offset);
            BaseEncodedBinaryFieldData data = new BaseEncodedBinaryFieldData(decoded, encoded_child, encoded_offset, _encoding);
            data.setCharsetName(getCharsetName());
            return data;
        }
        // Cannot efficiently (or easily) perform an incremental transform
        return super.createChild(offset, length);
    }
    
    /**
     * Helper method to move the encoded data read point forward to match the decoded data read point.
     * 
     * The loop terminates if a ParsingException is thrown during processing.
     * 
     * @param decoded the "decoded" data whose remaining bytes are to be matched
     * @param encoded the encoded data buffer to move forward to track the decoded position
     * @param reader the reader used to traverse the encoded space for each decoded data byte
     * @throws ParsingException if the encoded data doesn't have corresponding decoded value or has less information than the decoded data requires
     */
    private static void catchUpToEndOfDecodedValue(ByteBuffer decoded, ByteBuffer encoded, ReadStreamableTransform reader)
            throws ParsingException
    {
        byte expect, found;
        // Each decoded byte must equal exactly one byte read from encoded. The loop ends with
        // encoded just past the last matched byte.
        while (decoded.hasRemaining()) {
            expect = decoded.get();
            try {
                found = reader.readOneByte(encoded);
                if (expect != found) {
                    throw new ParsingException("Unexpected decoded value in input: decoded " + (char )found + ", expected: " + (char )expect);
                }
            } catch (BufferUnderflowException bue) {
                // Running out of encoded input surfaces as a ParsingException, the same as a
                // mismatch.
                throw new ParsingException(bue);
            }
        }
    }
    
    private final InvertableTransform _encoding;
    private final ByteBuffer _encoded_value;
}
