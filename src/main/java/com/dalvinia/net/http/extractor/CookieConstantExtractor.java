/*
 * Writes a fixed value into a named cookie in the cookie jar passed to extractCookies, which only
 * delegates to updateCookie. The value is held as bytes from construction. The cookie is looked up
 * by name first, so repeated calls overwrite the same cookie rather than adding duplicates. No
 * data sources are involved, so replaceReferences always returns this instance.
 */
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
 * Sets a constant value into a cookie in the cookie jar, creating the cookie if it is not present.
 */
@SuppressWarnings ("deprecation")
public class CookieConstantExtractor extends AbstractCookieProcessor implements Serializable
{
  private final String _name;
  private final byte[] _value_bytes;
  
  
  private static final long serialVersionUID = 7332297488958709799L;
  
  
  public CookieConstantExtractor(String name, String value)
  {
    _name = name;
    // Converted once with the platform default charset; a null value throws NullPointerException
    // here.
    _value_bytes = value.getBytes();
  }


  private void updateCookie(HttpRequest request, CookieJar cookies, DataSourceAssembler assembler)
  {
    Cookie target_cookie = cookies.find(_name);      
    if (target_cookie == null)
    {
      // A new cookie starts with a null value, a domain from getDomainString and path "/". It is
      // then filled by the same setValue below as an existing cookie.
      target_cookie = new Cookie(_name, null, getDomainString(request, assembler), "/");
      cookies.add(target_cookie);

      if (_debug_show_extraction)
        Debug.log.out("CookieConstantExtractor.extractData() - creating new cookie '" + _name + "'");
    }

    target_cookie.setValue(_value_bytes);
    // Runs on every call, so an existing cookie's expiration is replaced as well as its value.
    target_cookie.setExpiration(-1);

    if (_debug_show_extraction)
      Debug.log.out("CookieConstantExtractor.extractData() - setting value of cookie '" + _name + "' to '" + new String(_value_bytes) + "'");
  }


  
  @Override
  public void extractCookies(HttpRequest request, HttpResponse response, CookieJar cookies, DataSourceAssembler assembler)
  {
    updateCookie(request, cookies, assembler);
  }


  
  /*
   * @see com.dalvinia.net.http.extractor.Extractor#getPriorityClass()
   */
  @Override
  public int getPriorityClass()
  {
    return 2;
  }


  /* (non-Javadoc)
   * @see com.dalvinia.net.http.extractor.Extractor#getDescription()
   */
  @Override
  public CharSequence getDescription()
  {
    return toString();
  }


  /*
   * No references to replace.
   */
  @Override
  public Actor replaceReferences(DataSourceReplacementContext references)
  {
    return this;
  }
}
