/*
 * Converts between a textual flag set and a 32-bit integer. transform parses names separated by
 * "|" into OR-ed bits and writes them as four bytes in the configured byte order; invert returns a
 * reader that turns four such bytes back into text. Both directions share the name-to-bit map and
 * the byte order through package-private fields. The reader's invert returns the outer instance,
 * so the two form a pair.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;

public class FlagTransformDEMO implements InvertableTransform
{
    public FlagTransformDEMO(Map<String,Integer> flags, ByteOrder order)
    {
        super();
        _flags = flags;
        _order = order;
    }

    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
    {
        String flags = ByteBufferUtils.toString(source).toString();
        StringTokenizer tok = new StringTokenizer(flags,"|");
        int v = 0;
        // Empty text yields no tokens and encodes 0. Example: with READ=4, "READ | 100" ORs 4 and
        // 0x100 into 0x104.
        while(tok.hasMoreTokens())
        {
            String flag = tok.nextToken().trim();
            Integer value = _flags.get(flag);
            if(value == null)
            {
                // Attempt to parse it as a hex value
                try
                {
                    // A token missing from the map is read as unsigned hex without a prefix, which
                    // is the form the reader uses for leftover bits.
                    v |= Integer.parseUnsignedInt(flag,16);
                }
                catch(NumberFormatException nfe)
                {
                    throw new TransformationException("No such flag: " + flag,nfe);
                }
            }
            else
            {
                v |= value.intValue();
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(_order);
        buffer.putInt(v);
        // Puts the position back to 0 so the caller can read all four bytes.
        buffer.rewind();
        return buffer;
    }

    public ByteBuffer transform(ByteBuffer source) throws TransformationException
    {
        return transform(new ByteBuffer[]{source});
    }

    public String getName()
    {
        return "Flag Set";
    }

    public Transform invert()
    {
        return new InvertableTransform()
        {
            public ByteBuffer transform(ByteBuffer source) throws TransformationException
            {
                if(source.remaining() != 4)
                {
                    throw new TransformationException("Not a 32 bit flag set");
                }
                // Sets the order on the caller's buffer so getInt uses the same order the bytes
                // were written in.
                source.order(_order);
                int unknown = source.getInt();
                boolean firstflag = true;
                StringBuilder buf = new StringBuilder();
                for(Map.Entry<String,Integer> me : _flags.entrySet())
                {
                    int flag = me.getValue().intValue();
                    // A name is printed only when all its bits are set; those bits are then
                    // cleared, so a later entry needing any of them no longer matches. Output
                    // order follows the map's iteration order. Example: READ=4, WRITE=2 and value
                    // 7 give "READ | WRITE | 1" when READ comes first.
                    if((unknown & flag) == flag)
                    {
                        if(firstflag)
                        {
                            firstflag = false;
                        }
                        else
                        {
                            buf.append(" | ");
                        }
                        buf.append(me.getKey());
                        unknown &= ~flag;
                    }
                }
                if(unknown != 0)
                {
                    if(!firstflag)
                    {
                        buf.append(" | ");
                    }
                    // Bits with no name are appended as lower-case hex, which transform parses
                    // back.
                    buf.append(Integer.toHexString(unknown));
                }
                return Charset.defaultCharset().encode(buf.toString());
            }

            public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
            {
                return transform(ByteBufferUtils.toByteBuffer(source));
            }

            public String getName()
            {
                return "Flag Reader";
            }

            public Transform invert()
            {
                return FlagTransformDEMO.this;
            }
        };
    }

    final Map<String,Integer> _flags;
    final ByteOrder _order;
}
