/*
 * Supplies client SSL key material for playback from PKCS12 files kept in a client-certificate
 * directory under the preferences location. The playback style, default certificate name and
 * password, and the dataset and columns that give per-connection certificates are read from and
 * written to SystemProperties on each call rather than held here. getNextClientCertificate picks a
 * file name and password according to the playback style. getCertificateFromPool then loads a
 * KeyManagerFactory for that file once and caches it by file name. The test, import and delete
 * methods work on the same directory through the path rules inherited from KeyStoreManager.
 */
package com.aldelix.net.ssl;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * This class is responsible for managing a pool of client SSL certificates.
 * The manager can provide a list of certificates or serve a specified certificate.
 * <p/>
 * Configuration for certificates—both which certificates to use and where
 * they come from—is stored in the system configuration.
 */
public class ClientCertificateManager extends KeyStoreManager
{
	/**
	 * Relative directory under the preferences location; getDirectory resolves it and turns its
	 * forward slashes into the platform separator.
	 */
	public final static String  PREFS_CLIENT_CERT_PATH = "certificates/client/";

	/**
	 * This is how I implemented the singleton pattern.
	 */

	private static ClientCertificateManager _instance = null;

	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// PUBLIC INTERFACE														 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	public static ClientCertificateManager getInstance()
	{
		// Creates the shared instance on the first call and returns that same object on every
		// later call.
		if ( _instance == null )
		{
			_instance = new ClientCertificateManager();
		}
		return _instance;
	}


	public List<DataSet> getDatasets()
	{
		return _datasets;
	}


	/**
	 * testCertificates iterates this list directly, so it must be set before that method is
	 * called.
	 */
	public void setDatasets(List<DataSet> datasets)
	{
		_datasets = datasets;
	}

	/**
	 * Returns null when either argument is null. Otherwise the factory is loaded once per file
	 * name and cached in this class's own map, and a later call with the same name returns the
	 * cached factory even if a different password is passed.
	 */
	protected KeyManagerFactory getCertificateFromPool(String strFilename, String strPassword)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
			NoSuchProviderException, UnrecoverableKeyException
	{
		KeyManagerFactory kmf = null;

		if ( ( strFilename != null ) && ( strPassword != null ) )
		{
			// Locking the map makes check, load and put one step, so two threads asking for the
			// same new file load it only once. If loading throws, nothing is stored and the next
			// call tries again.
			synchronized ( _map )
			{
				if ( ! _map.containsKey( strFilename ) )
				{
					kmf = loadKeyManagerFactory( strFilename, strPassword );
					_map.put( strFilename, kmf );
				}
				else
				{
					kmf = (KeyManagerFactory) _map.get( strFilename );
				}
			}
		}

		return kmf;
	}


	public String getDefaultCertificateName()
	{
		String value = SystemProperties.getInstance().getDefaultClientCertificate();
		value = value.trim();

		// An empty setting and the localized NONE text both mean no default certificate, so
		// callers get null; setDefaultCertificate(null) stores an empty string that reads back
		// here as null.
		if ( ( "".compareTo(value) == 0 ) || ( NONE.compareTo(value) == 0 ) )
			value = null;

		return value;
	}


	public void setDefaultCertificate(String value)
	{
		if ( value == null )
			value = "";

		SystemProperties.getInstance().setDefaultClientCertificate( value );
	}


	public String getDatasetName()
	{
		return SystemProperties.getInstance().getClientCertificateDataset();
	}


	public void setDatasetName(String value)
	{
		SystemProperties.getInstance().setClientCertificateDataset( value );
	}


	public String getDatasetColumn()
	{
		return SystemProperties.getInstance().getClientCertificateDatasetColumn();
	}


	public void setDatasetColumn( String value)
	{
		SystemProperties.getInstance().setClientCertificateDatasetColumn( value );
	}


	public String getDatasetPasswordColumn()
	{
		return SystemProperties.getInstance().getClientCertificateDatasetPasswordColumn();
	}


	public void setDatasetPasswordColumn( String value)
	{
		// Null becomes an empty string and other values are trimmed, whereas setDatasetColumn
		// stores its value exactly as given.
		if ( value == null )
		{
			value = "";
		}
		else
		{
			value = value.trim();
		}

		SystemProperties.getInstance().setClientCertificateDatasetPasswordColumn( value );
	}


	public String getDefaultCertificatePassword()
	{
		String value = SystemProperties.getInstance().getDefaultClientCertificatePassword();
		// Trimmed on read while setDefaultCertificatePassword stores the value untrimmed, so
		// leading or trailing spaces in a password never reach the keystore.
		value = value.trim();
		return value;
	}


	public void setDefaultCertificatePassword(String value)
	{
		if ( value == null )
			value = "";

		SystemProperties.getInstance().setDefaultClientCertificatePassword( value );
	}


	public KeyManagerFactory loadKeyManagerFactory(String strFile, String strPasswd)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
					NoSuchProviderException, UnrecoverableKeyException
	{
		// Throws FileNotFoundException before anything is opened when the resolved file is
		// missing.
		if ( ! containsFile( strFile ) )
			throw new FileNotFoundException();

		// The same passphrase opens the PKCS12 store and recovers its private key in the SunX509
		// factory from the SunJSSE provider, so a file whose key password differs from its store
		// password fails in init.
		final char[] passphrase = strPasswd.toCharArray();

		KeyStore ks = loadKeystore( strFile, strPasswd );
		KeyManagerFactory keyManagerFactory =
				KeyManagerFactory.getInstance("SunX509", "SunJSSE" );
		keyManagerFactory.init( ks, passphrase );
		return keyManagerFactory;
	}


	@Override
	public KeyStore loadKeystore(String strFile, String strPasswd)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
	{
		// Returns null instead of throwing for a missing file; loadKeyManagerFactory checks first,
		// so it never receives that null.
		if ( ! containsFile( strFile ) )
			return null;

		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		// With an empty suffix the path is the directory plus the name as given, so names must
		// carry any extension. The stream is closed in the finally block even when load fails, for
		// example on a wrong password.
		FileInputStream in = new FileInputStream( getFileAndPathName( strFile ) );
		try
		{
			ks.load( in, strPasswd.toCharArray() );
		}
		finally
		{
			in.close();
		}
		return ks;
	}


	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// CERTIFICATE INTERFACE												 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	//	The following methods deal with accessing the client certificates
	//	during a playback.

	public synchronized String getNextKeyStoreFilename( ParameterProvider provider )
			throws OutOfDataError
	{
		String strKeystore = null;

		// Style 0 yields null, style 1 the configured default name, and style 2 the value from the
		// configured dataset column for this provider. Any other style, or style 2 without a
		// provider, leaves null. The style is read from SystemProperties again at each test.
		if ( getPlaybackStyle() == NO_CERTIFICATE  )
		{
			strKeystore = null;
		}
		else if ( getPlaybackStyle() == RECORDING_CERTIFICATE )
		{
			strKeystore = getDefaultCertificateName();
		}
		else if ( (getPlaybackStyle() == UNIQUE_CERTIFICATE) && ( provider != null ) )
		{
			// OutOfDataError from the provider passes straight to the caller.
			strKeystore = provider.getValue( new ParamID( getDatasetName(), getDatasetColumn() ) );
		}

		// Controlled by the debug flag ClientCertificateManager.dump_client_certs, read once when
		// the class loads.
		if ( _debug_certificates )
		{
			Debug.log.out( "ClientCertificateManager: " +
					"getNextKeyStoreFilename() returns " + strKeystore );
		}

		return strKeystore;
	}



	public synchronized String getNextKeyStorePassword( ParameterProvider provider ) throws OutOfDataError
	{
		String strPasswd = null;

		// Mirrors getNextKeyStoreFilename branch for branch but reads the password column, and
		// does not log.
		if ( getPlaybackStyle() == NO_CERTIFICATE )
		{
			strPasswd = null;
		}
		else if ( getPlaybackStyle() == RECORDING_CERTIFICATE )
		{
			strPasswd = getDefaultCertificatePassword();
		}
		else if ( (getPlaybackStyle() == UNIQUE_CERTIFICATE) && ( provider != null ) )
		{
			strPasswd = provider.getValue( new ParamID( getDatasetName(), getDatasetPasswordColumn() ) );
		}

		return strPasswd;
	}


	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// File I/O	|															 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	public void importCertificates( File[] files, FilenameFilter filter ) throws IOException
	{
		// Directory arguments contribute only their filter-matching entries, one level deep; plain
		// file arguments are copied without consulting the filter. A failed copy ends the loop
		// with an IOException and leaves earlier copies in place.
		for (int i=0; i<files.length; i++)
		{
			File file = files[i];
			if ( file.isDirectory() )
			{
				File[] fFileArray = file.listFiles(filter);
				for (int j=0; j<fFileArray.length; j++)
				{
					File output_file = new File( getDirectory() + File.separator + fFileArray[j].getName() );
					FileUtilities.copyFile(fFileArray[j], output_file);
				}
			}
			else
			{
				File output_file = new File( getDirectory() + File.separator + files[i].getName() );
				FileUtilities.copyFile(files[i], output_file);
			}
		}

	}


	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// PROTECTED INTERFACE													 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	private String getClientCertificateFilename( ParameterProvider provider )
		throws com.aldelix.param.OutOfDataError
	{
		ClientCertificateManager csm = ClientCertificateManager.getInstance();
		String strClientCertFilename = null;
		// With no provider the default certificate is used whatever the playback style, even style
		// 0; with a provider the style decides.
		if ( provider == null )
		{
			strClientCertFilename = csm.getDefaultCertificateName();
		}
		else
		{
			strClientCertFilename = csm.getNextKeyStoreFilename( provider );
		}

		return strClientCertFilename;
	}


	private String getClientCertificatePassword( ParameterProvider provider )
		throws com.aldelix.param.OutOfDataError
	{
		ClientCertificateManager csm = ClientCertificateManager.getInstance();
		String strClientCertPassword = null;

		if ( provider == null )
		{
			strClientCertPassword = csm.getDefaultCertificatePassword();
		}
		else
		{
			strClientCertPassword = csm.getNextKeyStorePassword( provider );
		}

		return strClientCertPassword;
	}


	public KeyManagerFactory getNextClientCertificate( ParameterProvider provider ) throws OutOfDataError, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException
	{
		// Both lookups run before the pool is consulted; if either yields null, as under style 0,
		// the result is null rather than an exception.
		return getCertificateFromPool( getClientCertificateFilename( provider ), getClientCertificatePassword( provider ) );
	}


	public KeyManagerFactory getDefaultClientCertificate()
			throws GeneralSecurityException, IOException
	{
		// Returns null when no default certificate name is configured.
		return getCertificateFromPool( getDefaultCertificateName(), getDefaultCertificatePassword() );
	}

	public int getPlaybackStyle()
	{
		return SystemProperties.getInstance().getClientCertificatePlaybackStyle();
	}

	@Deprecated
	public boolean playbackStyleIncludesDynamicContent()
	{
		// Starts true, so a style outside 0 to 2 counts as dynamic content.
		boolean bDynamicContent = true;

		switch ( getPlaybackStyle() )
		{
			case RECORDING_CERTIFICATE:
			case NO_CERTIFICATE:
				bDynamicContent = false;
				break;
			case UNIQUE_CERTIFICATE:
				bDynamicContent = true;
				break;
		}

		return bDynamicContent;

	}

	public void setPlaybackStyle( int style )
	{
		SystemProperties.getInstance().setClientCertificatePlaybackStyle( style );
	}

	@Override
	public String getSuffix() { return ""; }

	@Override
	public String getDirectory()
	{
		// getFileAndPathName appends file names straight onto this string, so the resolved name
		// must end with a separator.
		String directory_name =
		   SystemProperties.resolveDirectoryName( SystemProperties.getPreferencesFileLocation(),
			               ClientCertificateManager.PREFS_CLIENT_CERT_PATH );
		directory_name = directory_name.replace('/',File.separatorChar);
		File directory = new File( directory_name );
		// mkdir creates only the last level, so a missing parent leaves the directory absent; the
		// name is returned either way.
		if ( ! directory.exists()  )
			directory.mkdir();

		return directory_name;
	}

	public void testDefaultCertificate()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InterruptedException, CertificateLoadException
	{
		testCertificate( getDefaultCertificateName(), getDefaultCertificatePassword() );
	}


	public void testCertificate( String strKeystoreName, String strPassword )
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InterruptedException, CertificateLoadException
	{
		// Only checks that the file exists and that the PKCS12 store opens with the password; no
		// KeyManagerFactory is built and the cache is neither read nor filled.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		String strFilename = getFileAndPathName( strKeystoreName );
		File key_file = new File( strFilename );
		if ( ! key_file.exists() )
			throw new CertificateLoadException( TextFactory.getText( "ClientCertificateManager.file_not_found" ) + key_file.getName(), null );

		FileInputStream in = null;
		try
		{
			in = new FileInputStream( key_file );
			ks.load( in, strPassword.toCharArray() );
		}
		catch ( IOException e )
		{
			// KeyStore.load reports a wrong password as an IOException as well, so unreadable
			// files and bad passwords both end up here, wrapped with the file name.
			Debug.log.out( "ClientCertificateManager.testCertificate() - unable to load keystore.", e );
			throw new CertificateLoadException(
				TextFactory.getText( "ClientCertificateManager.file_not_opened", new Object[] { key_file.getName(), strPassword } ), e );
		}
		finally
		{
			if ( in != null )
			{
				try
				{
					in.close();
				}
				catch ( IOException e )
				{
					// nothing more can be done with the stream
				}
			}
		}

	}


	public boolean deleteCertificate( String keystore_name )
	{
		boolean has_been_deleted = false;

		// True means the file existed when checked; the return value of File.delete is not
		// consulted.
		File cert_file = new File( getFileAndPathName( keystore_name )  );
		if ( cert_file.exists() )
		{
			cert_file.delete();
			has_been_deleted = true;
		}

		return has_been_deleted;
	}


	public void testCertificates( String strDatastore, String strColumnName,
	                              String strPasswordName )
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InterruptedException, CertificateLoadException
	{
		/**
		 * Find the data set.
		 */
		DataSet selected_set = null;
		// The first dataset whose name matches is used; with no match rows stays 0 and nothing is
		// tested.
		for (DataSet set : _datasets)
		{
			if ( set.getName().equals( strDatastore ) )
			{
				selected_set = set;
				break;
			}
		}

		int rows = 0;
		if ( selected_set != null )
		{
			rows = selected_set.getNumberRows();
		}

		// Rows are tested in order and the first failing certificate throws, so the rows after it
		// go unchecked.
		for (int i=0; i<rows; i++)
		{
			String strCertName = selected_set.getValue( strColumnName, i );
			String strPasswd = selected_set.getValue( strPasswordName, i );

			// stripSuffix also trims the name, which keeps surrounding spaces out of the path
			// built by getFileAndPathName.
			strCertName = stripSuffix( strCertName );

			testCertificate( strCertName, strPasswd );
		}
	}


	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// ATTRIBUTES															 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	public static final int NO_CERTIFICATE = 0;
	/**
	 * Playback style codes stored in SystemProperties and compared by getNextKeyStoreFilename and
	 * getNextKeyStorePassword.
	 */
	public static final int RECORDING_CERTIFICATE = 1;
	public static final int UNIQUE_CERTIFICATE = 2;

	/**
	 * Localized text that getDefaultCertificateName treats the same as an empty setting.
	 */
	public static String NONE = TextFactory.getText( "<none>" );

	private List<DataSet> _datasets;

	/**
	 * Separate from the inherited _map of KeyStoreManager: this one caches KeyManagerFactory
	 * objects for getCertificateFromPool, while the inherited get caches KeyStore objects in the
	 * other.
	 */
	private HashMap _map = new HashMap();

	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// DEBUG STUFF															 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	public static boolean _debug_certificates =
        com.aldelix.util.DebugProperties.getDebugState
		("ClientCertificateManager.dump_client_certs");

}
