/*
 * Splits a multipart body into parts by finding each boundary line. The first mapParts reads the
 * boundary attribute from the message's Content-Type header and passes the body to the second. The
 * second scans the content array for "--" plus the boundary, trims the line breaks around each
 * part and records it as a MultipartPart of offsets into the same array. Scanning stops at a
 * boundary followed directly by "--", and overrunning the content becomes a ParsingException.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

public class MultipartBodyParser
{
    // each part starts after a line with --BoundaryStringHere
    // the last boundary is followed by --
    public static MultipartMap mapParts(HttpMessage message)
            throws ParsingException
    {
        final HeaderSet headers = message.getHeaders();
        int content_type_index =
            headers.findHeaderByID(HeaderID.CONTENT_TYPE);
        final HeaderValueAttributesMap value_map =
            new HeaderValueAttributesMap(headers.peekBytes(),
                                         headers.getHeaderValueStart(content_type_index),
                                         headers.getHeaderValueLength(content_type_index));
        // For a value such as multipart/form-data; boundary=abc, the bytes taken here are abc.
        byte[] boundary = value_map.getDetailValueBytes(value_map.findDetail("boundary"));
        return mapParts(message.getBody(), boundary);
    }

    public static MultipartMap mapParts(MessageBody body, byte[] boundary)
        throws ParsingException
    {
        byte[] content = body.peekBytes();
        int length = body.getLength();
        final byte[] main_boundary = createMainBoundary(boundary);
        if (_debug_progress) {
            Debug.log.out("MultipartBodyParser.mapParts() - main boundary is "+new String(boundary));
        }
        // The map and every part keep a reference to the body's own array, so the body must stay
        // unchanged while the parts are used.
        final MultipartMap map = new MultipartMap(content, length);
        int start_boundary = ByteArrayUtils.findSubarray(content, 0, length, main_boundary);
        if (start_boundary < 0) {
            // no multiparts found
            return map;
        }
        // verify that there is nothing before the boundary, except whitespace
        for (int i = start_boundary-1; i >= 0; i--) {
            // The scan runs backwards from the byte before the boundary, so an empty preamble
            // passes, but any non-whitespace byte rejects the whole body.
            if (!ByteUtils.isWhitespace(content[i])) {
                throw new ParsingException("The first boundary must be at the beginning of the content");
            }
        }
        // find the line terminator after each boundary
        final TerminationDetector detector = new TerminationDetector();
        try {
            int start_index;
            int end_index;
            int end_boundary;
            do {
                // Each pass begins just past the marker: for "--abc" at offset 0, start_index is
                // 5, and it is then moved forward byte by byte until the detector reports a line
                // terminator.
                start_index = start_boundary + main_boundary.length;
                detector.reset();
                while (!detector.isTerminatorDetected(content[start_index])) {
                    ++start_index;
                }
                if (!detector.isLastByteExtra()) {
                    // skip over an extra byte
                    ++start_index;
                }

                // find the next boundary
                end_boundary =
                    ByteArrayUtils.findSubarray(content, start_index, length-start_index,
                                                main_boundary);
                // When no further boundary exists, end_boundary is negative, and reading
                // content[end_index-1] throws the index exception that the catch below turns into
                // a ParsingException.
                end_index = end_boundary;
                // remove preceding new line
                detector.reset();
                // linear search for preceding terminator
                while (!detector.isTerminatorDetected(content[end_index-1])) {
                    // Walking back from the next boundary drops the line break before it, so that
                    // break is not counted as part content.
                    --end_index;
                }
                if (!detector.isLastByteExtra()) {
                    --end_index;
                }

                // create the part
                final MultipartPart part = parsePart(content, start_index, end_index);
                // The loop ends only when the boundary just found is followed directly by "--";
                // otherwise that boundary starts the next part.
                map.addPart(part);
                // prepare for next iteration
                start_boundary = end_boundary;
            } while (!ByteArrayUtils.startsWith(content, end_boundary+main_boundary.length, DASH_DASH));
        } catch (ArrayIndexOutOfBoundsException aiob) {
            // ran past the end of the content
            final ParsingException pe = new ParsingException("Past the end of the content looking for boundary end");
            pe.initCause(aiob);
            throw pe;
        }

        return map;
    }

    private static MultipartPart parsePart(byte[] content, int start_index, int end_index) {
        if (_debug_progress) {
            Debug.log.out("MultipartBodyParser.parsePart() - creating part: start="+start_index+", length="+(end_index-start_index));
        }
        return new MultipartPart(content, start_index, end_index - start_index);
    }

    private static byte[] createMainBoundary(byte[] boundary) {
        return ByteArrayUtils.join(new byte[][]{DASH_DASH, boundary});
    }

    private static final byte[] DASH_DASH = new byte[]{'-','-'};

    /**
     * This flag is read once at class load from the debug settings. Because it is public and not
     * final, it can also be switched at run time.
     */
    public static boolean _debug_progress =
        DebugProperties.getDebugState("MultipartBodyParser.progress");
}
