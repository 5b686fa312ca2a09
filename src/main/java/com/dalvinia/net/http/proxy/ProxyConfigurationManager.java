/*
 * Keeps one persisted list of named proxy settings, one of which is the default, and decides which
 * settings the network layer should use. getInstance restores the manager from the preference
 * file, or builds a fresh one from the default browser's settings plus the built-in no-proxy entry
 * and saves it. When remote detection is on, getNetworkProxySettings prefers settings for a
 * proxy-global remote connection, walking the active-network list from its end; otherwise it uses
 * the default. Changes to the delivered or default settings go through the dispatcher, whose
 * listeners can reject them. The config list, default and detection flag are serialized; the
 * dispatcher and last-delivered cache are transient and rebuilt in readResolve.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.PropertiesStore;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Maintains configuration information for various network 
 * connectivity containers.
 */
public final class ProxyConfigurationManager implements Serializable
{
    /**
     * Private, so instances come only from getInstance or from deserialization through
     * readResolve.
     */
    private ProxyConfigurationManager()
    {
    }

    /** Imports configurations stored in the legacy property format.
     */
    @SuppressWarnings("deprecation")
	public void upgradeConfigurations( final PropertiesStore store )
    {
        // read stored list
        final String id_list = store.getStringProperty(CONFIG_ID_LIST,"");
        // With no stored list there is nothing to import, and the legacy keys and file are left in
        // place.
        if( id_list == null || id_list.length() == 0 )
        {
            // No stored data
            return;
        }
        
        // read stored configs
        for( final String id : id_list.split(",") )
        {
            // Each comma-separated id selects one legacy entry in the store, so "a,b" builds two
            // settings objects.
            final BrowserProxySettings bps = new BrowserProxySettings( store, id );
            final String name = bps.getName();

            // verify uniqueness of name
            if( name.length() > 0 )
            {
                // On a name clash the config already in the list wins, whether it was imported
                // earlier in this loop or was present before. Configs with an empty name never
                // reach this check and are dropped.
                if( getConfigByName(name) != null )
                {
                    // naming conflict with earlier config
                    continue;
                }
                // Adds directly instead of through addConfiguration, so importing into an empty
                // list does not make the first entry the default. The default comes from the
                // stored value below or stays as it was.
                _configs.add( bps );
            }
        }

        // read stored dflt
        final String def = store.getStringProperty(DEFAULT_CONFIG_ID,"");
        if( def != null && def.length() > 0 )
        {
            // The stored default value is matched against config names.
            final BrowserProxySettings def_config = getConfigByName(def);
            if( def_config != null )
            {
                // On Windows this passes the managed-list check, because the lookup just found the
                // config in the list.
                setDefaultConfiguration( def_config );
            }
        }
        
        // remove stored info (it should be read only)
        if( ! BrowserProxySettings.preserve_upgrade_settings )
        {
            // Removing the legacy keys and file makes the import one-shot. When
            // preserve_upgrade_settings is set they remain, and a later call imports again,
            // skipping names already present.
            store.removeProperty(CONFIG_ID_LIST);
            store.removeProperty(DEFAULT_CONFIG_ID);
            new PreferenceFile(DEF_PROXY_CONFIG_FILE).deleteDestination();
        }
    }
    
    /**
     * With null, the first config becomes the default. With an empty list, getNoProxyConfiguration
     * adds the no-proxy entry through addConfiguration, which recursively makes it the default,
     * and true is returned whatever the listeners said.
     */
    public boolean setDefaultConfiguration( BrowserProxySettings settings )
    {
    	if( settings == null )
    	{
    		if( _configs.isEmpty() == false )
    		{
    			settings = _configs.get(0);
    		}
    		else
    		{
    			if( getNoProxyConfiguration() != null )
    			{
    				return true;
    			}
    			return false;
    		}
    	}
    	else
    	{
            // On Windows a non-null setting must already be in the list, or IllegalStateException
            // is thrown. Other systems accept any object.
            if( SystemFactory.getInstance().getSystem().isWindows() )
            {
                checkIsManaged( settings );
            }
            else if( SystemFactory.getInstance().getSystem().isOSX() )
            {
            	// OSX settings are not checked for being managed
            }
        }
        
        // This is an identity comparison, so an equal but distinct object counts as a change and
        // fires an event.
        if( _default_setting == settings )
        {
            // unchanged
            return true;
        }
        // The default is stored before the listeners run, so it stays changed even when a listener
        // rejects it and false is returned.
        _default_setting = settings;
        return fireDefaultSettingChangeEvent( settings );
    }
    
    /**
     * Returns false only when a listener throws InvalidProxyConfigurationException; any other
     * exception propagates to the caller.
     */
    private boolean fireDefaultSettingChangeEvent( final BrowserProxySettings settings )
    {
        boolean success = false;
        try 
    	{
            _listener.proxyConfigurationChanged(settings);
            success = true;
        } catch (final InvalidProxyConfigurationException ipce) 
    	{
            Debug.log.out( "ProxyConfigurationManager.setDefaultConfiguration, rejected settings "
                        + settings, ipce );
        }
    	return success;
    }
    
    /** Return current network active configurations.
     *  If auto-detection is disabled or no proxy-global remote connection applies,
     *  the default configuration is used.
     *  @return current network active configurations.
     */
    public BrowserProxySettings getNetworkProxySettings()
    {        
        // Detection is on for a new manager, because the flag starts false.
        if( _ignore_remote_connections == false )
        {
            final RemoteNetworkConfigurationLookup network_lookup = SystemFactory.getInstance().getSystem().getNetworkConfigLookup();
            if( network_lookup != null )
            {
                try
                {
                    final List<RemoteNetworkDescription> descriptions = network_lookup.getActiveNetworks();
                    // Starts after the last element, so for networks [A, B, C] C is tried first,
                    // then B, then A.
                    final ListIterator<RemoteNetworkDescription> li = descriptions.listIterator( descriptions.size() );
                    while( li.hasPrevious() )
                    {
                        final RemoteNetworkDescription rnd = li.previous();
                        
                        if( ! rnd.isProxyGlobal() )
                        {
                            // only interested in proxy-global connections
                            continue;
                        }

                        // The user-facing name acts as the key. A connection seen before reuses
                        // its stored settings object instead of querying the lookup again.
                        final String name = getConfigName( rnd );
                        BrowserProxySettings bps = getConfigByName( name );
                        if( bps == null )
                        {
                            // Need to load and create settings for this connection
                            if( Recorder.getInstance().getRecording() )
                            {
                                // don't do any IO when recording, use existing config for now
                                Debug.log.out( "ProxyConfigurationManager.getNetworkProxySettings() - requested to load proxy settings for an active remote connection while recording in progress. Will return alternate stored settings instead" );
                                continue;
                            }
                            try
                            {
                                // New settings are fetched by connection id, named, and added to
                                // the persisted list, so the next call finds them by name. If the
                                // list was empty they also become the default.
                                bps = network_lookup.getProxySettings( rnd.getID() );
                                if( bps == null )
                                {
                                    // no settings available for this connection
                                    continue;
                                }
                                bps.setName( name );
                                addConfiguration( bps );
                            }
                            catch( final IOException lookupfail )
                            {
                                // given full list, should be able to query for settings, can't detect connection
                                Debug.log.out( "ProxyConfigurationManager.getNetworkProxySettings() - error querying settings for remote connection: "
                                            + name, lookupfail );
                                continue;
                            }
                        }

                        // check for need to update
                        if( changeToSettings( bps ) )
                        {
                            // The first connection whose settings are accepted wins; remaining
                            // networks are not examined.
                            return bps;
                        }
                        // else: settings rejected, continue until acceptable settings found
                    }
                }
                catch( final IOException ex )
                {
                    Debug.log.out( "ProxyConfigurationManager.getNetworkProxySettings() - error querying remote network configuration list", ex );
                }
            }
        }
        
        // Falls back to the default, or to the no-proxy entry. If the listeners reject it,
        // changeToSettings has restored the previous value, and that previous value is returned
        // instead.
        BrowserProxySettings bps = getDefaultProxyConfiguration();
        if( ! changeToSettings( bps ) )
        {
            bps = _last_delivered_settings.get();
        }
        return bps;
    }
    
    /** Return user friendly name for connection.
     */
    @SuppressWarnings("nls")
	private static String getConfigName( final RemoteNetworkDescription network )
    {
    	// VPN and other connections use different text keys, both formatted with the network name
    	// and the device name.
    	if( network.isVpn() )
    	{
    		return TextFactory.getText("ProxyConfigurationManager.connection.vpn",new Object[]{network.getName(),network.getDeviceName()}); 
    	} 
    	else
    	{
    		return TextFactory.getText("ProxyConfigurationManager.connection.other",new Object[]{network.getName(),network.getDeviceName()});
    	}
    }
    
    /** Update to the given settings, if they are different from the last supplied.
     *  @return true if the given settings are acceptable. 
     */
    private boolean changeToSettings( final BrowserProxySettings bps )
    {
        // Swaps atomically. The first delivery (old value null) or the same object again returns
        // true without firing, so the very first settings delivered are never sent to listeners
        // from here.
        final BrowserProxySettings oldsettings = _last_delivered_settings.getAndSet(bps);
        if( oldsettings == null || oldsettings == bps )
        {
            return true;
        }

        // On rejection, compareAndSet puts the old value back only if no other thread has stored a
        // newer value in the meantime.
        final boolean result = fireDefaultSettingChangeEvent( bps );
        if( result )
        {
            Debug.log.out( "ProxyConfigurationManager.changeToSettings() - updated network proxy configuration: "
                            + bps.getName() + bps.toString() );
        }
        else
        {
            // reject the change until it happens externally
            _last_delivered_settings.compareAndSet( bps, oldsettings );
        }
        return result;
    }

    public BrowserProxySettings getDefaultProxyConfiguration()
    {
    	// With no default yet, returns the no-proxy entry, creating it if absent. On an empty list
    	// that also makes it the default.
    	if( _default_setting == null )
    	{
    		return getNoProxyConfiguration();
    	}
        return _default_setting;
    }

    /** The default configuration; same as {@link #getDefaultProxyConfiguration()}. */
    public BrowserProxySettings getDefaultConfiguration()
    {
        return getDefaultProxyConfiguration();
    }
    
    private void populateDefaultData() throws Exception
    {
    	// Browser settings are added first, so on a fresh Windows manager the browser entry
    	// becomes the default. On other systems nothing is added here, so the no-proxy entry
    	// becomes the default.
    	initDefaultBrowserProxySettings();
    	// Finally, initialize "None" Proxy Settings as well.
    	getNoProxyConfiguration();
    	return;
    }
    
    /** Initialize default BrowserProxySettings from manager.
     *  IE may have multiple connections, others only have 1.
     */
    public void initDefaultBrowserProxySettings() throws Exception
    {
        BrowserConfigurationManager bcm = BrowserConfigurationManager.getInstance();
        Browser browser = bcm.getDefaultBrowser();
        if( browser == null )
        {
            Debug.log.out( "PCM.initDefaultBrowserProxySettings() - ERROR: No default browser configured" );
            return;
        }
        
        // The entry name is built from the browser name, so rerunning this updates the same-named
        // entry in place rather than adding another.
        final String name = TextFactory.getText("ProxyConfigurationManager.default", new Object[]{browser.getName()});
        // Only Windows loads browser settings; on other systems the method returns without adding
        // anything.
        if( SystemFactory.getInstance().getSystem().isWindows() )
	    {
	        final BrowserProxySettings active_settings = browser.loadSettingsForRecorder();
	        if( active_settings == null )
	        {
	            Debug.log.out( "PCM.initDefaultBrowserProxySettings() - browser "
	                        + browser + " returned null proxy settings" );
	            return;
	        }
	        
	        addSettings( name, active_settings );

	        final RemoteNetworkConfigurationLookup netlookup = SystemFactory.getInstance().getSystem().getNetworkConfigLookup();
	        if( netlookup != null )
	        {
	            // Each alternate connection, keyed by network id, is stored under the same name
	            // getNetworkProxySettings builds for that network. A later detection of that
	            // network then finds these settings without querying the lookup.
	            for( final Map.Entry<String, BrowserProxySettings> me : active_settings.getAlternateConnections().entrySet() )
	            {
                    final String id = me.getKey();
                    try
	            	{
                        // A failed lookup skips only that connection; the others are still added.
                        final RemoteNetworkDescription description = netlookup.getNetworkDescription( id );
	                    final String subname = getConfigName( description );
                        addSettings( subname, me.getValue() );
	                }
	                catch( final IOException ex )
	    			{
                        Debug.log.out( "ProxyConfigurationManager.initDefaultBrowserProxySettings - error looking up network connection metadata", ex );
	                }
	            }
	        }
        }
    }
    
    private void addSettings( final String name, final BrowserProxySettings new_settings )
    {
        // For an existing name, the new values are copied into the existing object. This keeps its
        // identity, so references held as default or last-delivered see the new values. No change
        // event is fired here.
        final BrowserProxySettings existing_settings = getConfigByName( name );
        if( existing_settings != null )
        {
            existing_settings.copySettings( new_settings );
        }
        else
        {
            // The passed object is renamed and itself becomes the managed entry.
            new_settings.setName( name );
	        addConfiguration( new_settings );
       	}
    }
    
    private BrowserProxySettings getNoProxyConfiguration()
    {
    	// Any config carrying NO_PROXY_NAME is returned here, whichever object it is.
    	BrowserProxySettings no_proxy = getConfigByName(NO_PROXY_NAME);
    	if( no_proxy == null )
    	{
    		no_proxy = new BrowserProxySettings(false, null, null, false, false, NO_PROXY_NAME);
    		addConfiguration(no_proxy);
    	}
    	return no_proxy;
    }
    
    public void reloadDefaultData() throws Exception
    {
	    final Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
        // first make browser re-get its settings
        if( browser != null )
        {
        	// The browser rereads its original settings first, so populateDefaultData copies fresh
        	// values into the existing named entries.
        	browser.reinitializeOriginalProxySettings();
        }
        // now get configuration information from the browser
        populateDefaultData();
    }

    /**
     * A null argument throws. Duplicates are detected with equals and ignored. Nameless settings
     * get a generated name before being added.
     */
    public void addConfiguration( final BrowserProxySettings bps )
    {
        if( bps == null )
        {
            throw new NullPointerException();
        }
        if( _configs.contains( bps ) )
        {
            // ignore duplicates
            return;
        }

        ensureSettingsNamed( bps );

        // True only when the list was empty before this add. ArrayList.add always returns true, so
        // the first config added becomes the default.
        boolean make_default = _configs.isEmpty();
        
        // only add non-dup configs
        make_default &= _configs.add( bps );
        
        if( make_default )
        {
            // had no configs and added one, must now make default.
            setDefaultConfiguration( bps );
        }
    }

    private void ensureSettingsNamed( final BrowserProxySettings bps )
    {
        if( bps.getName() != null )
        {
            // already has name, presumably unique.
            return;
        }
        // Logs with a stack trace so the caller can be found. A name is then generated from a
        // localized base and the names already in use.
        Debug.log.out( "ProxyConfigurationManager.ensureSettingsNamed() - attempted to add nameless configuration", new Exception() );

        final List<String> names = new ArrayList<String>( _configs.size() );
        for( final BrowserProxySettings existing : _configs )
        {
            names.add( existing.getName() );
        }
        
        bps.setName( NameUtils.getItemName( TextFactory.getText("ProxyConfigurationManager.nameless"), names ) );
    }
    
    /** Should be called on managed configuration after any changes are made 
     *  to update the default name and settings, if they match.
     */
    public boolean updateConfiguration( final BrowserProxySettings bps )
    {
        // Throws on any system when the settings are not in the list. Fires an event only for the
        // current default, and leaves the last-delivered cache untouched.
        checkIsManaged( bps );
        boolean result = true;
        if( bps == _default_setting )
        {
            result = fireDefaultSettingChangeEvent( bps );
        }
        return result;
    }

    private void checkIsManaged( final BrowserProxySettings settings )
    {
        // contains uses equals, not identity.
        if( ! _configs.contains( settings ) )
        {
            throw new IllegalStateException( "Must use managed configuration settings" ); //$NON-NLS-1$
        }
    }

    public void delete( final BrowserProxySettings bps )
    {
        // remove uses equals, while the default check below uses identity. When the default is
        // removed, setDefaultConfiguration(null) picks the first remaining config. If none remain,
        // it recreates the no-proxy entry.
        if( _configs.remove(bps) )
        {
            // was a member
            
            if( _default_setting == bps )
            {
                // no longer default
                setDefaultConfiguration( null );
            }
        }
        // else no change, so no update
    }
    
    public int getNumberConfigs()
    {
        return _configs.size();
    }
    
    public List<BrowserProxySettings> getConfigList()
    {
        // A read-only view backed by the live list, so later adds and deletes show through it.
        return Collections.unmodifiableList(_configs);
    }
    
    /**
     * Get config by name
     * @param name name of the configuration to find
     * @return the matching configuration, or null if none
     */
    public BrowserProxySettings getConfigByName( final String name )
    {
    	// A linear scan that returns the first exact, case-sensitive match in list order. A null
    	// name throws NullPointerException at name.equals.
    	final Iterator<BrowserProxySettings> it = _configs.iterator();
    	while( it.hasNext() )
    	{
    		final BrowserProxySettings bps = it.next();
    		if( name.equals(bps.getName()) )
    		{
    			return bps;
    		}
    	}
    	return null;
    }

    /**
     * Synchronized on the class. On the first call the manager is read from
     * PROXY_CONFIG_FILE_NAME, and readResolve runs during that read. If the read fails, a fresh
     * manager is built. Exceptions from populating or saving are swallowed, so the instance is
     * returned even when it was not saved.
     */
    public static synchronized ProxyConfigurationManager getInstance()
    {
    	if( INSTANCE == null )
    	{
    		final URL previous_config = new PreferenceFile(PROXY_CONFIG_FILE_NAME).getSource();
    		if( previous_config != null )
    		{
    			try 
    			{
					// Runs while the class lock is held; readResolve takes the same lock again,
					// which is allowed because the lock is reentrant.
					INSTANCE = (ProxyConfigurationManager)WPTFileUtilities.readObjectFromFile(previous_config);
				} 
    			catch (final Exception e) 
    			{
                    Debug.log.out( "ProxyConfigurationManager.getInstance() - unable to restore previous configuration from "
                                    + previous_config, e );
    			}
    		}
    		if( INSTANCE == null )
    		{
    			INSTANCE = new ProxyConfigurationManager();
	    		try {
	    			INSTANCE.populateDefaultData();
	    			INSTANCE.saveConfiguration();
	    		} catch (final Exception e)
	    		{
	    		}
    		}
    	}
    	return INSTANCE;
    }

    /**
     * Deserialization leaves transient fields null, because field initializers do not run, so the
     * dispatcher and cache are rebuilt here. If a manager already exists, the one just read is
     * discarded in favor of it.
     */
    private Object readResolve() throws ObjectStreamException  
    {
    	synchronized( ProxyConfigurationManager.class)
    	{
    		if( INSTANCE != null )
    		{
                Debug.log.out( "ProxyConfigurationManager.readResolve() restoring saved configurations after a manager has already been initialized",
                        new Exception() );
    			return INSTANCE;
    		}
    		if( _listener == null )
    		{
    			_listener = new ProxyConfigurationChangeDispatcher();
    		}
    		_last_delivered_settings = new AtomicReference<BrowserProxySettings>();
    		return this;
    	}
    }

    public void saveConfiguration() throws IOException
    {
    	try 
    	{
			// Serializes the whole manager; the transient dispatcher and cache are left out.
			WPTFileUtilities.saveObjectToFile(this, new PreferenceFile(PROXY_CONFIG_FILE_NAME));
		} 
    	catch (final IOException ie)
		{
            // The failure is logged and then rethrown to the caller.
            Debug.log.out(TextFactory.getText("console.ProxyConfigurationManager.save_error", new Object[]{ie.getLocalizedMessage()})); 
    		throw ie;
		}
    }
    
    public boolean getDetectRemoteAndOverrideDefaultConfiguration()
    {
        // The public flag is the inverse of the stored field.
        return _ignore_remote_connections == false;
    }
    
    public void setDetectRemoteAndOverrideDefaultConfiguration( final boolean override )
    {
        _ignore_remote_connections = ! override;
    }

    //------------- Event handling --------------------------------------
    
	/**
     * Add ProxyConfigurationChangeListener listener to receive proxy configuration change events
     */
    public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener) 
    {
        _listener.addListener(listener);
    }

    /**
     * Remove ProxyConfigurationChangeListener listener 
     */
    public void removeProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener) 
    {
        _listener.removeListener(listener);
    }

    /**
     * Listeners are not persisted; after a restore the dispatcher starts empty and listeners must
     * register again.
     */
    protected transient ProxyConfigurationChangeDispatcher _listener = new ProxyConfigurationChangeDispatcher();
    
    //------------- Attributes ----------------------------------------
    
    public static String NO_PROXY_NAME = TextFactory.getText("No_Proxy");
    
    /**
     * Set once by getInstance; readResolve returns it when a saved manager is read after it was
     * set.
     */
    private static ProxyConfigurationManager INSTANCE;
    /**
     * This key, the next one and the legacy file name are used only by upgradeConfigurations.
     */
    @Deprecated
    private static final String CONFIG_ID_LIST = "proxy.config";
    @Deprecated
    private static final String DEFAULT_CONFIG_ID = "proxy.default";
    @Deprecated
    private static final String DEF_PROXY_CONFIG_FILE = "DefaultProxy.cfg";

    /**
     * Changing this value makes existing Proxies.cfg files unreadable by Java serialization, so
     * getInstance would rebuild the defaults.
     */
    private static final long serialVersionUID = -2493208467328464374L;    
    public static final String PROXY_CONFIG_FILE_NAME = "Proxies.cfg";
    
    /**
     * Order matters: the first entry is the fallback default, and name lookups return the earliest
     * match.
     */
    private final List<BrowserProxySettings> _configs = new ArrayList<BrowserProxySettings>(4);
    /**
     * Stays null until a config is added or chosen; callers read it through
     * getDefaultProxyConfiguration, which never returns null.
     */
    private BrowserProxySettings _default_setting = null;
    private boolean _ignore_remote_connections = false;
    
    /** Cache of last delivered proxy setting, used to detect changes.
     *  Transient so it is reloaded on startup.
     */
    private transient AtomicReference<BrowserProxySettings> _last_delivered_settings = new AtomicReference<BrowserProxySettings>();    
    
}
