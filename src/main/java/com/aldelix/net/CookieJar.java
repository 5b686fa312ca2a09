package com.aldelix.net;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The Cookie jar.
 * A storage place for cookies and methods for accessing them and determining their validity.
 *
 */
public final class CookieJar
implements Serializable
{
    //
    // Initialization.
    //

    /**
     * Empty the cookie jar so that no cookies are present.
     */
    public void init() {

        _cookies.clear();
    }

    //
    // Cookie I/O.
    //

    /**
     * Add a cookie into the jar.
     *
     * @param c The cookie.
     */
    public void add( Cookie c ) {

        _cookies.add( c );
    }

    /**
     * Returns the number of live cookies.
     * This can be less than the number of all cookies because expired cookies are not counted.
     *
     * @return An integer count of cookies in the cookie jar.
     */
    public int size() {

        // Counts only unexpired cookies and checks every entry on each call.
        int size = 0;
        for (int i=0; i<_cookies.size(); i++) {
            Cookie c = _cookies.get(i);
            if (!c.isExpired()) {
                size ++;
            }
        }
        return size;
    }

    /**
     * Returns the number of all cookies, including expired ones.
     * This is a faster method to call than size() since it is doing less checking.
     * @return An integer count of cookies in the cookie jar.
     */
    public int getTotalCookies()
    {
        return _cookies.size();
    }

    /**
     * Return the cookie located at the given index.
     * @param i An integer >= 0 and < getTotalCookies().
     * @return A Cookie.
     */
    public Cookie getCookie( int i ) {
        // Indexes over all cookies, expired ones included, matching getTotalCookies().
        return _cookies.get(i);
    }

    /**
     * String.getBytes() uses the platform default charset.
     */
    public void parseCookieHeader( String header, String domain ) {
        byte[] bts = header.getBytes();
        parseCookieHeader(bts, 0, bts.length, domain);
    }

    public void parseCookieHeader( byte[] header, int start, int length, String domain ) {
        byte[] domain_bts = null;
        if (domain != null) {
            domain_bts = domain.getBytes();
        }
        parseCookieHeader( header, start, length, domain_bts );
    }

    /**
     * Returns end when no space or semicolon is found before it.
     */
    private static int findTerminator(byte[] header, int start, int end) {
        int i = start;
        while (i < end && header[i] != SPACE_BYTE && header[i] != SEMICOLON_BYTE) {
            i ++;
        }
        return i;
    }

    /**
     * Parses data lines like:
     *   Cookie: name=value; name=value; name=value<CR><LF>
     *   Cookie: name=value<CR><LF>
     *   name=value<CR><LF>
     *   name<CR><LF>
     *
     * @param header The header.  Usually the source of this is directly from the outgoing HTTP header.
     * @param start Offset in header at which to start parsing.
     * @param length Number of bytes to parse.
     * @param domain The domain to be used for any cookies.
     */
    public void parseCookieHeader( byte[] header, int start, int length, byte[] domain )
    {
        try
        {
            if (_debug_parse_cookie) {
                Debug.log.out("CookieJar.parseCookieHeader(): " + new String(header, start, length));
            }

            // end is exclusive; the CR/LF trim below moves it back over trailing line-break bytes.
            int end = start + length;

            // trim off CR LF at end
            for (; ((header[end-1] == CR_BYTE) || (header[end-1] == LF_BYTE)) && (end > start); end--) {
            }

            // check for and skip over "Cookie:" text or "cookie:"
            int working_start = start;
            // Only the exact "Cookie:" and "cookie:" spellings are recognised and skipped up to
            // the colon.
            if (ByteArrayUtils.startsWith(header, start, COOKIE1_BYTES) || ByteArrayUtils.startsWith(header, start, COOKIE2_BYTES)) {
                working_start = ByteArrayUtils.findChar(COLON_BYTE, header, start, end-start) + 1;
            }

            while (working_start < end)
            {
                // find = sign
                int start_name_index = working_start;
                // in case of space skip it here
                while (header[start_name_index] == SPACE_BYTE) {
                    start_name_index ++;
                }
                // start after the beginning character
                int equals_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, start_name_index+1, end-(start_name_index+1));

                int name_end = end;
                if (equals_index >= 0) {
                    // The name ends at the first space or semicolon before the '='.
                    name_end = findTerminator(header, start_name_index+1, equals_index);

                    // anything but spaces between the name terminator and the = sign
                    // means the = sign does not belong to this name
                    int pad_idx = name_end;
                    // Example: in "a b=1" the name ends at the space and 'b' is not a space, so
                    // the '=' is ignored and "a" is stored on its own.
                    for (; pad_idx<equals_index; pad_idx++) {
                        if (header[pad_idx] != SPACE_BYTE) {
                            equals_index = -1;
                            break;
                        }
                    }
                }

                if (equals_index < 0) {
                    // only a name; store it with an empty value
                    working_start = name_end + 1;
                    // The value starts at name_end with length 0, so the cookie gets an empty
                    // value rather than null; "name=;" below stores null instead.
                    storeCookie(header, start_name_index, name_end-start_name_index,
                                name_end, 0,
                                -1, -1,
                                -1, -1,
                                -1, -1,
                                domain,
                                false,
                                true );

                    continue;
                }
                else
                {
                    int start_value_index = equals_index + 1;

                    // remove leading whitespace
                    for (; start_value_index<end && header[start_value_index] == SPACE_BYTE; start_value_index++) {
                    }

                    // next value starts right after semicolon
                    int end_value_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header, start_value_index, end-start_value_index);

                    int endoffset = 0;  // 0 or 1 depending on whether there is an ending semicolon or not
                    int value_length = 0;
                    // "name=" at the very end of the header stores a null value and ends the loop.
                    if (start_value_index >= end) {
                        start_value_index = -1;
                        working_start = end;
                    } else if (header[start_value_index] == SEMICOLON_BYTE) {
                        // There is no value, indicated by a -1 index.
                        start_value_index = -1;
                        // "name=;" stores a null value; parsing resumes after the semicolon.
                        working_start = end_value_index + 1;
                    } else {
                        // if there is no semicolon then the value was the last in the header
                        if (end_value_index == -1) {
                            end_value_index = end;
                        }
                        else {
                            // skip the semicolon when moving on
                            endoffset = 1;
                        }

                        // we don't want to include the ending semicolon in the value
                        value_length = end_value_index - start_value_index;
                        while (start_value_index+value_length < end && header[start_value_index+value_length] == SPACE_BYTE) {
                            value_length --;
                        }
                        // endoffset steps past the semicolon so the next name starts after it.
                        working_start = start_value_index + value_length + endoffset;
                    }

                    storeCookie( header, 
                                 start_name_index, name_end-start_name_index, 
                                 start_value_index, value_length, 
                                 -1, -1,
                                 -1, -1,
                                 -1, -1,
                                 domain,
                                 false,
                                 true );
                }
            }           
        }
        catch (Exception e)
        {
            // Cookies stored before the failure stay in the jar; the rest of the header is not
            // parsed.
            if (domain == null) {
                Debug.log.out( "CookieJar.parseCookieHeader() - unable to parse cookie header: '" + new String( header, start, length ) + "'", e );
            }
            else {
                Debug.log.out( "CookieJar.parseCookieHeader() - unable to parse cookie header: '" + new String( header, start, length ) + "', domain=" + new String(domain), e );
            }
        }

    }

    /**
     * String.getBytes() uses the platform default charset; a null domain stays null.
     */
    public void parseSetCookieHeader( String header, String domain ) {
        byte[] bts = header.getBytes();
        byte[] domain_bts = null;
        if (domain != null) {
            domain_bts = domain.getBytes();
        }
        parseSetCookieHeader(bts, 0, bts.length, domain_bts);
    }

    /**
     * Parses data lines like:
     *   Set-Cookie: name=value; path=/; domain=.host.example; expires=date; secure<CR><LF>
     *
     * A comma inside a path or domain attribute is taken as the start of another cookie
     * on the same line.
     *
     * @param header The header data.
     * @param start Offset in header at which to start parsing.
     * @param length Number of bytes to parse.
     * @param domain The domain to be used for cookies that do not set their own domain.
     */
    public void parseSetCookieHeader( byte[] header, int start, int length, byte[] domain )
    {
        try
        {
            if (_debug_parse_cookie) {
                Debug.log.out("CookieJar.parseSetCookieHeader(): " + new String(header, start, length));
            }

            boolean parse_another_cookie;
            int end = start + length;
            int start_index = start;

            // trim off the Return, Line Feed at the end if they exist
            for (; ((header[end-1] == CR_BYTE) || (header[end-1] == LF_BYTE)) && (end > start); end--) {
            }

            do
            {
                parse_another_cookie = false;

                if (start_index > end) {
                    break;
                }

                // check for "Set-Cookie:" text in any of its spellings and skip over it
                int start_name_index = start_index;
                // Only the three listed spellings are recognised; anything else is parsed as
                // starting with the cookie name.
                if (ByteArrayUtils.startsWith(header, start_index, SET_COOKIE1_BYTES) || ByteArrayUtils.startsWith(header, start_index, SET_COOKIE2_BYTES) || ByteArrayUtils.startsWith(header, start_index, SET_COOKIE3_BYTES)) {
                    start_name_index = ByteArrayUtils.findChar(COLON_BYTE, header, start_index, end-start_index) + 1;
                }

                // may include a space after set-cookie: so remove that
                while (header[start_name_index] == SPACE_BYTE) {
                    start_name_index++;
                }

                // find = sign.  start after the beginning character
                int equals_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, start_name_index+1, end-(start_name_index+1));
                // find ; terminator.  start after the beginning character
                int semicolon_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header, start_name_index+1, end-(start_name_index+1));
                // the name ends at the first of the two that was found
                int name_length = Math.min(equals_index, semicolon_index);
                // findChar returns -1 when nothing is found, so a negative minimum means one of
                // the two is missing and the other is used. Example: '=' at 16 and no ';' gives
                // min -1, so 16 is used. If both are missing the result stays -1.
                if (name_length < 0) {
                    name_length = equals_index;
                }
                if (name_length < 0) {
                    name_length = semicolon_index;
                }
                // Turns the absolute index into a length. Example: name starting at 12 with '=' at
                // 16 gives a length of 4.
                name_length -= start_name_index;
                // trim trailing spaces off the name
                while (header[start_name_index+name_length-1] == SPACE_BYTE) {
                    name_length --;
                }

                // skip spaces after the = sign
                int start_value_index = equals_index + 1;
                while (header[start_value_index] == SPACE_BYTE) {
                    start_value_index ++;
                }

                int value_length = 0;
                int working_index;
                // A semicolon before the '=' means the name has no value; the value index becomes
                // -1 so the stored value is null.
                if (semicolon_index >= 0 && semicolon_index < equals_index) {
                    // the name is terminated by a semicolon, so there is no value
                    working_index = semicolon_index;
                    start_value_index = -1;
                } else {
                    // only find the semicolon AFTER the equals sign
                    int end_value_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header, start_value_index, end-start_value_index);
                    if (end_value_index == -1) {
                        // the value was the last in the header, no attributes follow
                        value_length = end - start_value_index;
                        // -1 marks that no attributes follow the value.
                        working_index = -1;
                    } else {
                        value_length = end_value_index - start_value_index;
                        working_index = end_value_index;
                    }
                    while (start_value_index+value_length < header.length && header[start_value_index+value_length] == SPACE_BYTE) {
                        value_length --;
                    }
                }

                // now search the tail for path, domain, expires and secure
                int start_path_index = -1;
                int path_length = -1;
                int start_domain_index = -1;
                int domain_length = -1;
                int start_expires_index = -1;
                int expires_length = -1;
                boolean secure = false;

                // Post-increment: the test sees -1 when the value ran to the end of the header, so
                // no attributes are scanned; otherwise the scan starts one byte past the semicolon
                // that ended the value.
                if ((working_index++) >= 0) {
                    int value_end_index;
                    for (; working_index < end; working_index = value_end_index + 1) {
                        while (header[working_index] == SPACE_BYTE) {
                            working_index++;
                        }

                        value_end_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header, working_index, end-working_index);
                        if (value_end_index < 0) {
                            value_end_index = end;
                        }
                        // A missing comma is mapped to end so the comparisons against
                        // value_end_index below need no -1 case.
                        int comma_index = ByteArrayUtils.findChar(COMMA_BYTE, header, working_index, end-working_index);
                        if (comma_index < 0) {
                            comma_index = end;
                        }

                        // check for path
                        if (start_path_index == -1 &&
                            (ByteArrayUtils.startsWith(header, working_index, PATH_BYTES1) ||
                             ByteArrayUtils.startsWith(header, working_index, PATH_BYTES2) ||
                             ByteArrayUtils.startsWith(header, working_index, PATH_BYTES3)) &&
                            ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, value_end_index-working_index) >= 0) {
                            start_path_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, end-working_index) + 1;
                            // a comma ends this cookie and starts another one
                            if (comma_index < value_end_index) {
                                path_length = comma_index - start_path_index;
                                start_index = comma_index + 1;
                                parse_another_cookie = true;
                                break;
                            }
                            path_length = value_end_index - start_path_index;
                        }

                        // check for domain, skipping leading spaces and dots
                        if (start_domain_index == -1 &&
                            (ByteArrayUtils.startsWith(header, working_index, DOMAIN_BYTES1) ||
                             ByteArrayUtils.startsWith(header, working_index, DOMAIN_BYTES2) ||
                             ByteArrayUtils.startsWith(header, working_index, DOMAIN_BYTES3))) {
                            start_domain_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, end-working_index) + 1;
                            // Leading spaces and dots are dropped, so ".example.com" is stored and
                            // compared as "example.com"; the dot rule in domainMatches still keeps
                            // other hosts out.
                            while (start_domain_index < Math.min(comma_index, value_end_index) &&
                                   (header[start_domain_index] == SPACE_BYTE || header[start_domain_index] == '.'))
                            {
                                start_domain_index ++;
                            }
                            // a comma ends this cookie and starts another one
                            if (comma_index < value_end_index) {
                                domain_length = comma_index - start_domain_index;
                                start_index = comma_index + 1;
                                parse_another_cookie = true;
                                break;
                            }
                            domain_length = value_end_index - start_domain_index;
                        }

                        // check for expires
                        if (start_expires_index == -1 &&
                            (ByteArrayUtils.startsWith(header, working_index, EXPIRES_BYTES1) ||
                             ByteArrayUtils.startsWith(header, working_index, EXPIRES_BYTES2) ||
                             ByteArrayUtils.startsWith(header, working_index, EXPIRES_BYTES3))) {
                            // Expires is not split on commas, since HTTP dates carry a comma after
                            // the weekday.
                            start_expires_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, end-working_index) + 1;
                            expires_length = value_end_index - start_expires_index;
                        }

                        // check for secure
                        if (! secure &&
                            (ByteArrayUtils.startsWith(header, working_index, SECURE_BYTES1) ||
                             ByteArrayUtils.startsWith(header, working_index, SECURE_BYTES2) ||
                             ByteArrayUtils.startsWith(header, working_index, SECURE_BYTES3))) {
                            secure = true;
                        }
                    }
                }

                storeCookie( header, 
                             start_name_index, name_length, 
                             start_value_index, value_length, 
                             start_path_index, path_length,
                             start_domain_index, domain_length,
                             start_expires_index, expires_length,
                             domain,
                             secure,
                             false );
            }
            while (parse_another_cookie);
        }
        catch (Exception e)
        {
            // As above, any cookies already stored from this line are kept.
            if (domain == null) {
                Debug.log.out( "CookieJar.parseSetCookieHeader() - unable to parse set-cookie header: '" + new String( header, start, length ), e );
            }
            else {
                Debug.log.out( "CookieJar.parseSetCookieHeader() - unable to parse set-cookie header: '" + new String( header, start, length ) + "', domain=" + new String(domain), e );
            }
        }

    }

    /**
     * Returns the cookie to be updated, or null if it cannot be found.
     *
     * A cookie is found iff the name, presence of a value, path, and domain all match.
     */
    private Cookie findCookieToUpdate( byte[] source, int name_start, int name_length,
                                       int path_start, int path_length,
                                       byte[] domain,
                                       int domain_start, int domain_length,
                                       boolean hasvalue )
    {
        Cookie cookie = null;
        for (int i=0; i<_cookies.size(); i++)
        {
            cookie = _cookies.get( i );

            // match name
            if (! ByteArrayUtils.equalsSubarray( source, name_start, name_length, cookie._name ) ||
                ((cookie._value != null) ^ hasvalue)) {
                continue;
            }
            // match path if path is supplied, else match default path
            else if (path_start != -1 && path_length != 0)
            {
                if (! ByteArrayUtils.equalsSubarray( source, path_start, path_length, cookie._path )) {
                    continue;
                }
            }
            else if (! ByteArrayUtils.equals( cookie._path, SLASH_BYTES )) {
                continue;
            }
            // match domain if domain is supplied, else match the given default domain
            byte[] cookdomain = cookie._domain;
            // With no domain attribute, only cookies whose domain equals the request domain match,
            // the same default storeCookie assigns.
            if (domain_start >= 0 && domain_length > 0) {
                if (! ByteArrayUtils.equalsSubarray( source, domain_start, domain_length, cookdomain )) {
                    continue;
                }
            }
            else if (! ByteArrayUtils.equals( cookdomain, domain ))
            {
                continue;
            }

            return cookie;
        }
        return null;
    }

    private void storeCookie( byte[] source, 
                              int name_start, int name_length,
                              int value_start, int value_length,
                              int path_start, int path_length,
                              int domain_start, int domain_length,
                              int expires_start, int expires_length,
                              byte[] domain,
                              boolean secure,
                              boolean ignore_duplicates )
    throws Exception
    {
        // A cookie whose own domain attribute does not suffix-match the request host is dropped
        // before the jar is touched. Cookies without a domain attribute skip this check and take
        // the host as their domain.
        if (domain != null && domain_start >= 0 && domain_length > 0 &&
            ! domainMatches( domain, source, domain_start, domain_length )) {
            if (_debug_parse_cookie) {
                Debug.log.out("CookieJar ignored cookie with domain (" + new String(source, domain_start, domain_length) + ") not matching host (" + new String(domain) + ")");
            }
            return;
        }

        Cookie cookie = null;
        // Cookie headers pass true and always append a new entry; Set-Cookie headers pass false
        // and overwrite an existing cookie with the same name, value presence, path and domain.
        if (! ignore_duplicates) {
            cookie = findCookieToUpdate( source, 
                                         name_start, name_length, 
                                         path_start, path_length, 
                                         domain, 
                                         domain_start, domain_length, 
                                         (value_start >= 0) );
        }

        boolean new_cookie = false;
        if (cookie == null) {
            cookie = new Cookie();
            new_cookie = true;
            cookie._name = ByteArrayUtils.getSubArray( source, name_start, name_length );
            // An empty or missing path falls back to "/".
            if (path_start != -1 && path_length != 0) {
                cookie._path = ByteArrayUtils.getSubArray( source, path_start, path_length );
            }
            else {
                cookie._path = SLASH_BYTES;
            }
            // Without a domain attribute the cookie keeps the request domain array passed in,
            // which may be null.
            if (domain_start >= 0 && domain_length > 0) {
                cookie._domain = ByteArrayUtils.copy( source, domain_start, domain_length );
            }
            else {
                cookie._domain = domain;
            }
            _cookies.add( cookie );
        }

        // A bad date is held until the value is stored, so the cookie is complete in the jar
        // before the exception leaves; the parse methods then log it and stop parsing the rest of
        // that header.
        ParseException failure = null;
        if (expires_start == -1) {
            // no expiration date
            cookie._expiration = -1;
        }
        else {
            try {
                // set the expiration
                cookie._expiration = HttpParsers.parseDate(new String(source, expires_start, expires_length)).getTime();
            } catch (ParseException pe) {
                failure = pe;
            }
        }

        cookie.setSecure( secure );

        // -1 means no value, so the stored value is null; this feeds the value-presence match in
        // findCookieToUpdate.
        if (value_start == -1)
        {
            cookie._value = null;
        }
        else
        {
            cookie._value = ByteArrayUtils.getSubArray( source, value_start, value_length );
        }

        if (failure != null) {
            String msg;
            // A valueless cookie with a bad date gets -1, the same value clear() uses.
            if (cookie._value == null) {
                cookie._expiration = -1;
                msg = "Could not parse expiration date, assuming expired";
            } else {
                // 3600000 ms is one hour from now.
                cookie._expiration = System.currentTimeMillis() + 3600000;
                msg = "Could not parse expiration date, will expire in 1 hour";
            }
            throw new CookieParseException(msg, failure);
        }

        if (_debug_parse_cookie) {
            if (new_cookie) {
                Debug.log.out("CookieJar created cookie: " + cookie);
            }
            else {
                Debug.log.out("CookieJar modified cookie: " + cookie);
            }
        }

    }

    /**
     * Determines if the given cookie is allowed to be sent with a request.
     * A cookie path matches if the request path starts with the cookie path.
     * A cookie domain matches if the request hostname ends with it.
     * Expired cookies are never valid, and secure cookies are only valid for secure requests.
     * @param cookie The cookie to compare.
     * @param hostname The hostname of the server.
     * @param path The path of the request.
     * @param is_secure_txn True if the request is secure.
     * @return True if the cookie was valid and false otherwise.
     */
    public boolean validCookie( Cookie cookie, String hostname, String path, boolean is_secure_txn ) {

        // Checks run in order path, domain, expiry, secure; the first failure returns false.
        if (! ByteArrayUtils.startsWith( path, cookie._path )) {
            if (_debug_validate_cookie) {
                Debug.log.out("CookieJar.validCookie() - request path (" + path + ") does not start with cookie path (" + new String(cookie._path) + ")");
            }
            return false;
        }

        if (! isValidDomain( cookie, hostname )) {
            if (_debug_validate_cookie) {
                Debug.log.out("CookieJar.validCookie() - request hostname (" + hostname + ") does not end with cookie domain (" + new String(cookie._domain) + ")");
            }
            return false;
        }

        if (cookie.isExpired()) {
            if (_debug_validate_cookie) {
                Debug.log.out("CookieJar.validCookie() - cookie is expired: " + DateUtil.toDateTimeString(new Date(cookie.getExpiration())));
            }
            return false;
        }

        // A non-secure request gets only non-secure cookies; a secure request gets both.
        if (! is_secure_txn) {
            return (! cookie.isSecure());
        }

        return true;
    }

    private static boolean domainMatches( byte[] host, byte[] source, int domain_start, int domain_length ) {

        int subdomstart = host.length - domain_length;
        if (subdomstart < 0) {
            return false;
        } else if (subdomstart > 0 && host[subdomstart-1] != '.') {
            return false;
        }
        return ByteArrayUtils.regionMatchesIgnoreCase( source, domain_start, host, subdomstart, domain_length );
    }

    public boolean isValidDomain( Cookie cookie, String hostname ) {

        return isValidDomain( cookie, hostname.getBytes() );
    }

    public boolean isValidDomain( Cookie cookie, byte[] hostname ) {

        byte[] cookdomain = cookie._domain;
        // A cookie with no domain is never sent.
        if (cookdomain == null) {
            return false;
        }
        if (cookdomain.length > hostname.length) {
            return false;
        }

        int subdomstart = hostname.length - cookdomain.length;
        if (subdomstart < 0) {
            return false;
        } else if (subdomstart > 0 && hostname[subdomstart-1] != '.') {
            return false;
        }

        return ByteArrayUtils.regionMatchesIgnoreCase( cookdomain, 0, hostname, subdomstart, cookdomain.length );
    }

    public boolean writeCookieHeader( ByteArrayBuffer buffer, 
                                      byte[] prefix_data, int prefix_start, int prefix_length,
                                      String hostname, String path, boolean is_secure ) {

        boolean cookie_written = false;
        boolean first_cookie = true;
        for (int i=0; i<_cookies.size(); i++) {
            Cookie cookie = _cookies.get(i);
            
            // The prefix is written once, before the first valid cookie; later cookies are
            // separated by "; ". If none is valid the buffer is untouched and false is returned.
            if (validCookie( cookie, hostname, path, is_secure )) {
                if (first_cookie) {
                    buffer.addBytes( prefix_data, prefix_start, prefix_length );
                    first_cookie = false;
                }
                else {
                    buffer.addByte( SEMICOLON_BYTE );
                    buffer.addByte( SPACE_BYTE );
                }
                cookie.write( buffer );
                cookie_written = true;
            }
        }
        
        return cookie_written;
    }

    /**
     * Clear the given cookie.
     * To clear a cookie, make the value null and the expiration point be set to -1 (completely expired).
     * @param cookie The cookie to set to clear.
     */
    public void clear( Cookie cookie ) {

        // The cookie stays in the list, so getTotalCookies() still counts it.
        cookie._expiration = -1;
        cookie._value = null;
    }

    /**
     * Finds a cookie in the jar equal to the given one and returns a reference to it.
     * @return A reference to the cookie or null if not found.
     */
    public Cookie find( Cookie search ) {

        for (int i=0; i<_cookies.size(); i++) {
            Cookie cookie = _cookies.get(i);
            // Returns the first cookie that Cookie.equals the search cookie.
            if (cookie.equals(search)) {
                return cookie;
            }
        }
        return null;
    }

    public Cookie find(String name) {

        for (int i=0; i<_cookies.size(); i++) {
            Cookie cookie = _cookies.get(i);
            // Matches by name only; the first cookie with that name wins whatever its path or
            // domain.
            if (ByteArrayUtils.equals(cookie._name, name)) {
                return cookie;
            }
        }
        return null;
    }

    //
    // Debugging and miscellaneous.
    //

    public Cookie findCookieByName( byte[] name ) {

        for (int i=0; i<_cookies.size(); i++) {
            Cookie cookie = _cookies.get(i);
            if (ByteArrayUtils.equals(cookie._name, name)) {
                return cookie;
            }
        }
        return null;
    }

    public byte[] peekValue( byte[] name ) {

        for (int i=0; i<_cookies.size(); i++) {
            Cookie cookie = _cookies.get(i);
            if (ByteArrayUtils.equals(cookie._name, name)) {
                // Null here means either no such cookie or a cookie with no value.
                return cookie._value;
            }
        }
        return null;
    }

    @Override
    public boolean equals( Object o ) {

        if (! (o instanceof CookieJar)) {
            return false;
        }
        
        CookieJar jar = (CookieJar) o;
        // Live counts are compared, then every stored cookie, expired ones included, must have an
        // equal in the other jar.
        if (size() != jar.size()) {
            return false;
        }
        
        for (int i=0; i<_cookies.size(); i++) {
            Cookie c = _cookies.get(i);
            if (jar.find(c) == null) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
        return super.hashCode();
    }

    /**
     * Returns a string representation of the cookie jar.
     */
    @Override
    public String toString() {

        int size = _cookies.size();
        StringBuilder buffer = new StringBuilder();
        buffer.append( size );
        buffer.append( " cookies:\n" );
        for (int i=0; i<size; i++) {
            buffer.append("  ");
            buffer.append(_cookies.get(i));
            buffer.append('\n');
        }

        return buffer.toString();
    }

    /**
     * Clones the cookie jar and returns the clone.
     */
    public CookieJar deepClone() {

        CookieJar clone = new CookieJar();
        for (int i=0; i<_cookies.size(); i++) {
            Cookie c = _cookies.get(i);
            // Every cookie, expired ones included, is cloned and added in the same order.
            clone.add(c.clone());
        }

        return clone;
    }

    //
    // Members.
    //

    private final ArrayList<Cookie> _cookies = new ArrayList<Cookie>( 5 );

    //
    // Constants.
    //

    public static final String SET_COOKIE1 = "Set-Cookie:";
    public static final String SET_COOKIE2 = "Set-cookie:";
    public static final String SET_COOKIE3 = "set-cookie:";
    public static final byte[] SET_COOKIE1_BYTES = SET_COOKIE1.getBytes();
    public static final byte[] SET_COOKIE2_BYTES = SET_COOKIE2.getBytes();
    public static final byte[] SET_COOKIE3_BYTES = SET_COOKIE3.getBytes();
    public static final String COOKIE1 = "Cookie:";
    public static final String COOKIE2 = "cookie:";
    public static final byte[] COOKIE1_BYTES = COOKIE1.getBytes();
    public static final byte[] COOKIE2_BYTES = COOKIE2.getBytes();
    public static final byte CR_BYTE = 0x0D;
    public static final byte LF_BYTE = 0x0A;
    public static final byte SLASH_BYTE = 0x2F;
    public static final byte SPACE_BYTE = 0x20;
    public static final byte COLON_BYTE = 0x3A;
    public static final byte EQUALS_BYTE = 0x3D;
    public static final byte SEMICOLON_BYTE = 0x3B;
    public static final byte COMMA_BYTE = 0x2C;
    public static final String SLASH = "/";
    public static final byte[] SLASH_BYTES = SLASH.getBytes();
    public static final byte[] PATH_BYTES1 = "path".getBytes();
    public static final byte[] PATH_BYTES2 = "Path".getBytes();
    public static final byte[] PATH_BYTES3 = "PATH".getBytes();
    public static final byte[] DOMAIN_BYTES1 = "domain".getBytes();
    public static final byte[] DOMAIN_BYTES2 = "Domain".getBytes();
    public static final byte[] DOMAIN_BYTES3 = "DOMAIN".getBytes();
    public static final byte[] EXPIRES_BYTES1 = "expires".getBytes();
    public static final byte[] EXPIRES_BYTES2 = "Expires".getBytes();
    public static final byte[] EXPIRES_BYTES3 = "EXPIRES".getBytes();
    private static final byte[] SECURE_BYTES1 = "secure".getBytes();
    private static final byte[] SECURE_BYTES2 = "Secure".getBytes();
    private static final byte[] SECURE_BYTES3 = "SECURE".getBytes();

    public static final byte[] CRLF_BYTES = { CR_BYTE, LF_BYTE };

    /**
     * Not final, so these can be switched at run time; they start from the debug properties read
     * at class load.
     */
    public static boolean _debug_parse_cookie = DebugProperties.getDebugState("CookieJar.parse_cookie");
    public static boolean _debug_validate_cookie = DebugProperties.getDebugState("CookieJar.validate_cookie");

    /**
     * Keep unchanged so serialized jars stay readable.
     */
    static final long serialVersionUID = 2706586396603732904L;
}
