package com.aldelix.io;

import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;

public class WPTFileUtilities
{
	/**
	 * Serializes an object to the specified preference file. On failure
	 * the destination is deleted.
	 */
	public static void saveObjectToFile(
		Serializable object, PreferenceFile file
	)
		throws IOException
	{
		OutputStream file_out = file.openDestination();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream( new BufferedOutputStream(file_out, 2048) );
			oos.writeObject( object );
			oos.close();
		}
		catch ( IOException ie )
		{
			try { file_out.close(); }
			catch ( IOException e )	{ }
			file.deleteDestination();
			throw ie;
		}
	}
	
	/**
	 * Reads a serialized object from the specified URL.
	 */
	public static Object readObjectFromFile( URL source )
		throws ClassNotFoundException, IOException
	{
		Object result;
		InputStream file_in = source.openStream();
		try
		{
			ObjectInputStream in = new ObjectInputStream( new BufferedInputStream(file_in, 2048) );
			result = in.readObject();
			in.close();
			return result;
		}
		catch ( IOException ie )
		{
			try { file_in.close(); }
			catch ( IOException e ) { }
			throw ie;
		}
		catch ( ClassNotFoundException ce )
		{
			try { file_in.close(); }
			catch ( IOException e ) { }
			throw ce;
		}
	}
	
	/**
	 * Returns the folder in which preference files will be stored,
	 * creating it if necessary. If this method returns <code>null</code>,
	 * then the folder could not be created.
	 */
	public static File getPrefsFolder()
	{
		File file = PREFS_FOLDER_PATH.getFile();
		
		if ( !file.exists() )
		{
			boolean success = file.mkdir();
			if ( !success )
				return null;
		}
		
		return file;
	}
	
	/** Name of the preferences folder in the user's home directory. */
	private static final String WP_FOLDER = ".peltanor";
	public static final SimpleFilePath PREFS_FOLDER_PATH =
			new FilePath( SystemFileBase.USER_HOME, WP_FOLDER );
}
