package com.dalvinia.net.http;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.extractor.AbstractCookieExtractor;
import com.dalvinia.net.http.extractor.CookieConstantExtractor;
import com.dalvinia.net.http.extractor.CookieDatasetExtractor;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.extractor.MetaCookieExtractor;
import com.dalvinia.net.http.filter.CookieFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.SecureCookieFilter;

import java.util.HashMap;

/**
 * 
 * The CookieApplicator implements a LoadProfileEnumerationAdapter to apply the cookie
 * filters and extractors to the transactions.
 * 
 */
public class CookieApplicator
extends LoadProfileEnumerationAdapter
{
	/**
	 * 
	 * @param cookies_on
	 */
	public CookieApplicator(boolean cookies_on)
	{
		/* -------------------
		 * Tag the filters and
		 * extractors for cookies.
		 */
		_new_cookie_filter.setTag(TAG);
		// The same filter and extractor instances are tagged once here and then added to every
		// transaction this applicator visits.
		_new_secure_cookie_filter.setTag(TAG);
		_new_cookie_extractor.setTag(TAG);
		_meta_cookie_extractor.setTag(TAG);
		_cookies_on = cookies_on;
		
		/* ---------------------------------
		 * Get the array of cookie settings
		 * from the preferences. This
		 * may contain a list of cookies and
		 * how to handle them.
		 */
		CookiePreferences prefs = CookiePreferences.getPrefs();
		// Without preferences, _cookie_instances stays null, which turns off per-cookie counting
		// in transaction().
		if (prefs == null) {
			return;
		}
		
		if (prefs.getNumberCookieSettings() > 0)
		{
			int number_settings = prefs.getNumberCookieSettings();
			_cookie_settings	= new IndividualCookieSettings[number_settings];
			for (int i = 0; i < number_settings; i++)
			{
				_cookie_settings[i] = prefs.getCookieSettings(i);
			}
			// The map is created only when at least one cookie setting exists. Its being non-null
			// is what enables the counting.
			_cookie_instances = new HashMap();
		}
	}
	
	@Override
	public void testCase(HTTPTestCase testcase, int number) {
		if (_cookie_instances != null)
		{
			// Occurrence counts restart with each test case. With no previous transaction, the
			// first one in the case has nothing to attach extractors to.
			_cookie_instances.clear();
		}
		_last_transaction = null;
	}
	
	/**
	 * The list is walked from the end so that removing an index does not shift the entries still
	 * to be visited.
	 */
	private static void removeExtractors(ActorList<?> actors)
	{
	  /*
	   * Loop through all the actors, removing all cookie extractor entries.
	   */
		for (int i = actors.size() - 1; i >= 0; i--)
		{
			Actor a = actors.get(i);
			if (a instanceof AbstractCookieExtractor)
			{
				actors.removeActor(i);
			}
		}
	}
	
	@Override
	public void transaction(HttpTransaction txn, int number)
	{
	  /*
	   * The cookie filters are only replaced when not running with datasources.
	   */
		if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources()) {
			/* ----------------------------
			 * Remove all cookie filters
			 * from the transaction.
			 */
			HttpFilterList filters = txn.getFilters();
			// Removal inside the loop is why the walk runs backwards; walking forwards would skip
			// the entry after each removed filter.
			for (int i = filters.size() - 1; i >= 0; i--)
			{
				HttpFilter filter = filters.getFilter(i);
				if (filter instanceof CookieFilter)
				{
					filters.removeFilter(filter);
				}
			}
			/*
			 * Add a new filter when cookies are on, depending upon whether
			 * the link is plain-text or encrypted.
			 */
			if (_cookies_on)
			{
				// Encrypted links get the secure variant of the cookie filter.
				if (txn.isSecure())
				{
					filters.addFilter(_new_secure_cookie_filter);
				}
				else
				{
					filters.addFilter(_new_cookie_filter);
				}
				if (_debug_apply)
				{
					Debug.log.out("CookieApplicator.transaction() - applying "
					        + "CookieFilter to " + txn.getRequest().getDescription());
				}
			}
		}
		
		/*
		 * Remove any and all cookie extractors from the extractors and
		 * post-processors of the transaction.
		 */
		removeExtractors(txn.getExtractors());
		// Existing cookie extractors are removed before new ones are added, so applying this again
		// does not stack duplicates.
		removeExtractors(txn.getPostProcessors());
		
		/*
		 * Add the cookie extractor when cookies are on.
		 */
		if (_cookies_on)
		{
			txn.getPostProcessors().addActor(_new_cookie_extractor);
			if (_debug_apply)
			{
				Debug.log.out("CookieApplicator.transaction() - applying "
				        + "CookieExtractor to " + txn.getRequest().getDescription());
			}
		}
		
		/*
		 * Add the meta cookie extractor when a text response yields
		 * cookies through it.
		 */
		if (txn.getResponse() != null && txn.getResponse().getBodyLength() > 0
		        && txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE) != null
		        && txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE)
		            .startsWith("text/"))
		{
			// This is a trial run against a throwaway UserState. The meta extractor is attached
			// only if it actually yields at least one cookie from this response.
			UserState user_state = new UserState();
			_meta_cookie_extractor.extractData(txn.getRequest(), txn.getResponse(),
			        user_state, null);
			if (user_state.getCookieJar().size() > 0)
			{
				txn.getPostProcessors().addActor(_meta_cookie_extractor);
			}
		}
		
		/*
		 * Count the occurrences of each configured cookie and apply the
		 * configured extractor to the previous transaction when the
		 * configured occurrence is reached.
		 */
		if (_cookie_instances != null)
		{
			CookieJar cookies = txn.getRequest().getCookies();
			if (cookies != null)
			{
				int num_cookies = cookies.size();
				for (int i = 0; i < num_cookies; i++)
				{
					Cookie cookie = cookies.getCookie(i);
					
					/*
					 * Find out if this is the N'th occurrence of this cookie in
					 * the settings.
					 */
					int cookie_count = -1;
					String cookie_name = null;
					for (int j = 0; j < _cookie_settings.length; j++)
					{
						IndividualCookieSettings settings = _cookie_settings[j];
						if (ByteArrayUtils.equals(cookie.getName(),settings._name))
						{
              // The count is computed once per request cookie even when several settings share the
              // name. This lets settings for different occurrences of the same cookie fire at
              // their own counts. For example, with instance 2 configured for "SID", the first
              // request carrying SID counts 1 and the second counts 2 and fires.
              if (cookie_count == -1)
              {
                /*
                 * We only pull the cookie count when it is not already set.
                 */
                cookie_name = settings._name;
                cookie_count = 1;
                Integer instance_store = (Integer) _cookie_instances.get(cookie_name);
                if (instance_store != null)
                {
                  cookie_count = instance_store.intValue() + 1;
                }
              }
              
							// The extractor goes on the previous transaction, not this one. Mode 1
							// adds a constant extractor to its post-processors, mode 2 adds a
							// dataset extractor to its extractors, and any other mode adds
							// nothing.
							if (cookie_count == settings._instance && _last_transaction != null)
							{
								if (settings._set_cookie_mode == 1)
								{
									CookieConstantExtractor extractor = new CookieConstantExtractor(settings._name, settings._set_cookie_constant);
									_last_transaction.getPostProcessors().addActor(extractor);
									if (_debug_apply)
									{
										Debug.log.out("CookieApplicator.transaction() - applying CookieConstantExtractor to "
												+ txn.getRequest().getDescription());
									}
								}
								else if (settings._set_cookie_mode == 2)
								{
									CookieDatasetExtractor extractor = new CookieDatasetExtractor(settings._name,new ParamID(settings._set_cookie_dataset,settings._set_cookie_field));
									_last_transaction.getExtractors().addActor(extractor);
									if (_debug_apply)
									{
										Debug.log.out("CookieApplicator.transaction() - applying CookieDatasetExtractor to "
												+ txn.getRequest().getDescription());
									}
								}
							}
						}
					}
					
					/*
					 * Save the occurrence count once using the name of the cookie.
					 */
					if (cookie_name != null)
					{
						// One count is stored per cookie in the request, so a name that appears
						// twice in one request advances twice.
						_cookie_instances.put(cookie_name, cookie_count);
					}
				}
			}
		}
		
		/*
		 * Remember this transaction and apply filters and extractors to it
		 */
		_last_transaction = txn;
	}
	
	/**
	 * Contains the cookie settings taken from the cookie preferences.
	 */
	IndividualCookieSettings[] _cookie_settings = null;
	
	/**
	 * _cookie_instances tracks the number of occurrences of each configured
	 * cookie by name.
	 */
	HashMap _cookie_instances = null;
	
	private HttpFilter _new_cookie_filter = new CookieFilter();
	private HttpFilter _new_secure_cookie_filter = new SecureCookieFilter();
	private CookieExtractor _new_cookie_extractor = new CookieExtractor();
	
	/**
	 * Extractor for cookies set in the content of text responses.
	 */
	private MetaCookieExtractor _meta_cookie_extractor = new MetaCookieExtractor();
	
	/**
	 * TRUE when cookies are on.
	 */
	private boolean _cookies_on;
	
	/**
	 * Saves the last transaction instance that this applicator processed.
	 */
	private HttpTransaction		  _last_transaction = null;
	
	
	/** Tag applied to the filters and extractors of this applicator */
	public static final String	TAG				= "CookieApplicator";
	public static boolean		_debug_apply	= DebugProperties.getDebugState("CookieApplicator.apply");
}
