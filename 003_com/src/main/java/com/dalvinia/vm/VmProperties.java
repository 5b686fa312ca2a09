package com.dalvinia.vm;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Process-wide holder of custom JVM properties, persisted in a preference file and layered over
 * the installed defaults.
 */
public final class VmProperties
{
    /// ------------------------------------------------------------------------
	/// constants
	/// ------------------------------------------------------------------------

	private static final Version JVM_CURRENT_VERSION = new Version( System.getProperty( "java.version" ) );
	private static final Version JVM_VERSION_17 = new Version("1.7");

    public static final String PROPERTY_TLS_UNSAFE_RENEGOTIATION = "sun.security.ssl.allowUnsafeRenegotiation";
    public static final String PROPERTY_TLS_LEGACY_HELLO = "sun.security.ssl.allowLegacyHelloMessages";
    public static final String PROPERTY_TLS_ENABLE_SNI = "jsse.enableSNIExtension";

	/// ------------------------------------------------------------------------
	/// members
	/// ------------------------------------------------------------------------
	
	/// class members
    private static VmProperties INSTANCE;

    /// instance members
    private final PreferenceFile _propsfile;
    private final Properties _props;

	
    /// ------------------------------------------------------------------------
	/// constructor
	/// ------------------------------------------------------------------------
    
    private VmProperties( final PreferenceFile propsfile )
    {
        super();
        _propsfile = propsfile;

        Properties props = new Properties();
        
        // Installed values are loaded first and then wrapped as the defaults layer, so the
        // destination file's values override them.
        final URL rsrc = _propsfile.getInstalledSource();
        if ( rsrc != null )
        {
			try
            {
				loadAndClose( props, rsrc.openStream() );
            }
         	catch ( final IOException ioe )
            {
				// A read failure is only logged; construction goes on with whatever was loaded.
				Debug.log.out( "VmProperties.<init> unable to read file: " + rsrc, ioe );
            }
			
			// unlikely to modify installed properties, so set destination as a layer
			props = new Properties( props );
        }
        
        // These values go into the top layer, which is the only layer clear(), isEmpty() and
        // store() see.
        final File file = _propsfile.getDestination();
        if ( file.exists() )
        {
        	try
        	{
        		loadAndClose( props, new FileInputStream( file ) );
        	}
        	catch ( final IOException ioe )
            {
				Debug.log.out( "VmProperties.<init> unable to read file: " + file, ioe );
            }
        }
        
        _props = props;
    }


    /// ------------------------------------------------------------------------
	/// methods
	/// ------------------------------------------------------------------------

    private static void loadAndClose( final Properties props, final InputStream in )
    	throws IOException
    {
    	try
    	{
    		props.load( in );
    	}
    	finally
    	{
    		// Closed even when load fails.
    		in.close();
    	}
    }
    
    /**
     * Saves custom property settings to file.
     * @throws IOException 
     */
    public void saveCustomProperties()
    	throws IOException
    {
    	// No overrides left means the file is deleted rather than written empty. store() writes
    	// only the top layer, never the installed defaults.
    	if ( _props.isEmpty() )
    	{
    		_propsfile.deleteDestination();
    	}
    	else
    	{
	    	final OutputStream out = _propsfile.openDestination();
	    	
	    	try
	    	{
	    		_props.store( out, null );
	    	}
	    	finally
	    	{
	    		out.close();
	    	}
    	}
    }
    
    /**
     * Sets the custom properties.  The properties will be set on the JVM.
     * @param props
     */
    public synchronized void setProperties( final Properties props )
    {
    	// Passing back the object from peekCustomProperties would otherwise clear it before putAll
    	// and lose every value.
    	if ( props == _props )
    	{
    		// already synchronized
    		return;
    	}
    	
    	// Only the custom layer is cleared; installed defaults remain, and system properties
    	// already set are not unset.
    	_props.clear();
    	_props.putAll( props );
    	synchronizeWithSystem();
    }
    
    /**
     * Sets a custom property.  The property will be set on the JVM.
     * @param key
     * @param value
     */
    public void setProperty( final String key, final boolean value )
    {
    	setProperty( key, Boolean.toString( value ) );
    }

    /**
     * Sets a custom property.  The property will be set on the JVM.
     * @param key
     * @param value
     */
    public synchronized void setProperty( final String key, final String value )
    {
    	setCustomProperty( _props, key, value );
    	// The JVM always gets the value, even when it is not kept as a custom override.
    	System.setProperty( key, value );
    }

    /**
     * Synchronizes this configuration with the JVM.  This should be done upon startup so that all properties are set.
     */
    private synchronized void synchronizeWithSystem()
    {
    	// stringPropertyNames includes the defaults layer, so installed values are pushed to the
    	// JVM too.
    	for ( final String name : _props.stringPropertyNames() )
		{
			System.setProperty( name, _props.getProperty( name ) );
		}
    }

	private static void setCustomProperty( final Properties props, final String key, final String value )
    {
		if ( value == null )
    	{
    		throw new NullPointerException( "value" );
    	}
    	
    	synchronized( props )
		{
    		// Removing first makes getProperty see only the installed default. A value equal to
    		// that default is not stored, so the file keeps only real overrides. With a default of
    		// "true", setting "true" stores nothing and setting "false" stores an entry.
    		props.remove( key );

    		final String prevValue = props.getProperty( key );
			if ( ! value.equals( prevValue ) )
			{
				props.setProperty( key, value );
			}
		}
    }

    /**
     * Returns the working custom properties object.  These properties should not be modified manually.
     * @return
     */
    public Properties peekCustomProperties()
    {
    	// The live object is returned, so direct changes are not pushed to the JVM until
    	// setProperties is called.
    	return _props;
    }
    
    /**
     * Returns a named property.
     * @param key
     * @return
     */
    public String getProperty( final String key )
    {
    	// Custom and installed values win over the JVM's own.
    	String value = _props.getProperty( key );
    	if ( value == null )
    	{
    		// check the JVM
    		value = System.getProperty( key );
    	}
    	return value;
    }

    public static boolean isSNIEnabled()
    {
    	final String value = System.getProperty( PROPERTY_TLS_ENABLE_SNI );
    	// An explicit JVM setting wins over the version check.
    	if ( value != null )
    	{
    		return Boolean.parseBoolean( value );
    	}
    	
    	return isSNISupported();
    }
    
    public static boolean isSNISupported()
    {
    	// True when the running JVM's version is at least 1.7.
    	return JVM_CURRENT_VERSION.compareTo( JVM_VERSION_17 ) >= 0;
    }
    
    /// ------------------------------------------------------------------------
	/// accessors/mutators
	/// ------------------------------------------------------------------------

    public static synchronized VmProperties getInstance()
    {
    	if ( INSTANCE == null )
    	{
    		INSTANCE = new VmProperties( new PreferenceFile( "vmprops.properties" ) );
    		// Runs once at creation so saved values are applied before any caller reads them.
    		INSTANCE.synchronizeWithSystem();
    	}
    	return INSTANCE;
    }
    
}

// EOF
