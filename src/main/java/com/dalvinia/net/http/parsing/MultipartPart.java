/*
 * Represents one part of a multipart body as an offset range in the body's array and parses the
 * part's own header block lazily. getHeaderMap feeds the part to a HeaderParser one byte at a
 * time, caches the resulting HeaderSetMap and records where the content after the headers begins.
 * The name, filename and content-type accessors read header values through that map. They add
 * _start to each offset because the map's value indexes are relative to the part.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;

import java.nio.ByteBuffer;

public class MultipartPart
{
    public MultipartPart(byte[] content, int start, int length)
    {
        _part = content;
        _start = start;
        _length = length;
    }

    public int getStart()
    {
        return _start;
    }

    public int getLength()
    {
        return _length;
    }

    public int getPartContentStart() {
        // This call is made only for its side effect: the content offsets are set while the
        // headers are first parsed.
        getHeaderMap();
        return _content_start;
    }

    public int getPartContentLength() {
        getHeaderMap();
        return _content_length;
    }

    public byte[] peekPart()
    {
        return _part;
    }

    public String getPartContentAsString()
    {
        getHeaderMap();
        // If the header block never completes, both offsets keep their default of 0, and this
        // returns an empty string.
        return new String(_part, _content_start, _content_length);
    }

    // NB: MAY have a CONTENT_ID
    public String getName()
    {
        // Only the name attribute of Content-Disposition is used here, unlike getNameStart and
        // getNameLength, which fall back to Content-ID.
        final HeaderValueAttributesMap attributes_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
        if (attributes_map == null) {
            return null;
        }
        return attributes_map.getDetailValue(NAME);
    }

    private HeaderValueAttributesMap getAttributeMap(HeaderID header)
    {
        HeaderSetMap map = getHeaderMap();
        int header_num = map.findHeaderIndex(header);
        if (header_num == -1) {
            return null;
        }
        return new HeaderValueAttributesMap(_part,
                                            _start+map.getHeaderValueIndex(header_num),
                                            map.getHeaderValueLength(header_num));
    }

    public int getNameStart() {
        // NB: MAY have a CONTENT_ID
        HeaderValueAttributesMap attributes_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
        if (attributes_map != null) {
            return attributes_map.getDetailValueStart(NAME);
        }
        // Without Content-Disposition, the whole Content-ID value serves as the name, located by
        // its absolute offset in the array.
        final HeaderSetMap map = getHeaderMap();
        int header_num = map.findHeaderIndex(HeaderID.CONTENT_ID);
        if (header_num == -1) {
            return -1;
        }
        return _start+map.getHeaderValueIndex(header_num);
    }

    public int getNameLength() {
        // NB: MAY have a CONTENT_ID
        HeaderValueAttributesMap attributes_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
        if (attributes_map != null) {
            return attributes_map.getDetailValueLength(NAME);
        }
        final HeaderSetMap map = getHeaderMap();
        int header_num = map.findHeaderIndex(HeaderID.CONTENT_ID);
        if (header_num == -1) {
            return -1;
        }
        return map.getHeaderValueLength(header_num);
    }

    public String getContentType()
    {
        final HeaderSetMap map = getHeaderMap();
        int header_num = map.findHeaderIndex(HeaderID.CONTENT_TYPE);
        if (header_num == -1) {
            return null;
        }
        // The raw header value is decoded with the platform default charset, and no attribute
        // parsing is applied.
        return new String(_part,
                          _start+map.getHeaderValueIndex(header_num),
                          map.getHeaderValueLength(header_num));
    }

    public String getFilename()
    {
        final HeaderSetMap map = getHeaderMap();
        int header_num = map.findHeaderIndex(HeaderID.CONTENT_DISPOSITION);
        if (header_num == -1) {
            return null;
        }
        final HeaderValueAttributesMap attributes_map =
            new HeaderValueAttributesMap(_part,
                                         _start+map.getHeaderValueIndex(header_num),
                                         map.getHeaderValueLength(header_num));
        return attributes_map.getDetailValue(FILENAME);
    }

    public int getFilenameStart()
    {
        final HeaderValueAttributesMap attributes_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
        if (attributes_map == null) {
            // A result of -1 means the part has no Content-Disposition header.
            return -1;
        }
        return attributes_map.getDetailValueStart(FILENAME);
    }

    public int getFilenameLength()
    {
        final HeaderValueAttributesMap attributes_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
        if (attributes_map == null) {
            return -1;
        }
        return attributes_map.getDetailValueLength(FILENAME);
    }

    private HeaderSetMap getHeaderMap()
    {
        // Headers are parsed at most once per part, and later calls return the cached map.
        if (_map != null) {
            return _map;
        }
        // creates header parser; sets content start, end
        final HeaderParser parser = new HeaderParser();
        int num_bytes_parsed = 0;
        boolean header_done = false;
        // A one-byte buffer lets parsing stop exactly at the byte that completes the headers, so
        // the byte count gives the content start.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        while (!header_done && num_bytes_parsed < _length) {
            buffer.clear();
            buffer.put(_part, _start+num_bytes_parsed, 1);
            buffer.flip();
            try {
                header_done = parser.parseData(buffer);
            } catch (ParsingException e) {
                // A parse error is only logged, and the loop keeps feeding the following bytes to
                // the same parser.
                Debug.log.out("MultipartPart.getHeaderMap()", e);
            }
            ++num_bytes_parsed;
            if (header_done) {
                _content_start = _start+num_bytes_parsed;
                // For example, a 40-byte part whose headers end after 25 bytes gets content start
                // _start+25 and length 15; the max clamps the length at 0.
                _content_length = Math.max(_length - num_bytes_parsed, 0);
            }
        }
        _map = parser.peekMap();

        return _map;
    }

    /**
     * The field is transient, so Java serialization skips it, and it is rebuilt on demand because
     * getHeaderMap checks for null.
     */
    private transient HeaderSetMap _map;
    private byte[] _part;
    private int _start;
    private int _length;
    private int _content_start;
    private int _content_length;

    private static final String NAME = "name";
    public static final String FILENAME = "filename";

    public static boolean _debug_parse =
        DebugProperties.getDebugState("MultipartPart.parse");
}
