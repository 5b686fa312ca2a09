package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.util.parsing.html.HtmlConstants;

public class HttpUrlParser
{
    /**
     * Parses the URL in data[start, start+length) into offset/length pairs stored in map. A
     * non-null map_in is reinitialized and reused; otherwise a new map is made. Any component that
     * is not found keeps -1 for both its start and its length.
     */
    public static HttpUrlMap parseUrl(byte[] data, int start,
                                      int length, HttpUrlMap map_in)
    {
        HttpUrlMap map = map_in;
        if (map == null) {
            map = new HttpUrlMap();
        } else {
            map.init();
        }

        int current = start;
        int data_end = start + length;

        int scheme_start = -1;
        int scheme_length = -1;
        // The scheme colon is searched for only before the first slash. That way a colon later in
        // the path, as in "/a:b", is never taken for a scheme.
        int index = ByteArrayUtils.findChar(SLASH, data, current, data_end-current);
        if (index < 0) {
            // no slash: look for the colon in all of the data
            index = data_end;
        }
        index = ByteArrayUtils.findChar(COLON, data, current, index-current);
        int question = ByteArrayUtils.findChar(QUESTION_MARK, data, current, data_end-current);
        if (question < 0) {
            question = data_end;
        }
        if (start + 4 <= index && index < question &&
            index + 2 < data_end &&
            data[index+1] == SLASH && data[index+2] == SLASH) {
            if (data[index-4] == 'h' || data[index-4] == 'H') {
                scheme_start = index-4;
                scheme_length = 4;
            } else {
                if (start + 5 <= index &&
                    (data[index-5] == 'h' || data[index-5] == 'H')) {
                    scheme_start = index-5;
                    scheme_length = 5;
                }
            }
            // else not a scheme
        } // else not a scheme

        int host_length = -1;
        int port_start = -1;
        int port_length = -1;
        int host_start = -1;
        if (scheme_start == -1) {
            // no scheme: skip leading whitespace
            index = start;
            while (index < data_end && ByteUtils.isLinearWhitespace(data[index])) {
                ++index;
            }
        } else {
            // has http://host[:port][/path]
            index = scheme_start + scheme_length + 3;
        }
        host_start = index;
        int slash = ByteArrayUtils.findChar(SLASH, data, host_start, question-host_start);
        int colon_end = slash;
        if (slash < 0) {
            // no slash: look for the colon up to the query or the end
            colon_end = question;
        }
        // The port colon is searched for only up to the first slash, so colons in the path or
        // query are never taken for a port.
        int colon = ByteArrayUtils.findChar(COLON, data, host_start, colon_end-host_start);
        // the host is everything between the scheme and the first slash
        // if there is a colon, then the port goes from the first colon to
        // the next slash
        if (scheme_start == -1 && slash == -1 &&
            ByteArrayUtils.findChar(QUESTION_MARK, data, host_start, data_end-host_start) >= 0)
        {
            // no scheme and no slash but a query: no host, the path starts here
            current = host_start;
        } else {
            if (colon == -1 && slash == -1) {
                // no port, no path, then it's all host going until the query or the end
                host_length = question-host_start;
                current = question;
            } else if (slash == -1) {
                host_length = colon-host_start;
                port_start = colon+1;
                port_length = question-port_start;
                current = question;
            } else if (colon == -1) {
                host_length = slash - host_start;
                current = slash + 1;
            } else {
                if (colon < question) {
                    host_length = colon - host_start;
                    port_start = colon+1;
                    port_length = slash - port_start;
                    current = slash + 1;
                }
            }
            // "/a/b" without a scheme finds the slash at the host start, which gives length 0. The
            // path then begins after that slash.
            if (host_length == 0) {
                // a zero-length host is treated as nonexistent
                host_start = -1;
            }
        }

        int path_start = -1;
        int path_length = -1;
        // The path runs up to the first '?', or to the end if there is none.
        if (current < start+length) {
            path_start = current;
            int question_mark = ByteArrayUtils.findChar(QUESTION_MARK, data, current,
                                         data_end-current);
            if (question_mark == -1) {
                path_length = start+length-path_start;
                current = start+length;
            } else {
                // note: may have trailing path parameters
                path_length = question_mark-path_start;
                // skip multiple question marks in a row
                current = question_mark+1;
                // "a??b" gives the query "b"; every '?' after the first is skipped.
                while (current < start+length && data[current] == QUESTION_MARK) {
                    ++current;
                }
            }
        } else {
            // Nothing follows the slash, as in "host/", so the path is just that single slash.
            if (slash != -1) {
                path_start = slash;
                path_length = 1;
            }
        }

        int query_length = -1;
        int query_start = -1;
        if (current < start+length) {
            // The query is everything after the question mark(s), up to the end of the data.
            query_start = current;
            query_length = data_end-query_start;
        }

        map.setScheme(scheme_start, scheme_length);
        map.setHost(host_start, host_length);
        map.setPort(port_start, port_length);
        map.setPath(path_start, path_length);
        map.setQuery(query_start, query_length);

        // Segments and parameters are mapped after the component offsets are set. With no path or
        // query (-1, -1), neither adds anything.
        parsePathSegments(data, path_start, path_length, map);
        parseQueryParameters(data, query_start, query_length, map);
        return map;
    }

    /**
     * Adds one path segment per slash-separated run. "a/b/" gives "a" and "b"; the trailing slash
     * adds nothing. With start and length both -1 the loop never runs, and -1 < -2 is false.
     */
    private static void parsePathSegments(byte[] data, int start, int length,
                                          HttpUrlMap map)
    {
        int segment_start = start;
        for (int i = 0; i < length; ++i) {
            int index = start + i;
            if (data[index] == SLASH) {
                if (segment_start != index) {
                    // it's a segment
                    map.addPathSegment(segment_start, index-segment_start);
                }
                segment_start = index + 1;
            }
        }
        if (segment_start < start+length) {
            // there is a remaining segment
            map.addPathSegment(segment_start, start+length-segment_start);
        } // else ends with extra slashes, which are ignored
    }

    /**
     * Splits the query at '&' and at the ampersand entity, recording where each parameter's '='
     * falls. A parameter without '=' gets the value findChar returns when nothing is found.
     */
    private static void parseQueryParameters(byte[] data, int start, int length,
                                             HttpUrlMap map)
    {
        if (start < 0 || length <= 0) {
            return;
        }

        // skip over leading &
        while (length > 0 && data[start] == AMP) {
            ++start;
            --length;
        }

        int segment_start = start;
        for (int i = 0; i < length; ++i) {
            int index = start + i;
            if (data[index] == AMP && segment_start != index) {
                // it's a segment;
                // find an = within the first segment_length bytes
                int equals_index = ByteArrayUtils.findChar(EQUALS, data, segment_start, index-segment_start);
                map.addQueryParameter(segment_start, index-segment_start,
                                      equals_index);
                // Every '&' or ampersand entity in a row is skipped. "a=1&amp;&b" gives "a=1" and
                // "b".
                segment_start = index;
                // skip over any & and &amp; separators
                while (segment_start < start+length &&
                           (ByteArrayUtils.equalsSubarray(data, segment_start, Math.min(length-i, HtmlConstants.AMPERSAND_ENTITY_BYTES.length), HtmlConstants.AMPERSAND_ENTITY_BYTES) ||
                               data[segment_start] == AMP)) {
                    if (ByteArrayUtils.equalsSubarray(data, segment_start, Math.min(length-i, HtmlConstants.AMPERSAND_ENTITY_BYTES.length), HtmlConstants.AMPERSAND_ENTITY_BYTES)) {
                        segment_start += HtmlConstants.AMPERSAND_ENTITY_BYTES.length;
                    } else {
                        ++segment_start;
                    }
                }
                // The for loop's ++i resumes the scan one past segment_start. That byte is the
                // first of the next parameter, never an '&'.
                i = segment_start-start;
            }
        }
        // The last parameter has no '&' after it, so it is added here.
        if (segment_start < start+length) {
            // there is a remaining segment
            int segment_len = start+length-segment_start;
            int equals_index = ByteArrayUtils.findChar(EQUALS, data, segment_start, segment_len);
            map.addQueryParameter(segment_start, segment_len,
                                  equals_index);
        }
    }

    private static final byte SLASH = '/';
    private static final byte COLON = ':';
    private static final byte QUESTION_MARK = '?';
    private static final byte AMP = '&';
    private static final byte EQUALS = '=';
}
