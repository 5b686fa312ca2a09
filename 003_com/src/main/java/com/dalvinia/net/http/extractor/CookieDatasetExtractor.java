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

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Action which will create a new cookie in the CookieJar if the cookie does not exist, and will
 * set the cookie value to the value referenced by the specified ParamID in the UserState's
 * parameter provider.
 */
public class CookieDatasetExtractor
	extends AbstractCookieExtractor
	implements Serializable
{

	/**
	 * 
	 * @param cookie_name name of cookie to create or modify
	 * @param parameter_id id of the value to use when setting cookie values.
	 */
	public CookieDatasetExtractor(String cookie_name, ParamID parameter_id)
	{
		_name = cookie_name;
		_param_id = parameter_id;
	}
	
	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, DataSourceAssembler assembler)
		throws OutOfDataError
	{
		// The cookie is looked up by name only.
		Cookie cookie = state.getCookieJar().find(_name);
		if (cookie == null)
		{
			// set the cookie's domain to the host name in this request
			cookie = new Cookie(_name, null, getDomainString(request, assembler), "/");
			// add the new cookie to the jar
			state.getCookieJar().add(cookie);
			if (_debug_show_extraction)
			{
				Debug.log.out("CookieDatasetExtractor.extractData() - creating new cookie '" + _name + "'");
			}
		}
		
		byte[] value = state.getParameterProvider().getByteValue(_param_id);
		// The dataset value overwrites whatever value the cookie held, including one set by the
		// server.
		cookie.setValue(value);
		
		// Expiration is reset on every run, for both new and existing cookies.
		cookie.setExpiration(-1);
		
		if (_debug_show_extraction)
		{
			Debug.log.out("CookieDatasetExtractor.extractData() - setting value of cookie '" + _name + "' to '" + new String(value) + "'");
		}
	}
	
	@Override
	public CharSequence getDescription()
	{
		return toString();
	}
	
	@Override
	public Set<DataSource> getDependencies()
	{
		// The dataset parameter is the only dependency this extractor reports.
		return Collections.singleton((DataSource) new DatasetParameterSource(DataSourceInitializer.upgradeTag(this), _param_id));
	}
	
	@Override
	public Actor replaceReferences(DataSourceReplacementContext replContext)
	{
		// there is nothing in the state of this class that references other sources
		return this;
	}

	/** Name of cookie to create or modify. */
	private final String _name;
	/** The value of the parameter is used to set the cookie value. */
	private final ParamID _param_id;

	private static final long serialVersionUID = 7332297488958709799L;
}
