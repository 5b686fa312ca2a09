package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Classpath static values for driver files.
 */
public enum UtilsClasspath
    implements SimpleFilePath
{
    /** Location of the utils jar file */
    JAR_FILE(lookupDefaultJarLocation()),
    /** Root of locally installed plugin */
    PLUGIN_ROOT(".");
    

    /**
     *  Location of the supporting jars under the plugin root.
     */
    public static final SimpleFilePath UTILS_LIB_FOLDER = new FilePath(PLUGIN_ROOT, "lib");

    /**
     *  Location of the utils webdriver artifacts.
     */    
    public static final SimpleFilePath UTILS_WEBDRIVER_FOLDER = new FilePath(PLUGIN_ROOT, "webdriver");

    /** Location of the plug-in's own class files, pushed to server agents with the jars. */
    public static final SimpleFilePath CLASSES_FOLDER = new FilePath(PLUGIN_ROOT, "classes");

    /**
     * The location of the utils under the plugins root component.
     */
    public static final SimpleFilePath STAND_ALONE_UTILS_FOLDER;

    
    /**
     *  The file in the utils folder that contains information about the version.
     */
    public static final SimpleFilePath VERSION_FILE;

    
    /**
     * Utilities classpath enum.
     * @param default_value	The defaulted path value.
     */
    private UtilsClasspath(String default_value)
    {
        // The enum constants are built before the other static fields, so this runs with only the
        // path given by each constant.
        setLocalLocation(default_value);
    }

    public void setLocalLocation(String location)
    {
        setLocalLocation(new File(location));
    }

    public void setLocalLocation(File location)
    {
        // A null location is rejected, so getFile never returns null once a constant is built.
        if (location == null) { throw new NullPointerException(); }
        _location = location;
    }

    @Override
    public File getFile()
    {
        return _location;
    }

    /**
     * Calculates the default location of the current jar file. This value is
     * either the default relative jar path or, when this class is loaded from
     * a jar, the decoded file path of that jar.
     * 
     * @return	The jar file path.
     */
    private static String lookupDefaultJarLocation()
    {
        String path = "com.dalvinia.util/com.dalvinia.util.jar";
        final Class<?> target = UtilsClasspath.class;
        URL location = target.getClassLoader().getResource(target.getName().replace('.', '/') + ".class");
        // When the class is loaded from a class folder rather than a jar, the default relative
        // path is kept.
        if ((location != null) && location.getProtocol().equalsIgnoreCase("jar"))
        {
            try
            {
                String url_path = location.getPath();
                // This runs while JAR_FILE is being built, before the other static fields are set.
                // It works only because JAR_FILE_PATH_SPEC is a compile-time constant.
                int jf_len = JAR_FILE_PATH_SPEC.length();
                if (url_path.regionMatches(true, 0, JAR_FILE_PATH_SPEC, 0, jf_len))
                {
                    // The '!' ends the jar path. For example, "file:/opt/a%20b/u.jar!/com/x.class"
                    // becomes "/opt/a b/u.jar" after decoding.
                    int bang_idx = url_path.indexOf('!', jf_len);
                    if (bang_idx >= 0)
                    {
                        url_path = URLDecoder.decode(url_path.substring(jf_len, bang_idx).replace("+", "%2B"), "UTF-8");
                        path = url_path;
                    }
                }
            }
            catch (UnsupportedEncodingException uee)
            {
                // On failure the default relative path is returned.
                Debug.log.out("Unable to decode URL " + location, uee);
            }
        }
        return path.replace('/', File.separatorChar);
    }

    /** The location of this entry */
    private volatile File _location = null;

    /** The starting string for a file URL path */
    private static final String 	JAR_FILE_PATH_SPEC 	= "file:";


    /**
     * This block runs after the enum constants exist, so PLUGIN_ROOT is already set.
     */
    static
    {
        STAND_ALONE_UTILS_FOLDER = new FilePath(PLUGIN_ROOT, "com.dalvinia.util");
        VERSION_FILE = new FilePath(STAND_ALONE_UTILS_FOLDER, "version.txt");
    }
	
	
}
