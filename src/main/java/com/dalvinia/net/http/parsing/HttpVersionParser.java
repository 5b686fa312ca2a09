/*
 * Maps an eight-byte version token to an HttpVersion by the bytes at offsets 5 and 7, so
 * "HTTP/1.0" gives V10, and returns null for anything else.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpVersion;

public class HttpVersionParser
{
    public static HttpVersion parseVersion(byte[] data, int start, int length)
    {
        if (start == -1 || length != 8) {
            return null;
        }
        // FIXME: check all characters
        if (data[start+5] != '1') {
            return null;
        }
        if (data[start+7] == '1') {
            return HttpVersion.V11;
        } else if (data[start+7] == '0') {
            return HttpVersion.V10;
        } else {
            return null;
        }
    }
}
