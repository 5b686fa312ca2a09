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
 * Implements cookie modeling strategies by enumerating HTTPTestCase objects
 * and configuring them per the settings specified in the file
 * "cookies.cfg"
 *
 * Each request is inspected as it passes through.  When it finds an instance
 * matching a cookie setting in cookies.cfg, it adds a CookieConstantExtractor
 * or CookieDatasetExtractor to the previous transaction.  In this way, only
 * the specified cookie instances are replaced in subsequent transactions.
 *
 * CookieApplicator also adds a CookieExtractor and a CookieFilter when
 * cookies are enabled.
 */
public class CookieApplicator extends LoadProfileEnumerationAdapter
{
    //---------------------------------CookieApplicator-----------------------
    public CookieApplicator( boolean cookies_on)
    {
        // Every filter and extractor added by this class carries TAG.
        _new_cookie_filter.setTag( TAG);
        _new_secure_cookie_filter.setTag( TAG);
        _new_cookie_extractor.setTag( TAG);
        _meta_cookie_extractor.setTag( TAG);
        _cookies_on = cookies_on;
        CookiePreferences prefs = CookiePreferences.getPrefs();
        // With no settings, _cookie_settings and _cookie_instances stay null, and transaction()
        // skips cookie modeling entirely.
        if (prefs == null || prefs.getNumberCookieSettings() <= 0)
            return; // nothing to do

        // load settings for rapid access during enumeration
        int number_settings = prefs.getNumberCookieSettings();
        // Settings are copied at construction, so later changes to the preferences do not reach
        // this applicator.
        _cookie_settings = new IndividualCookieSettings[number_settings];
        for (int ii = 0; ii < number_settings; ++ii)
        {
            _cookie_settings[ii] = prefs.getCookieSettings(ii);
        }
        _cookie_instances = new HashMap();
    }


    //-------------------------------testCase----------------------------------
    /**
     * Overriden to clear the per-test-case cookie instance counters
     *
     * @param testcase The test to enumerate
     * @param number   The current test case
     */
    public void testCase( HTTPTestCase testcase, int number)
    {
        // Occurrence counts restart for each test case, so the configured instance number counts
        // within one test case.
        if (_cookie_instances != null)
            _cookie_instances.clear();

        // reset last transaction
        _last_transaction = null;
    }


    /** Removes the cookie extractors from the list so that they are not
        duplicated when the configuration is applied again. */
    private static void removeExtractors( ActorList<?> extractors)
    {
        // Removing by index shifts later elements down; walking backwards keeps the indices not
        // yet visited valid.
        for (int ii = extractors.size() - 1; ii >= 0; --ii) // remove backwards
        {
            Actor extractor = extractors.get(ii);
            if (extractor instanceof AbstractCookieExtractor)
                extractors.removeActor(ii); // remove by index *important
        }
    }


    //-------------------------------transaction---------------------------------
    /**
     * Overriden to insert the cookie filter and cookie extractors into the
     * transaction.  Constant and dataset extractors are only added for the
     * occurrances specified in cookies.cfg.  Automatically removes any
     * cookie filters or extractors found in the transactions extractors and
     * post-processors.
     *
     * @param transaction The transaction to apply cookie configuration to
     * @param number      The index of the transaction
     */
    public void transaction(HttpTransaction transaction, int number)
    {
        // When running with datasources, filters are left untouched; extractors are still
        // reapplied below.
        if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources())
        {
            // remove cookie filter (always) -----------------------------------
            HttpFilterList filters = transaction.getFilters();
            // Backwards for the same reason as removeExtractors(): removal shifts later entries.
            for (int jj = filters.size() - 1; jj >= 0; --jj)
            {
                HttpFilter current_filter = filters.getFilter(jj);
                if (current_filter instanceof CookieFilter)
                    filters.removeFilter(current_filter);
            }

            // add cookie filter (if enabled) ---------------------------------
            if (_cookies_on)
            {
                // Secure transactions get the secure variant of the cookie filter.
                if ( transaction.isSecure())
                    filters.addFilter(_new_secure_cookie_filter);
                else
                    filters.addFilter(_new_cookie_filter);
                if (_debug_apply)
                    Debug.log.out("CookieApplicator.transaction() - applying CookieFilter to "
                                  + transaction.getRequest().getDescription());
            }
        }
        // remove cookie extractors --------------------------------------------
        removeExtractors(transaction.getExtractors());
        // Removed from both lists before re-adding, so applying the configuration again does not
        // duplicate them. The same shared instances are added to every transaction.
        removeExtractors(transaction.getPostProcessors());
        //add cookie extractor (if enabled)
        if (_cookies_on)
        {
            transaction.getPostProcessors().addActor(_new_cookie_extractor);
            if (_debug_apply)
                Debug.log.out("CookieApplicator.transaction() - applying CookieExtractor to "
                              + transaction.getRequest().getDescription());
        }
        // add meta-tag cookie extractor only when the text response body
        // contains meta-tag cookies.
        if ( transaction.getResponse() != null
              && transaction.getResponse().getBodyLength() > 0)
        {
            // Case-sensitive prefix match on the Content-Type header value.
            if ( transaction.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE) != null
                  && transaction.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE).startsWith("text/"))
            {
                // meta-tag-controlled cookies -------------------------------------
                // load tagged response-body cookies into a scratch user_state to
                // detect whether any are present.
                UserState user_state = new UserState();
                // Trial extraction into a throwaway state only tests for meta-tag cookies; the
                // extractor is added to the transaction only if some were found.
                _meta_cookie_extractor.extractData(transaction.getRequest(),
                                                   transaction.getResponse(),
                                                   user_state,
                                                   null);
                if (user_state.getCookieJar().size() > 0)
                {
                    transaction.getPostProcessors().addActor(_meta_cookie_extractor);
                }
            }
        }
        // cookies modeling ----------------------------------------------------
        // if cookie settings were defined, apply them as specified
        if ( _cookie_instances != null)
        {
            CookieJar cookies = transaction.getRequest().getCookies();
            if (cookies != null)
            {
                int number_cookies = cookies.size();
                for (int ii = 0; ii < number_cookies; ++ii)
                {
                    Cookie c = cookies.getCookie(ii);
                    // -1 means no setting for this cookie name matched yet. The first match
                    // computes the occurrence number once, so several settings with the same name
                    // share it. Example: the third request in a test case carrying "sid" gives 3,
                    // and a setting with instance 3 fires.
                    int current_instance = -1;
                    String name = null;
                    for (int xx = 0; xx < _cookie_settings.length; ++xx)
                    {
                        IndividualCookieSettings settings = _cookie_settings[xx];
                        if (ByteArrayUtils.equals(c.getName(), settings._name))
                        {
                            if (current_instance == -1)
                            {
                                name = settings._name;
                                current_instance = 1;
                                Integer instance = (Integer)_cookie_instances.get(name);
                                if (instance != null)
                                    current_instance = instance.intValue() + 1;
                            }
                            if (current_instance == settings._instance && _last_transaction != null)
                            {
                                // Both modes attach to the previous transaction so the replacement
                                // value is in place before this request, the one carrying the
                                // cookie, is sent. Any other mode does nothing.
                                if (settings._set_cookie_mode == 1) // set from constant
                                {
                                    CookieConstantExtractor cookie_extractor =
                                        new CookieConstantExtractor(settings._name,
                                                                    settings._set_cookie_constant);
                                    // add this extractor to the last transaction
                                    _last_transaction.getPostProcessors().addActor(cookie_extractor);
                                    if (_debug_apply)
                                        Debug.log.out("CookieApplicator.transaction() - applying CookieConstantExtractor to "
                                                      + transaction.getRequest().getDescription());
                                }
                                else if (settings._set_cookie_mode == 2) // set from dataset
                                {
                                    CookieDatasetExtractor dataset_extractor =
                                        new CookieDatasetExtractor(settings._name,
                                                                   new ParamID(settings._set_cookie_dataset, settings._set_cookie_field));
                                    // add this extractor to the last transaction
                                    _last_transaction.getExtractors().addActor(dataset_extractor);
                                    if (_debug_apply)
                                        Debug.log.out("CookieApplicator.transaction() - applying CookieDatasetExtractor to "
                                                      + transaction.getRequest().getDescription());
                                }
                            }
                        }
                    }
                    // store current instance for this cookie
                    if (name != null)
                        _cookie_instances.put(name, current_instance);
                }
            }
        }
        // Stored for every transaction, matched or not, so extractors always go to the immediately
        // preceding transaction.
        _last_transaction = transaction;  // store
    }


    //--------------------------------Members-------------------------------------
    IndividualCookieSettings[] _cookie_settings = null;
    /**
     * Maps cookie name to the last occurrence number seen in the current test case.
     */
    HashMap _cookie_instances = null;
    private HttpFilter _new_cookie_filter = new CookieFilter();
    private HttpFilter _new_secure_cookie_filter = new SecureCookieFilter();
    private CookieExtractor _new_cookie_extractor = new CookieExtractor();
    private MetaCookieExtractor _meta_cookie_extractor = new MetaCookieExtractor();
    private boolean _cookies_on;
    private HttpTransaction _last_transaction = null;

    /** Tag assigned to the filters and extractors added by this class */
    public static final String TAG = "CookieApplicator";
    public static boolean _debug_apply = DebugProperties.getDebugState("CookieApplicator.apply");
}
