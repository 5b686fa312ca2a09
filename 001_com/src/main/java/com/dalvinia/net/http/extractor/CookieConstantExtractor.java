package com.dalvinia.net.http.extractor;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * This actor extracts (or creates) a cookie with a specified name and value.
 * <p />
 * This actor currently will always (re-)set the value of the specified cookie
 * and sets its expiration to -1.
 */
public class CookieConstantExtractor extends AbstractCookieProcessor implements Serializable {

     /**
     * Name of cookie to create or locate.
     */
    private final String _name;

    /**
     * Value the cookie should be given.
     */
    private final byte[] _value_bytes;

    /**
     * Use a custom serialVersionUID for interoperability.
     */
    private static final long serialVersionUID = 7332297488958709799L;


    /**
     * Create an instance of this actor with the specified cookie name and
     * value.
     *
     * @param   name
     *          name of the cookie to look for or create.
     * @param   value
     *          value of the cookie as a normal string.
     */
    public CookieConstantExtractor(String name, String value) {
        _name = name;
        // Encoded once here with the platform default charset; a null value throws at
        // construction.
        _value_bytes = value.getBytes();
    }

    /**
     * This is where we do all the work.
     * @param   request
     *          HTTP request associated with this extraction; maybe <code>null</code>.
     * @param   cookies
     *          current cookie jar; must not be <code>null</code>.
     */
    private void updateCookie(HttpRequest request, CookieJar cookies, DataSourceAssembler assembler) {
        // An existing cookie is reused; otherwise one is created with no value, the request's
        // domain and path "/", and added before its value is set.
        Cookie cookie = cookies.find(_name);
        if (cookie == null) {
            cookie = new Cookie(_name, null, getDomainString(request, assembler), "/");
            cookies.add(cookie);
            if (_debug_show_extraction) {
               Debug.log.out("CookieConstantExtractor.extractData() - creating new cookie '"+
                   _name+"'");
            }
        }
        // The value is overwritten on every run, even when the cookie already existed.
        cookie.setValue(_value_bytes);
        // The expiration is reset to -1 on every run as well.
        cookie.setExpiration(-1);
        if (_debug_show_extraction) {
           Debug.log.out("CookieConstantExtractor.extractData() - setting value of cookie '"+
               _name+"' to '"+new String(_value_bytes)+"'");
        }
    }

    /**
     * This extractor extracts one cookie.
     *
     * @param   request
     *          request associated with this response
     * @param   response
     *          response containing the extracted data
     * @param   cookies
     *          cookie jar in which the identified cookie should be located
     */
    @Override
    public void extractCookies(HttpRequest request, HttpResponse response, CookieJar cookies, DataSourceAssembler assembler) {
         // The response is not read; only the cookie jar changes.
         updateCookie(request, cookies, assembler);
    }

    @Override
    public int getPriorityClass() {
        return 2;
    }

    @Override
    public CharSequence getDescription() {
        return toString();
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        return this;
    }
}
