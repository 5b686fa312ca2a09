package com.aldelix.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A file sent to an engine or agent is read back as a sub stream of the transfer, followed by
 * its checksum: the sub stream must stop at the file's length, and closing it must leave the
 * transfer positioned on the checksum.
 */
public class LimitedInputSubStreamTest
{
    @Test
    public void readingStopsAtTheLimitAndClosingSkipsToTheDataAfterIt() throws IOException
    {
        byte[] transfer = { 1, 2, 3, 4, 5, 0, 0, 0, 42 };
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(transfer));

        LimitedInputSubStream file = new LimitedInputSubStream(in, 5);
        byte[] buf = new byte[8];
        assertEquals(3, file.read(buf, 0, 3));
        assertArrayEquals(new byte[] { 1, 2, 3 }, java.util.Arrays.copyOf(buf, 3));
        assertEquals(4, file.read());
        // asking for more than is left gets only the rest of the range
        assertEquals(1, file.read(buf, 0, 8));
        assertEquals(-1, file.read());
        assertEquals(-1, file.read(buf, 0, 8));

        file.close();
        assertEquals(42, in.readInt());
    }

    @Test
    public void closingUnreadSubStreamSkipsItsWholeRange() throws IOException
    {
        byte[] transfer = { 9, 9, 9, 9, 0, 0, 0, 7 };
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(transfer));

        new LimitedInputSubStream(in, 4).close();
        assertEquals(7, in.readInt());
    }
}
