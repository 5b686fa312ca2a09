package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Stateful extractor used to locate cookies in a response and update the
 * named cookies in the user cookie jar for use in future requests.  This
 * extractor is invoked as usual when the response is read, but does not
 * impact the user state mechanism.
 */
public class CookieExtractor extends AbstractCookieProcessor implements Serializable {


    /**
     * Use a custom serialVersionUID for interoperability.
     */
    private static final long serialVersionUID = -3238716224153294336L;


    /**
     * This extractor extracts cookies from the HTTP headers in the response
     * and loads them into the associated cookie jar.
     *
     * @param   request
     *          request associated with this response
     * @param   response
     *          response containing the extracted data
     * @param   cookies
     *          cookie jar in which the identified cookie should be located
     */
    @Override
    public void extractCookies(HttpRequest request, HttpResponse response, CookieJar cookies,
                               DataSourceAssembler assembler) {
        HeaderSet headers = response.getHeaders();
        // No Set-Cookie header: return before the domain is computed.
        int setindex = headers.findHeaderByID(HeaderID.SET_COOKIE);
        if (setindex < 0) {
            return;
        }
        // The domain is computed once and used as the default for every Set-Cookie header.
        byte[] domain = getDomain(request, assembler);
        // Header value start and length offsets index into this shared byte array.
        byte[] content = headers.peekBytes();
        // do-while because the first Set-Cookie index is already known; each pass searches on from
        // the current index until none remain.
        do {
            cookies.parseSetCookieHeader(content, headers.getHeaderValueStart(setindex), headers.getHeaderValueLength(setindex), domain);
            setindex = headers.findHeaderByID(HeaderID.SET_COOKIE, setindex);
        } while (setindex >= 0);
    }


    /**
     * Extract cookie values in HTTP response and update the cookie in the
     * user cookie jar.
     *
     * @param   cookies
     *          current user cookie jar; must not be <code>null</code>.
     */
    @Deprecated
    public static void extractCookies(HttpRequest request, HttpResponse response, CookieJar cookies) {
        // Walks every header and uses the request's Host header bytes as the default domain;
        // request must not be null.
        HeaderSet headers = response.getHeaders();
        int num_headers = headers.getNumberHeaders();

        byte[] content = headers.peekBytes();
        for(int i = 0; i < num_headers; i++) {
            if(headers.getHeaderType(i) == HeaderID.SET_COOKIE) {
                cookies.parseSetCookieHeader(content,
                                             headers.getHeaderValueStart(i),
                                             headers.getHeaderValueLength(i),
                                             request.getHeaders().getHostBytes());
            }
        }
    }


    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("CookieExtractor.description", new Object[] { HeaderID.SET_COOKIE });
    }


    @Override
    public String toString() {
        return "CookieExtractor";
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        return this;
    }
}
