/*
 * Splits an HTTP request line into method, URI and version ranges and stores them, with the
 * decoded method and version, in a RequestLineMap. parseRequestLine makes one forward pass over
 * whitespace-separated tokens, then passes the ranges to parseMethod and HttpVersionParser.
 * parseMethod can also be called alone to turn a method token into an HttpRequestMethod.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.RequestLineMap;

public class RequestLineParser
{
    public static RequestLineMap parseRequestLine(RequestLine request, RequestLineMap map)
    {
        short method_start = -1;
        short method_len = -1;
        short uri_start = -1;
        short uri_len = -1;
        short version_start = -1;
        short version_len = -1;
        short index = 0;

        final byte[] start_line = request.peekBytes();
        // Offsets are kept as shorts, so the length is capped at Short.MAX_VALUE to keep every
        // index in range, and bytes past the cap are ignored.
        final short length = (short) Math.min(request.getLengthWithLineTerminators(), Short.MAX_VALUE);

        // parse METHOD SP URI SP HTTPVERSION CR LF
        method_start = 0;
        // Leading whitespace is skipped, with method_start following the first non-whitespace
        // byte; the URI and version scans below use the same pattern.
        while (index < length && ByteUtils.isWhitespace(start_line[index])) {
            // LWS|rfc-whitespace
            ++index;
            method_start = index;
        }
        // A token length stays -1 when no non-whitespace byte is found, and parseMethod and
        // parseVersion then treat the token as absent.
        while (index < length && !ByteUtils.isWhitespace(start_line[index])) {
            // SP|LWS|rfc-whitespace
            method_len = (short)(index - method_start + 1);
            ++index;
        }
        // start of URI
        uri_start = index;
        while (index < length && ByteUtils.isWhitespace(start_line[index])) {
            // LWS|rfc-whitespace
            ++index;
            uri_start = index;
        }
        while (index < length && !ByteUtils.isWhitespace(start_line[index])) {
            // SP|LWS|rfc-whitespace
            uri_len = (short)(index - uri_start + 1);
            ++index;
        }
        // start of version
        version_start = index;
        while (index < length && ByteUtils.isWhitespace(start_line[index])) {
            // LWS|rfc-whitespace
            ++index;
            version_start = index;
        }
        // the version is the next 8 bytes, if the line has enough
        if (length - version_start >= 8) {
            // For "GET /a HTTP/1.1" plus CR LF (17 bytes), the scans give method 0 with length 3,
            // URI 4 with length 2 and version_start 7; 17-7 is 10, so the version is taken as 8
            // bytes.
            version_len = 8;
        }

        RequestLineMap result = null;
        // A caller-supplied map is filled in place instead of a new one being allocated.
        if (map == null) {
            result = new RequestLineMap();
        } else {
            result = map;
        }
        HttpRequestMethod method = parseMethod(start_line, method_start, method_len);
        HttpVersion version = HttpVersionParser.parseVersion(start_line, version_start, version_len);
        result.setMapping(method_start, method_len, method, uri_start, uri_len,
                          version_start, version_len, version);

        return result;
    }

    public static HttpRequestMethod parseMethod(byte[] data, int start, int length)
    {
        if (start < 0 || length < 0) {
            // An absent token becomes a custom method with no bytes rather than null.
            return HttpRequestMethod.newCustomMethod(new byte[0]);
        }
        // The first byte selects the candidate standard methods, so a lowercase token such as get
        // matches no case and becomes a custom method.
        switch (data[start]) {
        case 'C':
            // CONNECT
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.CONNECT.getBytes()))
            {
                return HttpRequestMethod.CONNECT;
            }
            break;
        case 'D':
            // DELETE
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.DELETE.getBytes()))
            {
                return HttpRequestMethod.DELETE;
            }
            break;
        case 'G':
            // GET
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.GET.getBytes()))
            {
                return HttpRequestMethod.GET;
            }
            break;
        case 'H':
            // HEAD
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.HEAD.getBytes()))
            {
                return HttpRequestMethod.HEAD;
            }
            break;
        case 'O':
            // OPTIONS
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.OPTIONS.getBytes()))
            {
                return HttpRequestMethod.OPTIONS;
            }
            break;
        case 'P':
            // POST or PUT
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.POST.getBytes())) {
                return HttpRequestMethod.POST;
            }
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.PUT.getBytes())) {
                return HttpRequestMethod.PUT;
            }
            break;
        case 'T':
            // TRACE
            if (ByteArrayUtils.equalsSubarray(data, start, length, HttpRequestMethod.TRACE.getBytes())) {
                return HttpRequestMethod.TRACE;
            }
            break;
        }
        // Any token that matches no standard method becomes a custom method built from the token's
        // bytes.
        return HttpRequestMethod.newCustomMethod(ByteArrayUtils.copy(data, start, length));
    }
}
