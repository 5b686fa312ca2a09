/*
 * Wraps an HTTP response for scripts, exposing its status line, its text content and its headers,
 * looked up by name and occurrence.
 */
package com.dalvinia.javascript.wrappers;

import com.aldelix.net.Cookie;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;

public class JswResponse {

    private HttpResponse _response;

    public JswResponse(HttpResponse response) {
        _response = response;
    }

    public String getStatusLine() {
        return _response.getStatusLine().toString();
    }

    //1 based index
    public String getHeaderValue(String name, int index) {
        HeaderSet headers = _response.getHeaders();

        for (Header header : headers.getHeaders()) {
            if (header.getName().equals(name))
            {
                // Decrements before comparing, so index counts only the headers whose name matches
                // case-sensitively. With two "Set-Cookie" headers, index 2 returns the second. An
                // index of 0 or below, or one past the count, returns null.
                if (--index == 0) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    public String getContent() {
        return _response.getTextContent();
    }

    public Cookie[] getCookies() {
        return null;
    }

}
