/*
 * A constant window over a constant parent. getValue narrows the parent's buffer to the window,
 * and getSourceAt narrows the inherited lookup to a constant result. replaceRegion has the parent
 * replace the translated region, then takes its own window from the new parent and records that
 * substitution in the context. toString decodes the window with the platform default charset
 * behind a localized label, ending with an ellipsis when the text does not fit the buffer.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class PartitionedConstantDataSource<Implementation extends IDataSourceAssembler>
    extends PartitionedDataSource<Implementation>
    implements ConstantDataSource<Implementation> {

    public PartitionedConstantDataSource(
        DataSourceInitializer init,
        ConstantDataSource<Implementation> parent,
        int offset,
        int length)
    {
        super(init, parent, offset, length);
    }

    @Override
    public ByteBuffer getValue() {
        // Limit is set before position because moving position past the old limit would throw.
        // Example: parent position 2, offset 3, length 4 gives position 5 and limit 9.
        ByteBuffer value = ((ConstantDataSource)_parent_source).getValue();
        int pos = value.position() + _offset;
        value.limit(pos+_length);
        value.position(pos);
        return value;
    }

    @Override
    public ConstantDataSource getSourceAt(int offset, int length) {
        return (ConstantDataSource)super.getSourceAt(offset, length);
    }

    @Override
    public PartitionableDataSource replaceRegion(
        final int offset,
        final int length,
        DataSource replacement,
        DataSourceReplacementContext context
    ) {
        // The offset is translated into parent coordinates; then this window is cut from the
        // parent's replacement and registered in the context in place of this.
        validateSubRegion(this, offset, length);
        PartitionableDataSource parent_replacement =
            _parent_source.replaceRegion(
                offset+_offset, length, replacement, context
            );
        PartitionableDataSource self_replacement = (PartitionableDataSource)
            parent_replacement.getSourceAt(_offset, _length);
        context.substitueReplacement(this, self_replacement);
        return self_replacement;
    }


    @Override
    public String toString() {
        ByteBuffer bb = getValue();
        final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

        // Capacity is the estimated decoded length plus 50 chars to hold the label and the space.
        CharBuffer buf = CharBuffer.allocate(
            Math.round(decoder.averageCharsPerByte() * bb.remaining()) + 50
        );

        buf.put(TextFactory.getText("Value"));
        buf.put(' ');

        CoderResult result = decoder.decode(bb, buf, true);

        // Flushing only follows a complete decode; an overflow skips it.
        if (result.isUnderflow()) {
            result = decoder.flush(buf);
        }

        // the value did not fit; end it with an ellipsis
        if (!result.isUnderflow()) {
            // When the buffer is full, the last char is overwritten so the ellipsis still fits.
            if (!buf.hasRemaining()) {
                buf.position(buf.limit()-1);
            }
            buf.put('\u2026');
        }

        // Flip makes the text from the label up to the last char the readable range.
        buf.flip();
        return buf.toString();
    }

    static final private long serialVersionUID = -5465607705087306211L;

}
