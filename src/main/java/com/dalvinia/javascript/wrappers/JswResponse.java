/*
 * Wraps an HttpResponse for scripts, exposing its status line, text content and header values.
 */
package com.dalvinia.javascript.wrappers;

import com.aldelix.net.Cookie;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;

public class JswResponse
{
    public JswResponse(HttpResponse response)
    {
        _response = response;
    }

    public String getStatusLine()
    {
        return _response.getStatusLine().toString();
    }

    public String getHeaderValue(String name, int index)
    {
        HeaderSet headers = _response.getHeaders();
        for (Header header : headers.getHeaders())
        {
            if (header.getName().equals(name))
            {
                // index is one-based: with the decrement before the test, 1 returns the first
                // header whose name matches exactly, 2 the second; 0 or less, or too few matches,
                // gives null.
                index--;
                if (index == 0)
                {   
                    return header.getValue();
                }
            }
        }
        return null;
    }

    public String getContent()
    {
        return _response.getTextContent();
    }

    public Cookie[] getCookies()
    {
        return null;
    }

    private HttpResponse _response;

}
