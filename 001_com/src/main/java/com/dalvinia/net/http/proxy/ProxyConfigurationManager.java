/*
 * Keeps one serialized, named list of proxy configurations, tracks which is the default and tells
 * a listener dispatcher when the proxy in effect changes. getInstance restores the manager from a
 * preference file through Java serialization, with readResolve rebuilding transient state, or
 * builds a new one seeded from the default browser's settings plus a no-proxy entry and saves it.
 * getNetworkProxySettings lets an active remote connection with a global proxy override the
 * default. It records the last settings delivered, so listeners hear only of real changes.
 * Settings passed to updateConfiguration, and to setDefaultConfiguration on Windows, must already
 * be in the list.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.OSXProxySettings;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class ProxyConfigurationManager implements Serializable {

	/**
	 * Private, so instances come only from getInstance or from deserialization.
	 */
	private ProxyConfigurationManager() {
	}
	
	/**
	 * Imports configurations from the older property-based storage. Each id in a comma-separated
	 * list is loaded from the store, and the default is restored by name.
	 */
	public void upgradeConfigurations(PropertiesStore store) {
	    String id_list = store.getStringProperty(CONFIG_ID_LIST,"");
	    	    
	    // With no id list there is nothing to migrate, so the stored default and the old keys are
	    // left untouched.
	    if ((id_list == null) || (id_list.length() == 0))
	        return;
	        
	    // For example "a,b" loads ids a and b; an empty id between commas is still passed to the
	    // constructor.
	    for (String id: id_list.split(",")) {
	        BrowserProxySettings bps = new BrowserProxySettings(store,id);
	        String name = bps.getName();
	        // Entries go straight into the list rather than through addConfiguration, so no
	        // default is chosen here. When names repeat, the first one loaded wins.
	        if ((name.length() > 0) && (getConfigByName(name) == null))
	            _configs.add(bps);
	    }
	    
	    String def = store.getStringProperty(DEFAULT_CONFIG_ID,"");
	    if ((def != null) && (def.length() > 0)) {
	        // The stored default is matched against configuration names, not ids.
	        BrowserProxySettings def_config = getConfigByName(def);
	        if (def_config != null)
	            setDefaultConfiguration(def_config);
	    }
	    
	    // The legacy keys and file are removed only when this static flag is false.
	    if (!BrowserProxySettings.preserve_upgrade_settings) {
	    	store.removeProperty(CONFIG_ID_LIST);
	    	store.removeProperty(DEFAULT_CONFIG_ID);
	    	new PreferenceFile(DEF_PROXY_CONFIG_FILE).deleteDestination();
	    }
	}
	
	/**
	 * When given a non-null setting, should be one of the stored configurations.
	 * When given a null setting, falls back to the first stored configuration, or to
	 * the no-proxy configuration if none is stored.
	 * 
	 * Returns false if the setting cannot be changed, usually because an invalid
	 * BrowserProxySettings object has been supplied.  Generally, applications should
	 * always use a setting previously obtained from this object.
	 */
	public boolean setDefaultConfiguration(BrowserProxySettings settings) {
		// With null and an empty list, getNoProxyConfiguration adds the no-proxy entry, and
		// addConfiguration makes it the default through a nested call. The result is then true
		// because that entry is never null.
		if (settings == null) {
			if (_configs.isEmpty()) 
				return getNoProxyConfiguration() != null;
			else
				settings = _configs.get(0);
		} else if (SystemFactory.getInstance().getSystem().isWindows())
			checkIsManaged(settings);
		else if (SystemFactory.getInstance().getSystem().isOSX()) {
		}
		
		// Identity comparison; passing the current default again fires no event and returns true.
		if (_default_setting == settings)
			return true;

		// The field keeps the new value even if listeners reject it; only the return value reports
		// the rejection.
		_default_setting = settings;
		return fireDefaultSettingChangeEvent(settings);
	}
	
	/**
	 * An InvalidProxyConfigurationException from the dispatcher is logged and becomes false; other
	 * exceptions propagate to the caller.
	 */
	private boolean fireDefaultSettingChangeEvent(BrowserProxySettings settings) {
		boolean success = false;
		try {
			_listener.proxyConfigurationChanged(settings);
			success = true;
		} catch (InvalidProxyConfigurationException ipce) {
			Debug.log.out("ProxyConfigurationManager.setDefaultConfiguration, rejected settings " + settings, ipce);
		}
		return success;
	}
	
	public BrowserProxySettings getNetworkProxySettings() {
		if (!_ignore_remote_connections) {
			RemoteNetworkConfigurationLookup network_lookup = SystemFactory.getInstance().getSystem().getNetworkConfigLookup();
			if (network_lookup != null) {
				try {
					List<RemoteNetworkDescription> descriptions = network_lookup.getActiveNetworks();
					// Walks the active networks from last to first, so later entries take
					// precedence. The first global-proxy network whose settings are accepted wins.
					ListIterator<RemoteNetworkDescription> li = descriptions.listIterator(descriptions.size());
					while (li.hasPrevious()) {
						RemoteNetworkDescription rnd = li.previous();
						if (rnd.isProxyGlobal()) {
							String name = getConfigName(rnd);
							BrowserProxySettings bps = getConfigByName(name);
							
							if (bps == null) {
								// While recording, no new configuration is created, so an unknown
								// network is skipped.
								if (Recorder.getInstance().getRecording()) {
									Debug.log.out("ProxyConfigurationManager.getNetworkProxySettings() - requested to load proxy settings for an active remote connection "
											+ "while recording in progress. Will return alternate stored settings instead");
									continue;
								} else try {
									bps = network_lookup.getProxySettings(rnd.getID());
									if (bps != null) {
										// The derived name is set before adding, so
										// ensureSettingsNamed keeps it and later calls find this
										// entry by name.
										bps.setName(name);
										addConfiguration(bps);
									} else
										continue;
								} catch (IOException lookupfail) {
									Debug.log.out("ProxyConfigurationManager.getNetworkProxySettings() - error querying settings for remote connection: " 
											+ name, lookupfail);
									continue;
								}
							}

							// A rejected network falls through to earlier ones and finally to the
							// default.
							if (changeToSettings(bps)) 
								return bps;
						}
					}
				} catch (IOException ex) {
					Debug.log.out("ProxyConfigurationManager.getNetworkProxySettings() - error querying remote network configuration list", ex);
				}
			}
		}
		
		BrowserProxySettings bps = getDefaultProxyConfiguration();
		// On rejection, changeToSettings has restored the previous value, so the caller gets the
		// settings listeners last accepted.
		if (!changeToSettings(bps))
			bps = _last_delivered_settings.get();
		return bps;
	}

	/**
	 * VPN and other connections use different text keys, both built from network and device name.
	 * The same connection always maps to the same stored name.
	 */
	private static String getConfigName(RemoteNetworkDescription network) {
		if (network.isVpn())
			return TextFactory.getText("ProxyConfigurationManager.connection.vpn", network.getName(), network.getDeviceName());
		else
			return TextFactory.getText("ProxyConfigurationManager.connection.other", network.getName(), network.getDeviceName());
	}
	
	private boolean changeToSettings(BrowserProxySettings bps) {
		// Records bps before firing. The first delivery ever (old is null) and a repeat of the
		// same object return true without notifying listeners.
		BrowserProxySettings oldsettings = _last_delivered_settings.getAndSet(bps);
		if ((oldsettings == null) || (oldsettings == bps))
			return true;

		boolean result = fireDefaultSettingChangeEvent(bps);
		if (result)
			Debug.log.out("ProxyConfigurationManager.changeToSettings() - updated network proxy configuration: " + bps.getName() + bps.toString());
		else
			_last_delivered_settings.compareAndSet(bps, oldsettings);
		return result;
	}
	
	/**
	 * Without a default this yields the no-proxy entry, creating it if needed.
	 */
	public BrowserProxySettings getDefaultProxyConfiguration() {
		if (_default_setting == null) 
			return getNoProxyConfiguration();
		else
			return _default_setting;
	}
	
	private void populateDefaultData() throws Exception {
		// Browser settings are added first, so on an empty list they, not no-proxy, become the
		// default.
		initDefaultBrowserProxySettings();
		getNoProxyConfiguration();
	}

    /**
     * On Windows it adds the browser's recorder settings plus one entry per alternate connection.
     * On OS X it adds the original system settings; on other systems nothing is added.
     */
    public void initDefaultBrowserProxySettings() throws Exception {
		BrowserConfigurationManager bcm = BrowserConfigurationManager.getInstance();
		Browser browser = bcm.getDefaultBrowser();
		if (browser == null) {
			Debug.log.out("PCM.initDefaultBrowserProxySettings() - ERROR: No default browser configured");
			return;
		}
		String name = TextFactory.getText("ProxyConfigurationManager.default", browser.getName());
		if (SystemFactory.getInstance().getSystem().isWindows()) {
		    BrowserProxySettings active_settings = browser.loadSettingsForRecorder();
		    if (active_settings != null) {
		    	addSettings(name, active_settings);
		    	RemoteNetworkConfigurationLookup netlookup = SystemFactory.getInstance().getSystem().getNetworkConfigLookup();
		    	if (netlookup != null) {
		    		// Map keys are network ids, resolved to descriptions only to build the entry
		    		// names.
		    		for (Map.Entry<String, BrowserProxySettings> me : active_settings.getAlternateConnections().entrySet()) {
		    			String id = me.getKey();
		    			try {
							RemoteNetworkDescription description = netlookup.getNetworkDescription(id);
							String subname = getConfigName(description);
							addSettings(subname, me.getValue());
						} catch (IOException ex) {
							// A lookup failure skips that connection; the remaining ones are still
							// added.
							Debug.log.out("ProxyConfigurationManager.initDefaultBrowserProxySettings - error looking up network connection metadata", ex);
						}
		    		}
		    	}
		    } else
		    	Debug.log.out("PCM.initDefaultBrowserProxySettings() - browser " + browser + " returned null proxy settings");
		} else if (SystemFactory.getInstance().getSystem().isOSX()) {
		    BrowserProxySettings existingSettings = OSXProxySettings.getOriginalOSXSystemProxySettings();
		    addSettings(name, existingSettings);
		}
    }

	private void addSettings(String name, BrowserProxySettings new_settings) {
		BrowserProxySettings existing_settings = getConfigByName(name);
    	// A same-named entry is updated in place, so references held as default or last delivered
    	// stay valid.
    	if (existing_settings != null) 
    		existing_settings.copySettings(new_settings);
    	else {
    		new_settings.setName(name);
    		addConfiguration(new_settings);
    	}
	}
	
	private BrowserProxySettings getNoProxyConfiguration() {
		// Looked up by name and created lazily, so repeated calls return the same object.
		BrowserProxySettings no_proxy = getConfigByName(NO_PROXY_NAME);
		if (no_proxy == null) {
			no_proxy = new BrowserProxySettings(false,null,null,false,false,NO_PROXY_NAME);
			addConfiguration(no_proxy);
		}
		return no_proxy;
	}
	
    /**
     * Reinitializes the default browser's original proxy settings and repopulates the default configurations.
     */
    public void reloadDefaultData() throws Exception {
    	Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
    	if (browser != null)
    		browser.reinitializeOriginalProxySettings();
    	// Runs after the browser is reinitialized, so the repopulated entries read the fresh
    	// originals.
    	populateDefaultData();
    }
	
	/**
	 * Null throws; duplicates by equals are ignored; the first configuration added to an empty
	 * list becomes the default.
	 */
	public void addConfiguration(BrowserProxySettings bps) {
		if (bps == null)
			throw new NullPointerException();
		if (_configs.contains(bps))
			return;
		
		// Naming happens before the add, so a generated name avoids the names already listed.
		ensureSettingsNamed(bps);
		
		boolean make_default = _configs.isEmpty();
		make_default &= _configs.add(bps);
		
		if (make_default)
			setDefaultConfiguration(bps);
	}

	private void ensureSettingsNamed(BrowserProxySettings bps) {
		if (bps.getName() != null)
			return;
		
		// Logs a stack trace to show the caller, then derives a unique name from a localized base
		// and the existing names.
		Debug.log.out("ProxyConfigurationManager.ensureSettingsNamed() - attempted to add nameless configuration",
				new Exception());
		List<String> names = new ArrayList<>(_configs.size());
		for (BrowserProxySettings existing: _configs)
			names.add(existing.getName());
		bps.setName(NameUtils.getItemName(TextFactory.getText("ProxyConfigurationManager.nameless"), names));
	}
	
	/**
	 * Updates the proxy settings. If these are the default settings, fires an event that they
	 * have been changed.
	 * 
	 * @return whether the update was successful. Note that this method returns true if the given settings are
	 * NOT the default and the update was successful; the result code does not reflect whether
	 * it is the default or not.
	 */
	public boolean updateConfiguration(BrowserProxySettings bps) {
		// Throws IllegalStateException for unlisted settings before anything is fired.
		checkIsManaged(bps);
		boolean result = true;
		
		if (bps == _default_setting)
			result = fireDefaultSettingChangeEvent(bps);
		return result;
	}

	private void checkIsManaged(BrowserProxySettings settings) {
		if (!_configs.contains(settings))
			throw new IllegalStateException("Must use managed configuration settings");
	}
	
	public void delete(BrowserProxySettings bps) {
		// Removing the default makes the first remaining entry the default, or the no-proxy entry
		// if none remain.
		if (_configs.remove(bps) && (_default_setting == bps))
			setDefaultConfiguration(null);
	}
	
	public int getNumberConfigs() {
		return _configs.size();
	}
	
	/**
	 * Read-only view; it reflects later additions and deletions.
	 */
	public List<BrowserProxySettings> getConfigList() { return Collections.unmodifiableList(_configs); }
	
	/**
	 * Linear search returning the first match; name must not be null.
	 */
	public BrowserProxySettings getConfigByName(String name) {
		for (BrowserProxySettings bps: _configs)
			if (name.equals(bps.getName())) 
				return bps;
		return null;
	}
	
        /**
         * Synchronized on the class so only one manager is created. Restoring from the file runs
         * readResolve, which sees INSTANCE still null and keeps the restored object.
         */
        @SuppressWarnings("UnusedAssignment")
	public synchronized static ProxyConfigurationManager getInstance() {
    		if (INSTANCE == null) {
    			URL previous_config = new PreferenceFile(PROXY_CONFIG_FILE_NAME).getSource();
    			if (previous_config != null) {
    			    try {
    			        INSTANCE = (ProxyConfigurationManager)WPTFileUtilities.readObjectFromFile(previous_config);
    			    } catch (Exception e) {
    			        Debug.log.out("ProxyConfigurationManager.getInstance() - unable to restore previous configuration from " + previous_config, e);
    			    }
    			}
    			// If there is no file or restoring fails, a fresh manager is populated and saved;
    			// errors there are ignored, leaving whatever was added.
    			if (INSTANCE == null) {
    			    INSTANCE = new ProxyConfigurationManager();
    					try {
    						INSTANCE.populateDefaultData();
    						INSTANCE.saveConfiguration();
    					} catch (Exception ie) {
    					    // ignored
    					}
    			}
    		}
    			
    		return INSTANCE;
    	}
	
    /**
     * Transient fields are null after deserialization and are rebuilt here. If a manager already
     * exists, it is returned and the copy read is discarded.
     */
    private Object readResolve() throws ObjectStreamException {
    	synchronized(ProxyConfigurationManager.class) {
        	if (INSTANCE != null) {
        		Debug.log.out("ProxyConfigurationManager.readResolve() restoring saved configurations after a manager has already been initialized",
        				new Exception());
        		return INSTANCE;
        	} else {
                if (_listener == null)
                    _listener = new ProxyConfigurationChangeDispatcher();
        		_last_delivered_settings = new AtomicReference<>();
                return this;
        	}
    	}
    }

    @SuppressWarnings("ThrowableResultIgnored")
	public void saveConfiguration() throws IOException {
		try {
			// Serializes the whole manager, including the list, default and remote flag.
			WPTFileUtilities.saveObjectToFile(this, new PreferenceFile(PROXY_CONFIG_FILE_NAME));
		} catch (IOException ie) {
			Debug.log.out(TextFactory.getText("console.ProxyConfigurationManager.save_error",ie.getLocalizedMessage()));
			throw ie;
		}
	}
	
	/**
	 * Stored inverted, so the default false means remote connections are detected.
	 */
	public boolean getDetectRemoteAndOverrideDefaultConfiguration() { return !_ignore_remote_connections; }

	public void setDetectRemoteAndOverrideDefaultConfiguration(boolean override) {
		_ignore_remote_connections = !override;
	}
	
	public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener) {
		_listener.addListener(listener);
	}
	
	public void removeProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener) {
		_listener.removeListener(listener);
	}

	/**
	 * Not serialized; readResolve creates a new dispatcher, so listeners must register again after
	 * a restore.
	 */
	@SuppressWarnings("NonSerializableFieldInSerializableClass")
	protected transient ProxyConfigurationChangeDispatcher _listener = new ProxyConfigurationChangeDispatcher();
	
	public static String NO_PROXY_NAME = TextFactory.getText("No_Proxy");
    private static ProxyConfigurationManager INSTANCE;

    /**
     * Legacy keys and file, read only by upgradeConfigurations.
     */
    @Deprecated
	private static final String CONFIG_ID_LIST = "proxy.config";
    @Deprecated
	private static final String DEFAULT_CONFIG_ID = "proxy.default";
    @Deprecated
    private static final String DEF_PROXY_CONFIG_FILE = "DefaultProxy.cfg";
	
	private static final long serialVersionUID = -2493208467328464374L;
	public static final String PROXY_CONFIG_FILE_NAME = "Proxies.cfg";

	/**
	 * Ordered; the first entry is the fallback default when none is given.
	 */
	private final List<BrowserProxySettings> _configs = new ArrayList<BrowserProxySettings>(4);
	/**
	 * Compared by identity throughout, so it must be one of the listed objects.
	 */
	private BrowserProxySettings _default_setting = null;
	private boolean _ignore_remote_connections = false;
	/**
	 * Last settings delivered to listeners by getNetworkProxySettings; compare-and-set allows
	 * rollback on rejection.
	 */
	private transient AtomicReference<BrowserProxySettings> _last_delivered_settings = new AtomicReference<BrowserProxySettings>();
}
