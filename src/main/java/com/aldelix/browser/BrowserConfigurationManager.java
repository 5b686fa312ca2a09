/*
 * Keeps one shared, ordered list of Browser objects, read from the preferences folder when the
 * instance is first built. If no saved list exists or reading it fails, installed browsers are
 * auto-detected instead. The default, system-default and WebDriver-default roles are flags on the
 * Browser objects themselves, found by scanning the list in order. The setters clear the flag on
 * every other entry, so only the passed browser keeps it. Each change rewrites the whole list to
 * disk, and most changes then fire browserConfigurationChanged to registered listeners through the
 * dispatcher.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the list of configured browsers, saves it to the preferences location
 * and notifies listeners about configuration changes.
 */
public class BrowserConfigurationManager
{
    /**
     * The dispatcher holds the listener targets registered through
     * addBrowserConfigurationChangeListener and removeBrowserConfigurationChangeListener.
     */
    private MethodDispatcher _listener_manager = new MethodDispatcher( BrowserConfigurationChangeListener.class );
    /**
     * Calls made on _listener go through the dispatcher above; this is how every registered
     * listener is reached from one call site.
     */
    protected BrowserConfigurationChangeListener _listener = (BrowserConfigurationChangeListener) MethodDispatcher.getImplementation( _listener_manager );

    /**
     * Both loadBrowsers and saveBrowsers resolve this name under
     * SystemProperties.getPreferencesFileLocation(), so they always use the same file.
     */
    private static final String BROWSER_LIST = "browsers.cfg";

    private static BrowserConfigurationManager _instance;
    /**
     * Individual add, remove and get calls are synchronized by the wrapper. List order matters,
     * because index 0 is the last-resort choice for every default role.
     */
    private final List<Browser> _browsers = Collections.synchronizedList( new ArrayList<Browser>() );

    /**
     * This is a lazy singleton, synchronized so that concurrent first calls build one instance;
     * building it reads the file from disk and writes it back.
     */
    public static synchronized BrowserConfigurationManager getInstance()
    {
        if ( _instance == null ) _instance = new BrowserConfigurationManager();
        return _instance;
    }

    private BrowserConfigurationManager()
    {
        loadBrowsers();
    }

    /**
     * Ensure there is always a default browser as long as there is at least
     * one browser defined.<br>
     *
     * Ensure there is always a system-default browser as long as there is at least
     * one browser defined.
     *
     * @return true if default browser available, false otherwise
     */
    private boolean ensureDefaultBrowserAvailable()
    {
        // Picks a default in this order: the system-default browser, then the browser whose name
        // matches SystemProperties.getBrowser(), then the first entry. It returns false here only
        // when no default exists and the list is empty. Finding a system default returns true at
        // once and skips the later steps.
        if ( getDefaultBrowser() == null )
        {
            Browser b = getSystemDefaultBrowser();
            if ( b != null )
            {
                b.setIsDefault( true );
                return true;
            }
            else
            {
                // For example, with no system default and a configured name of "Firefox" that
                // matches an entry, that entry becomes the default; with no match,
                // _browsers.get(0) does.
                b = getBrowser( SystemProperties.getInstance().getBrowser() );
                if ( b != null ) b.setIsDefault( true );
                else if ( _browsers.isEmpty() ) return false;
                else _browsers.get( 0 ).setIsDefault( true );
            }
        }

        // If no entry is marked as system default, the first Chrome instance is chosen, or else
        // the first entry, and the choice is logged.
        if ( getSystemDefaultBrowser() == null )
        {
            if ( !_browsers.isEmpty() )
            {
                Browser systemDefault = null;
                for ( Browser browser : _browsers )
                {
                    if ( browser instanceof Chrome ) {
                        systemDefault = browser;
                        break;
                    }
                }
                if ( systemDefault == null ) systemDefault = _browsers.get( 0 );

                systemDefault.setSystemDefault( true );
                Debug.log.out( "BrowserConfigurationManager: No system default browser detected, setting " + 
                    systemDefault.getName() + " as system default" );
            }
        }
        // getWebDriverDefaultBrowser marks an entry itself when none is marked, so this returns
        // false only for an empty list.
        if ( getWebDriverDefaultBrowser() == null ) return false;
        else return true;
    }

    private void loadBrowsers()
    {
        File inFile = new File( SystemProperties.getPreferencesFileLocation(), BROWSER_LIST );
        boolean success = false;
        if ( inFile.exists() )
        {
            try
            {
                // Deserializing with Browser's class loader lets the saved Browser subclasses be
                // resolved.
                List<Browser> saved = (List<Browser>) SerializationUtils.deserialize( inFile, Browser.class.getClassLoader() );
                for ( Browser browser : saved )
                {
                    try
                    {
                        // A browser whose upgrade scan throws stays in the list but loses its
                        // default flag; ensureDefaultBrowserAvailable later picks another default.
                        browser.scanForUpgrade();
                    }
                    catch ( Exception ex )
                    {
                        Debug.log.out( "BrowserConfigurationManager.loadBrowsers - "
                            + "error scanning browser for upgrade:", ex );
                        // a browser that fails the upgrade scan is no longer the default
                        browser.setIsDefault( false );
                    }
                }
                Browser.mergeBrowsers( _browsers, saved, false );
                success = true;
            }
            catch ( RuntimeException re )
            {
                Debug.log.out( "BrowserConfigurationManager: "
                    + "configuration error reading saved browser list", re );
            }
            catch ( ClassNotFoundException ex )
            {
                Debug.log.out( "Error reading saved browser list", ex );
            }
            catch ( IOException e )
            {
                Debug.log.out( "Error reading saved browser list", e );
            }
        }

        // A missing file, or a RuntimeException, ClassNotFoundException or IOException while
        // reading, leads to autoDetect, which sets the defaults and saves on its own.
        if ( !success )
        {
            autoDetect();
        }
        else
        {
            ensureDefaultBrowserAvailable();
        }

        // Save to get changes picked up
        saveBrowsers();
    }

    /**
     * Set a browser as the default.
     */
    public void setDefaultBrowser( Browser b )
    {
        // Entries are matched by identity. Passing null, or a browser not in the list, clears the
        // default flag on every entry.
        for ( Browser browser : _browsers )
        {
            browser.setIsDefault( browser == b );
        }

        saveBrowsers();
        _listener.browserConfigurationChanged();
    }

    /**
     * Get the browser which is marked as the default.
     */
    public Browser getDefaultBrowser()
    {
        for ( Browser browser : _browsers )
        {
            // The first marked entry in list order wins.
            if ( browser.getIsDefault() ) return browser;
        }
        return null;
    }

    /**
     * Get the browser which is marked as the WebDriver default.
     */
    public Browser getWebDriverDefaultBrowser()
    {
        // This getter has a side effect. If no entry is marked, it marks the first Chrome instance
        // or else index 0, and that flag reaches disk only with the next saveBrowsers call.
        for ( Browser browser : _browsers )
        {
            if ( browser.getIsWebDriverDefault() ) return browser;
        }
        // No browser is marked: mark Chrome as the default
        // or else the first defined browser
        if ( _browsers.size() > 0 )
        {
            for ( Browser browser : _browsers )
            {
                if ( browser instanceof Chrome )
                {
                    browser.setIsWebDriverDefault( true );
                    return browser;
                }
            }
            _browsers.get( 0 ).setIsWebDriverDefault( true );
            return _browsers.get( 0 );
        }
        // No browsers defined
        return null;
    }

    /** Set a browser as the WebDriver default.  */
    public void setWebDriverDefaultBrowser( Browser b )
    {
        // This uses the same identity rule as setDefaultBrowser; it saves the list but does not
        // notify listeners.
        for ( Browser browser : _browsers )
        {
            browser.setIsWebDriverDefault( browser == b );
        }
        saveBrowsers();
    }


    /**
     * Get the browser which is marked as the system default.  This may differ
     * from the browser set as the default.
     */
    public Browser getSystemDefaultBrowser()
    {
        for ( Browser browser : _browsers )
        {
            if ( browser.isSystemDefault() ) return browser;
        }
        return null;
    }

    public Collection<Browser> getBrowsers()
    {
        // The result is a read-only view of the live list, so later changes show through it.
        return Collections.unmodifiableCollection( _browsers );
    }

    /**
     * Synchronized on the manager so that saves do not interleave. An IOException is logged with
     * localized text and not rethrown.
     */
    public synchronized void saveBrowsers()
    {
        File outFile = new File( SystemProperties.getPreferencesFileLocation(), BROWSER_LIST );
        try
        {
            SerializationUtils.serializeToFile( _browsers, outFile );
        }
        catch ( IOException ie )
        {
            Debug.log.out(TextFactory.getText(
                    "console.BrowserConfigurationManager.save_error",
                    new Object[]{ie.getLocalizedMessage()}));
        }
    }

    public void addBrowser( Browser b )
    {
        // No duplicate check is made; the browser is appended to the end.
        _browsers.add( b );
        saveBrowsers();

        _listener.browserConfigurationChanged();
    }

    // Use setDefaultBrowser to change the default
    public void updateBrowser( Browser b, String oldname )
    {
        boolean deleting = false;
        // An empty name on b means delete: the matching entry is removed and nothing is put in its
        // place.
        if ( b.getName().equals( "" ) )
        {
            deleting = true;
        }
        // Example: with list [A, B, C], oldname "B" and b named "D", the list becomes [A, D, C];
        // if b's name is empty, it becomes [A, C]. Only the first match is handled. With no match,
        // the list is unchanged but is still saved and listeners are still notified.
        for ( int i = 0; i < _browsers.size(); i++ )
        {
            Browser browser = _browsers.get( i );
            if ( browser.getName().equals( oldname ) )
            {
                int idx = _browsers.indexOf( browser );
                _browsers.remove( idx );
                if ( !deleting )
                {
                    _browsers.add( idx, b );
                }

                saveBrowsers();

                _listener.browserConfigurationChanged();

                return;
            }
        }

        saveBrowsers();

        _listener.browserConfigurationChanged();
    }

    public void delete( Browser b )
    {
        // Saving and notifying happen only when remove (which uses equals) actually found the
        // browser.
        if ( _browsers.remove( b ) )
        {
            saveBrowsers();
            _listener.browserConfigurationChanged();
        }
    }

    public int getNumberBrowsers()
    {
        return _browsers.size();
    }

    /**
     * An out-of-range index, including a negative one, yields null instead of an exception.
     */
    public Browser getBrowser( int i )
    {
        try
        {
            return _browsers.get( i );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Names are compared exactly and case-sensitively; the first match wins, and null is returned
     * if none matches.
     */
    public Browser getBrowser( String name )
    {
        for ( Browser b : _browsers )
        {
            if ( b.getName().equals( name ) )
            {
                return b;
            }
        }
        return null;
    }

    public Browser getChromeBrowser()
    {
        for ( Browser b : _browsers )
        {
            if ( b instanceof Chrome )
            {
                return b;
            }
        }
        return null;
    }

    public void autoDetect()
    {
        // Detected browsers are merged with the flag true (the load path passes false). Defaults
        // are then assigned and the list saved; listeners are not notified.
        Browser.mergeBrowsers( _browsers, Browser.findInstalledBrowsers(), true );
        ensureDefaultBrowserAvailable();
        saveBrowsers();
    }

    public void addBrowserConfigurationChangeListener( BrowserConfigurationChangeListener listener )
    {
        _listener_manager.addTarget( listener );
    }

    public void removeBrowserConfigurationChangeListener( BrowserConfigurationChangeListener listener )
    {
        _listener_manager.removeTarget( listener );
    }
}
