/*
 * Converts a text list of flag names separated by "|" into one 32-bit integer of OR'ed flag
 * values, and converts such an integer back to text. The forward transform looks up each trimmed
 * token in the name-to-value map, reads tokens not in the map as hex, and returns four bytes in
 * the configured byte order. The inverse returned by invert() reads those four bytes, names map
 * entries whose bits are still all set, and appends any leftover bits in hex. Both directions
 * share the same map and byte order, and the inverse's invert() returns this object.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;

public class FlagTransformDEMO
    implements InvertableTransform
{
    /**
     * Flag name to bit value; the inverse walks this map, so the map's iteration order decides
     * both the naming order and which entries match.
     */
    final Map<String, Integer>  _flags;
    final ByteOrder             _order;


    public FlagTransformDEMO(Map<String, Integer> flags, ByteOrder order) {
        _flags = flags;
        _order = order;
    }


    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException {
        String flags = ByteBufferUtils.toString(source).toString();
        // Splits only on "|" and trims each token, so "A | B" works; empty input gives no tokens
        // and encodes zero.
        StringTokenizer tok = new StringTokenizer(flags, "|");
        int flagBits = 0;

        while (tok.hasMoreTokens()) {
            String flag = tok.nextToken().trim();
            Integer value = _flags.get(flag);

            if (value == null) {
                try {
                    // A token that is not in the map is read as hex, so "ff" ORs in 0xFF.
                    flagBits |= Integer.parseUnsignedInt(flag, 16);
                }
                catch (NumberFormatException nfe) {
                    // Reached for a token that is neither a map key nor valid hex, such as "X",
                    // for hex wider than 32 bits such as "100000000", and for a blank token
                    // between separators.
                    throw new TransformationException("No such flag: " + flag, nfe);
                }
            }
            else
                flagBits |= value;
        }

        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(_order);
        buffer.putInt(flagBits);
        // Rewinding puts the position back at 0 so the caller reads all four bytes.
        buffer.rewind();
        return buffer;
    }


    public ByteBuffer transform(ByteBuffer source) throws TransformationException {
        return transform(new ByteBuffer[]{source});
    }


    public String getName() {
        return "Flag Set";
    }


    public Transform invert() {
        return new InvertableTransform() {
            public ByteBuffer transform(ByteBuffer source) throws TransformationException {
                // Only exactly four remaining bytes are accepted; joined multi-buffer input is
                // checked the same way.
                if (source.remaining() != 4)
                    throw new TransformationException("Not a 32 bit flag set");

                // Sets the order on the caller's buffer itself before reading.
                source.order(_order);
                int flag;
                int unknown = source.getInt();
                boolean firstflag = true;
                StringBuilder buf = new StringBuilder();

                for (Map.Entry<String, Integer> me : _flags.entrySet()) {
                    flag = me.getValue();

                    // An entry matches when every one of its bits is set: with 0x7 left, flag 0x3
                    // matches and flag 0x8 does not; a flag of 0 always matches.
                    if ((unknown & flag) == flag) {
                        if (firstflag)
                            firstflag = false;
                        else
                            buf.append(" | ");

                        buf.append(me.getKey());
                        // Matched bits are cleared, so a later entry whose bits were already used
                        // by earlier names is skipped, and only bits that no named entry covered
                        // remain.
                        unknown &= ~flag;
                    }
                }

                if (unknown != 0) {
                    if (! firstflag)
                        buf.append(" | ");

                    // Leftover bits are written as lowercase hex without a prefix, which the
                    // forward transform's hex fallback reads back; for example, 0x5 with only "A"
                    // = 1 gives "A | 4".
                    buf.append(Integer.toHexString(unknown));
                }

                return Charset.defaultCharset().encode(buf.toString());
            }


            public ByteBuffer transform(ByteBuffer[] source) throws TransformationException {
                // The buffers are joined into one before the four-byte check.
                return transform(ByteBufferUtils.toByteBuffer(source));
            }


            public String getName() {
                return "Flag Reader";
            }


            public Transform invert() {
                return FlagTransformDEMO.this;
            }
        };
    }
}
