/*
 * Abstract base for a directory of key store files: subclasses supply the directory, a file suffix
 * and how one file is loaded. The base class turns bare names into full paths, lists and strips
 * names, and caches loaded stores. getFileAndPathName is the one rule mapping a name to a path,
 * and containsFile and the subclass loaders rely on it.
 */
package com.aldelix.net.ssl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This represents a collection of key stores.
 */
public abstract class KeyStoreManager extends com.aldelix.process.Process
{

	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// CERTIFICATE MANAGEMENT INTERFACE										 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	public KeyStore get(String strFile, String strPasswd)
			throws KeyStoreException, FileNotFoundException, IOException,
			NoSuchAlgorithmException, GeneralSecurityException, InvalidKeyException,
			InterruptedException, SignatureException
	{
		KeyStore ks = null;
		// Cached by file name only, so on a hit the password is ignored; a null from loadKeystore
		// is cached as well, so later calls return null without loading again.
		if ( _map.containsKey( strFile ) )
		{
			ks = (KeyStore) _map.get( strFile );
		}
		else
		{
			ks = loadKeystore( strFile, strPasswd );
			_map.put( strFile, ks );
		}

		return ks;
	}


	public boolean containsFile( String strHost )
	{
		File keyFile = new File( getFileAndPathName( strHost ) );
		return keyFile.exists();
	}


	protected void checkDirectory()
	{
		File directory = new File( getDirectory() );
		if ( ! directory.exists() )
		{
			// mkdirs also creates any missing parent directories.
			directory.mkdirs();
		}
	}


	public File[] getKeyStoreFiles()
	{
		File directory = new File( getDirectory() );
		File[] dirArray = directory.listFiles();

		String suffix = getSuffix();

		ArrayList list = new ArrayList();
		// listFiles returns null when the directory is missing or unreadable, which gives an empty
		// array.
		if ( dirArray != null )
		{
			for (int i=0; i<dirArray.length; i++)
			{
				File file = dirArray[i];
				// Subdirectories are included too whenever their names end with the suffix.
				if ( file.getName().endsWith( suffix ) )
				{
					list.add(file);
				}
			}
		}

		File[] dirOut = new File[list.size()];
		for (int i=0; i<dirOut.length; i++)
		{
			dirOut[i] = (File) list.get( i );
		}

		return dirOut;
	}


	public String stripSuffix( String strFile )
	{
		// Trims first, then cuts at the last occurrence of the suffix: with suffix .ks, " host.ks"
		// becomes "host".
		String suffix = getSuffix();
		strFile = strFile.trim();
		if ( strFile.endsWith( suffix ) )
		{
			int index = strFile.lastIndexOf( suffix );
			strFile = strFile.substring( 0, index );
		}

		return strFile;
	}


	public String[] getKeyStoreFilenames( boolean bStripSuffix )
	{
		File[] fDir = getKeyStoreFiles();
		String[] strArray = new String[ fDir.length ];

		for (int i=0; i<fDir.length; i++)
		{
			String strFile = fDir[i].getName();
			strArray[i] = bStripSuffix ? stripSuffix( strFile ) : strFile;
		}

		return strArray;
	}


	public String getFileAndPathName( String strFilename )
	{

		// Prefixes the directory unless the name already starts with it, then appends the suffix
		// if absent: with directory /p/c/ and suffix .ks, "host" gives /p/c/host.ks and
		// /p/c/host.ks stays unchanged. No separator is inserted between directory and name.
		String suffix = getSuffix();
		if ( ! strFilename.startsWith( getDirectory() ) )
		{
			strFilename = getDirectory() + strFilename;
		}

		if ( ! strFilename.endsWith( suffix ) )
		{
			strFilename += suffix;
		}

		return strFilename;
	}


	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// ATTRIBUTES															 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	public abstract String getDirectory();

	public abstract String getSuffix();

	protected abstract KeyStore loadKeystore(String strFile, String strPasswd)
			throws GeneralSecurityException, FileNotFoundException, IOException,
					NoSuchAlgorithmException, CertificateException,
					InterruptedException;


	/**
	 * Cache for get, keyed by the file name as passed, not by the resolved path.
	 */
	protected HashMap _map = new HashMap();

}
