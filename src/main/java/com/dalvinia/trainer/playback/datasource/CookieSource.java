package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;

import java.util.Collection;

/**
 * Internal interface used by VUStateDataSource implementations that retrieve
 * cookie information from the UserState. (The implementations use variants of
 * {@link UserState#getCookieJar()}
 * 
 */
public interface CookieSource extends VUStateDataSource
{
	/**
	 * In order to determine the when a given cookie can be deleted by a web
	 * instruction, it is necessary to know what data sources depend on its
	 * value. This method must be consistent with the getDecodedValue method.
	 *
	 * @return Non null collection of cookies that will used by this data source.
	 */
	public Collection<Cookie> getDependantCookies(CookieJar jar);
}
