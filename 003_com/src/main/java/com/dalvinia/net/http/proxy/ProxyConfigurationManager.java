package com.dalvinia.net.http.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.PropertiesStore;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Manager for named proxy configurations.
 * <p>
 * Holds the available proxy configurations, tracks the default one and
 * persists them to the preferences.
 *
 */
public final class ProxyConfigurationManager implements Serializable
{
    /**
     * Instances come from getInstance() or from deserializing the saved file; the whole manager,
     * including the default, is what gets persisted.
     */
    private ProxyConfigurationManager()   {}    //  hide constructor
    
    /** Load persisted configurations for the given properties store
     * Once the configurations are loaded, delete the configuration properties.
     *
     * @param store to be used to recover configurations
     */
    public void upgradeConfigurations(PropertiesStore store)
    {
        // Older preferences held a comma-separated id list; for example "a,b" yields two settings
        // read from the store under ids "a" and "b".
        String ids = store.getStringProperty(CONFIG_ID_LIST, "");
        if ((ids == null) || (ids.length() == 0))
            return;

        String[] id_list = ids.split(",");
        for (String id : id_list)
        {
            BrowserProxySettings config = new BrowserProxySettings(store, id);
            String name = config.getName();
            // Empty names and names already present are skipped, so the first configuration with a
            // given name wins. Adding directly also means none of these becomes the default
            // automatically.
            if ((name.length() >  0) && (getConfigByName(name) == null))
                _configs.add(config);      //  do not capture config through addConfiguration()
        }

        // The stored default id is matched as a configuration name; if nothing matches, the
        // current default stays.
        ids = store.getStringProperty(DEFAULT_CONFIG_ID, "");
        if ((ids != null) && (ids.length() > 0))
        {
            BrowserProxySettings def_cfg = getConfigByName(ids);
            if (def_cfg != null)
                setDefaultConfiguration(def_cfg);
        }

        // The old properties and file are removed only after loading succeeds. An exception
        // earlier in this method leaves them in place for another attempt.
        if (! BrowserProxySettings.preserve_upgrade_settings)
        {
            store.removeProperty(CONFIG_ID_LIST);
            store.removeProperty(DEFAULT_CONFIG_ID);
            PreferenceFile to_delete = new PreferenceFile(DEF_PROXY_CONFIG_FILE);
            to_delete.deleteDestination();             //  all done loading!
        }
    }
    
    /** Set an already configured proxy as the default
     * @param config            managed configuration, or null to pick the first one
     */
    public boolean setDefaultConfiguration(BrowserProxySettings config)
    {
        // A null argument means fall back. If the list is empty, the No Proxy configuration is
        // created, becomes the default through addConfiguration, and true is returned.
        if (config == null)
        {
            if (_configs.isEmpty())
                return (getNoProxyConfiguration() != null);
            
            config = _configs.get(0);
        } else {
            checkIsManaged(config);
        }
        
        // This is an identity check, so re-setting the current default fires no event; use
        // updateConfiguration to announce edits.
        if (_default_setting == config)
            return true;
            
        // The default is assigned before listeners run, so it stays set even when a listener
        // rejects it and false is returned.
        _default_setting = config;
        return fireDefaultSettingChangeEvent(config);
    }
    
    /** Notify listeners that the default configuration changed.
     * 
     * @param config
     * @return true if no listener rejected the settings
     */
    private boolean fireDefaultSettingChangeEvent(BrowserProxySettings config)
    {
        boolean change_effected = false;
        // Only InvalidProxyConfigurationException counts as a rejection; any other exception from
        // a listener propagates to the caller.
        try {
            _listener.proxyConfigurationChanged(config);
            change_effected = true;
        } catch (InvalidProxyConfigurationException e) {
             Debug.log.out("ProxyConfigurationManager.setDefaultConfiguration, rejected settings " + _default_setting, e);
        }
        return change_effected;
    }

    /** Get the default setting for all browsers and connections.
     * @return the default proxy settings.  This will never return null, but may return a non-proxy setup.
     * 
     * @see #reloadDefaultData()
     */
    public BrowserProxySettings getDefaultConfiguration()
    {
        // Never returns null. This can add the No Proxy configuration as a side effect.
        if (_default_setting == null)
            return getNoProxyConfiguration();
        
        return _default_setting;
    }

    /** Load default configuration data into the manager.
     */
    private void populateDefaultData()
    {
        // Order matters: on an empty manager the browser's settings are added first and so become
        // the default, ahead of No Proxy.
        initDefaultBrowserProxySettings();
        getNoProxyConfiguration();
    }
    
    /** Perform activities to initialize the proxy settings.
     *  
     *  This should only be called when setting up a blank slate.
     */
    private void initDefaultBrowserProxySettings()
    {
        Browser b = BrowserConfigurationManager.getInstance().getDefaultBrowser();
        if (b == null)
        {
            Debug.log.out("PCM.initDefaultBrowserProxySettings() - ERROR: No default browser configured");
            return;
        }
        
        String configname = TextFactory.getText("ProxyConfigurationManager.default", b.getName());
        BrowserProxySettings defbrw = b.loadSettingsForRecording();
        BrowserProxySettings match = getConfigByName(configname);
        // Updating the existing object in place keeps its identity, so a default that points at it
        // stays valid.
        if (match != null)
            match.copySettings(defbrw);
        else
        {
            defbrw.setName(configname);
            addConfiguration(defbrw);
        }
    }
    
    /** Fetch the No Proxy setting
     * @return no proxy setting
     */
    private BrowserProxySettings getNoProxyConfiguration()
    {
        BrowserProxySettings config = getConfigByName(NO_PROXY_NAME);
        if (config == null)
        {
            // Created only once; later calls find it by NO_PROXY_NAME.
            config = new BrowserProxySettings(false, null, null, false, false, NO_PROXY_NAME);
            addConfiguration(config);
        }
        
        return config;
    }

    /** Reloads the default proxy settings from the default browser.
     * 
     * @see #getDefaultConfiguration()
     */
    public void reloadDefaultData()
    {
        Browser b = BrowserConfigurationManager.getInstance().getDefaultBrowser();
        if (b != null)
            try {
                // A failed refresh is logged, and the defaults are still repopulated from whatever
                // settings the browser holds.
                b.readAndSetOriginalProxySettings();
            } catch (Exception e) {
                Debug.log.out("ProxyConfigurationManager.reloadDefaultData() - unable to refresh settings from default browser", e);
            }
        populateDefaultData();
    }
    

    /** Add a new proxy configuration setting.  No role checking is performed.
     * The first configuration added becomes the default.
     * @param config
     */
    public void addConfiguration(BrowserProxySettings config)
    {
        if (config == null)
            throw new NullPointerException();
        
        // Duplicates, by equals, are ignored, so re-adding keeps the list order unchanged.
        if (_configs.contains(config))
            return;
            
        ensureSettingsNamed(config);
        // The non-short-circuit & is required so that add always runs. An empty list gives true &
        // true and sets the default; a non-empty list gives false & true, so the config is added
        // without a default change.
        if (_configs.isEmpty() & _configs.add(config))
            setDefaultConfiguration(config);
    }
    
    /** Assign default name to nameless settings
     * @param config             tested to determine if it needs a name
     */
    private void ensureSettingsNamed(BrowserProxySettings config)
    {
        String name = config.getName();
        // Only a null name is replaced; an empty name is kept as is.
        if (name != null)
            return;
        
        //  missing name, generate a default
        Debug.log.out("ProxyConfigurationManager.ensureSettingsNamed() - attempted to add nameless configuration", new Exception());
                
        List<String> names = new ArrayList<String>(_configs.size());
        for(BrowserProxySettings pc : _configs)
            names.add(pc.getName());
        
        // The generated name is chosen against the names already in use.
        name = NameManager.getInstance().getItemName(TextFactory.getText("ProxyConfigurationManager.nameless"), names);
        config.setName(name);       
    }

    /** Notify listeners that this managed configuration has changed.  If the default
     * configuration has been modified, other components will be notified.
     * @param config                             proxy settings must be managed;
     */
    public boolean updateConfiguration(BrowserProxySettings config)
    {
        // Throws IllegalStateException for an unmanaged configuration. Editing a non-default
        // configuration returns true without notifying anyone.
        checkIsManaged(config);
        
        boolean change_effected = true;
        if (config == _default_setting)
            change_effected = fireDefaultSettingChangeEvent(config);
            
        return change_effected;
    }
    
    /**
     * @param config
     */
    private void checkIsManaged(BrowserProxySettings config)
    {
        if (! _configs.contains(config))
            throw new IllegalStateException("Must use managed configuration settings");
    }
    
    /** Remove a proxy configuration
     * @param config
     */
    public void delete(BrowserProxySettings config)
    {
        //  note that no listeners are notified; delete should be called by the configuration editor
        if (_configs.remove(config) && (_default_setting == config))
            setDefaultConfiguration(null);
    }
    
    /** Get the number of configurations available
     * 
     * @return number of configurations available
     */
    public int getNumberConfigs()
    {
        return _configs.size();
    }

    /** Retrieves an unmodifiable list of managed configurations
     * @return list of configurations
     */
    public List<BrowserProxySettings> getConfigList()
    {
        // The returned view reflects later additions and removals, but it cannot be used to modify
        // the list.
        return Collections.unmodifiableList(_configs);
    }
    
    /** Get the configuration with the specified name
     * @param name of the configuration sought
     * 
     * @return settings, or null if no configuration has that name
     */
    public BrowserProxySettings getConfigByName(String name)
    {
        // name must not be null; a configuration with a null name never matches.
        for(BrowserProxySettings c : _configs)
            if (name.equals(c.getName()))
                return c;
        return null;
    }
     
    /**
     * Lazily loads the saved manager. If the read fails, a fresh manager with default data is
     * built and saved, and a failed save does not stop startup.
     */
    public static synchronized ProxyConfigurationManager getInstance()
    {
        if (INSTANCE == null)
        {
            URL source = (new PreferenceFile(PROXY_CONFIG_FILE_NAME)).getSource();
            if (source != null)
                try
                {
                    // readResolve runs inside this call and takes the same class monitor, which is
                    // reentrant; INSTANCE is still null then, so the read object is kept.
                    INSTANCE = (ProxyConfigurationManager) FileUtilities.readObjectFromFile(source);
                } catch (Exception e)
                {
                    Debug.log.out("ProxyConfigurationManager.getInstance() - unable to restore previous configuration from " + source, e);
                }

            if (INSTANCE == null)
            {
                INSTANCE = new ProxyConfigurationManager();
                INSTANCE.populateDefaultData();
                try {
                    INSTANCE.saveConfiguration();
                } catch (IOException configuration_e) {
                    //  already logged by saveConfiguration; do not block initialization
                }
            }
        }
        
        return INSTANCE;
    }

	private Object readResolve() throws ObjectStreamException
	{
	    synchronized(ProxyConfigurationManager.class)
	    {
	        // A manager that already exists wins, and the configurations just read are discarded.
	        if (INSTANCE != null)
	        {
	            Debug.log.out("ProxyConfigurationManager.readResolve() restoring saved configurations after a manager has already been initialized", new Exception());
	            return INSTANCE;
	        }
	        
	        // Field initializers do not run during deserialization, so the transient dispatcher is
	        // null here and must be recreated before any listener call.
	        if (_listener == null)
	            _listener = new ProxyConfigurationChangeDispatcher();
	        
			return this;
	    }
	}
    
    /** Persists the ProxyConfiguration to disk
     * @throws IOException
     */
    public void saveConfiguration()
    throws IOException
    {
        try {
            // Listeners are transient, so only the configurations and the default are written.
            FileUtilities.saveObjectToFile(this, new PreferenceFile(PROXY_CONFIG_FILE_NAME));
        } catch (IOException e) {
            Debug.log.out(TextFactory.getText("console.ProxyConfigurationManager.save_error", e.getLocalizedMessage()));
            throw e;
        }
    }


    /**
     * <i>serialVersionUID</i> for ProxyConfigurationManager.
     */
    private static final long serialVersionUID = -2493208467328464374L;
    

    public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
    {
        _listener.addListener(listener);
    }
    
    public void removeProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
    {
        _listener.removeListener(listener);
    }
    
	/**
	 * Transient: registered listeners are not persisted and must re-register after a load.
	 */
	protected transient ProxyConfigurationChangeDispatcher	_listener = new ProxyConfigurationChangeDispatcher();
    
    public static final String PROXY_CONFIG_FILE_NAME = "Proxies.cfg";

    /**
     * Lookup is by this text, so it must equal the name the saved No Proxy configuration was
     * stored under, or a second one is created.
     */
    public static String NO_PROXY_NAME = TextFactory.getText("No_Proxy");

    /**
     * Order matters: index 0 is the fallback default when the default is cleared.
     */
    private final List<BrowserProxySettings> _configs = new ArrayList<BrowserProxySettings>(4);
    /**
     * Always refers to an element of _configs, compared by identity, or is null.
     */
    private BrowserProxySettings _default_setting = null;
    private static ProxyConfigurationManager INSTANCE;
    
	//	constants used only to upgrade older configurations
	@Deprecated
	private static final String CONFIG_ID_LIST = "proxy.config";
	@Deprecated
	private static final String DEFAULT_CONFIG_ID = "proxy.default";
	@Deprecated
	private static final String DEF_PROXY_CONFIG_FILE = "DefaultProxy.cfg";

}
