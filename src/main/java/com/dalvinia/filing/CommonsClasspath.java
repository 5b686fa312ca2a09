package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Any classes that have no means to access their own jar files should use this
 * enum to store local relative path names and thereby avoid hardcoding these
 * strings throughout the code.
 */
public enum CommonsClasspath implements SimpleFilePath
{

	/**
	 * JAR_FILE is built during class initialization, before other static fields are set.
	 * JAR_FILE_PATH_SPEC works in lookupDefaultJarLocation only because it is a compile-time
	 * constant.
	 */
	JAR_FILE(lookupDefaultJarLocation());

	/**
	 * Volatile so a location set on one thread is seen by readers on other threads.
	 */
	private volatile File _location = null;
	private static final String JAR_FILE_PATH_SPEC = "file:";

	private CommonsClasspath(String default_location)
	{
		setLocalLocation(default_location);
	}

	public void setLocalLocation(String path)
	{
		setLocalLocation(new File(path));
	}
	
	public void setLocalLocation(File path)
	{
		if(path==null) throw new NullPointerException();
		_location=path;
	}

	@Override
	public File getFile()
	{
		return _location;
	}

    /**
     * Find the default jar location.  If this class was loaded from a jar file, that jar's path is used;
     * otherwise the default relative path "com.dalvinia.common-minimal/com.dalvinia.common-minimal.jar"
     * is returned, which may not resolve to an existing file.
     *
     * @return a String representing the path to the default jar file.
     */
	private static String lookupDefaultJarLocation() 
	{
        String jar_path_internal = "com.dalvinia.common-minimal/com.dalvinia.common-minimal.jar";
        URL url = CommonsClasspath.class.getClassLoader().getResource(CommonsClasspath.class.getName().replace('.', '/') + ".class");
        if (url != null && url.getProtocol().equalsIgnoreCase("jar"))
        {
        	try
        	{
	            // For a jar URL such as "jar:file:/opt/lib/x.jar!/com/...class", the path is
	            // "file:/opt/lib/x.jar!/com/...class". Cutting between "file:" and '!' leaves
	            // "/opt/lib/x.jar", which is then URL-decoded (so %20 becomes a space).
	            String myPath = url.getPath();
	            final int lengthOfJarFileSpec = JAR_FILE_PATH_SPEC.length();
				// Case-insensitive prefix test; a jar that is not on a file: URL keeps the default
				// relative path.
				if (myPath.regionMatches(true, 0, JAR_FILE_PATH_SPEC, 0, lengthOfJarFileSpec))
	            {
	                // get the path to JUST the jar, i.e. the part between "file:" and the "!" separator
	                int endIndex = myPath.indexOf('!', lengthOfJarFileSpec);
	                if (endIndex >= 0)
	                {
	                    myPath = myPath.substring(lengthOfJarFileSpec, endIndex);
	                    jar_path_internal = URLDecoder.decode(myPath.replace("+", "%2B"), "UTF-8");
	                }
	            }
        	}
        	catch (UnsupportedEncodingException e) 
        	{
				// On failure the default relative path is kept.
				Debug.log.out("Unable to decode URL " + url, e);
			}
        }
        
        // Default location should be in OS format 
        jar_path_internal = jar_path_internal.replace('/', File.separatorChar);
        
        return jar_path_internal;
    }
}
