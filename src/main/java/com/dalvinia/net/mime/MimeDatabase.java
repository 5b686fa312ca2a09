package com.dalvinia.net.mime;

import com.dalvinia.net.http.MimeTypeMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * Provides methods that retrieves MIME-type and related information for a file
 * extension
 *
 */
public abstract class MimeDatabase {
	
	/**
	 * Gets the MIME type associated with the given extension.
	 * 
	 * @param extension					extension whose MIME type is desired.
	 *                        
	 * @return the MIME type associated with the given extension or null if a 
	 * 			mapping does not exist.
	 */
	public abstract String getMimeTypeForExtension(String extension);
	
	/**
	 * Determines the known file-extensions associated with a MIME-type.
	 * 
	 * <p> NOTE: There may be extensions that are associated with the specified
	 * 		MIME-type that this method cannot determine
	 * 
	 * @param extensions 	hold return values. Will be added to.
	 * @param mime			the MIME type
	 * @return 				true if at least one extension was found for the 
	 * 						specified MIME type; otherwise, false is returned
	 */
	public abstract boolean collectExtensions(Collection<? super String> extensions, String mime);
	
	/**
	 * Return a normalized form of a file-extension
	 * 
	 * @param extension		extension. A leading '.' is stripped
	 * @return 				normalized, lower-case extension
	 */
	public static String normalizeFileExtension(String extension) {
		// Only one leading '.' is removed, so "..txt" becomes ".txt". A null extension throws
		// NullPointerException.
		if (extension.startsWith(".")) {
			extension = extension.substring(1);
		}
				
		// For example ".TXT" becomes "txt". toLowerCase() uses the root locale.
		return extension.toLowerCase(Locale.ROOT);
	}
	
	/**
	 * If necessary, converts a file extension to one that starts with a '.'
	 * 
	 * @param extension		extension to possibly convert. Should not be null
	 * @return 				file extension with a prepended '.'; the same extension
	 * 						if already begins with a '.'
	 */
	public static String withPrefix(String extension) {
		// For example "txt" becomes ".txt" and an empty string becomes ".".
		if (!extension.startsWith(".")) {
			extension = '.' + extension;
		}
		
		return extension;
	}
	
	/**
	 * Obtain an extensive MimeDatabase
	 * 
	 * <p> The returned instance will have the widest coverage of MIME-types
	 * 
	 * @return MimeDatabase instance
	 */
	public static MimeDatabase getExtensiveDatabase() {
		// MimeTypeMap.INSTANCE is listed first, so its mappings override the system database's for
		// the same extension.
		MimeDatabase db = getSystemDatabase();
		if (db != null) {
			// JoinedDatabase is only used when there is a second source; otherwise the map is
			// returned directly.
			return new JoinedDatabase(MimeTypeMap.INSTANCE, db);
		} else {
			return MimeTypeMap.INSTANCE;
		}
	}
	
	/**
	 * Obtain a MimeDatabase that is based on system settings
	 * 
	 * @return system MimeDatabase instance; null if no such instance can be
	 * 		   determined
	 */
	public static MimeDatabase getSystemDatabase() {
		return null;
	}
	
	/**
	 * Free system resources used by this MimeDatabase
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
	}
	
	private static boolean _emit_error_messages = true;
}
