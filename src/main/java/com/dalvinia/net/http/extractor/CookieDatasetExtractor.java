/*
 * Fills a named cookie in the user's cookie jar from a dataset parameter each time extractData
 * runs. The cookie is found by name or, if absent, created with a domain from getDomainString and
 * path "/". Its value is then set to the bytes the user's parameter provider returns for the
 * parameter id, and its expiration to -1. getDependencies reports the single dataset parameter
 * source this relies on, tagged through DataSourceInitializer.upgradeTag applied to this
 * extractor.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.Cookie;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Sets the value of a cookie in the user's cookie jar from a dataset parameter, creating the
 * cookie if it is not present.
 */
@SuppressWarnings ("deprecation")
public class CookieDatasetExtractor extends AbstractCookieExtractor implements Serializable
{
  private final String _name;
  private final ParamID _param_id;
  
  
  private static final long serialVersionUID = 7332297488958709799L;
  
  
  public CookieDatasetExtractor(String name, ParamID param_id)
  {
    _name = name;
    _param_id = param_id;
  }


  
  
  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws OutOfDataError
  {
    Cookie target_cookie = user.getCookieJar().find(_name);      
    
    if (target_cookie == null)
    {
      // Creation happens before the parameter is read, so if getByteValue raises OutOfDataError, a
      // newly added cookie stays in the jar with a null value.
      target_cookie = new Cookie(_name, null, getDomainString(request, assembler), "/");
      user.getCookieJar().add(target_cookie);

      if (_debug_show_extraction)
        Debug.log.out("CookieDatasetExtractor.extractData() - creating new cookie '" + _name + "'");
    }

    final byte[] value = user.getParameterProvider().getByteValue(_param_id); // raises OutOfDataError
    target_cookie.setValue(value);
    target_cookie.setExpiration(-1);

    if (_debug_show_extraction)
      Debug.log.out("CookieDatasetExtractor.extractData() - setting value of cookie '" + _name + "' to '" + new String(value) + "'");
  }


  /* (non-Javadoc)
   * @see com.dalvinia.net.http.extractor.Extractor#getDescription()
   */
  @Override
  public CharSequence getDescription()
  {
    return toString();
  }


  
  /**
   * @return A dependency on this extractor being initialized for the dataset parameter we want.
   */
  @Override
  public Set<DataSource<Http>> getDependencies()
  {
    // Returns an immutable one-element set, built fresh on each call.
    return Collections.<DataSource<Http>>singleton(new DatasetParameterSource(DataSourceInitializer.upgradeTag(this), _param_id));
  }


  /*
   * No references to replace.
   */
  @Override
  public Actor replaceReferences(DataSourceReplacementContext<Http> references)
  {
    // The parameter id is not a data source reference, so there is nothing to replace and the same
    // instance is returned.
    return this;
  }
}
