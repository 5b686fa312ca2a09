/*
 * Pairs a read-only source URL for a preference file with a writable destination file. Reads use
 * the destination once it exists and otherwise the installed source; writes go to the destination,
 * creating missing parent folders first. The path-based constructor looks for the source in the
 * config folder and then on the classpath under config/.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PreferenceFile {

	private final File _destination;
	private final URL _source;

	public PreferenceFile(String relative_system_path) {
		this(lookupSource(relative_system_path), new File(SystemProperties.getPreferencesFileLocation(),
				relative_system_path));
	}

	public PreferenceFile(File config_link, String default_name_prefix, String suffix) throws IOException {
		// A temp file is created only to get a unique name and then deleted, so the destination
		// starts out absent and isDestinationCurrentSource is false until something is written.
		this((config_link != null ? config_link.toURL() : null), File.createTempFile(default_name_prefix, suffix));
		_destination.deleteOnExit();
		_destination.delete();
	}


	PreferenceFile(URL source, File destination) {
		_source = source;
		_destination = destination;
	}

	public File getDestination() {
		return _destination;
	}


	/**
	 * deleteDestination
	 *
	 * @return true when the preferences file does not exist after the method executes
	 */
	public boolean deleteDestination() {
		// Already absent counts as success.
		return !_destination.exists() || _destination.delete();
	}


	public OutputStream openDestination() throws IOException {
		verifyPath();
		return new FileOutputStream(_destination);
	}


	/**
	 * Creates the missing parent folders of the destination.
	 */
	void verifyPath() {
		if (!_destination.exists()) {
			File parent = _destination.getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
		}
	}

	public boolean isRemovable() {
		// Removable only with no installed source, and a destination that is missing or writable.
		return _source == null && (!_destination.exists() || _destination.canWrite());
	}


	public URL getSource() {
		if (isDestinationCurrentSource()) {
			try {
				// If the URL conversion fails, it falls back to the installed source.
				return _destination.toURL();
			} catch (MalformedURLException e) {
				Debug.log.out("PreferenceFile.getSource() for file " + _destination, e);
			}
		}
		return _source;
	}

	public URL getInstalledSource() {
		return _source;
	}


	public InputStream openSource() throws IOException {
		URL src = getSource();
		// No destination and no installed source is reported as FileNotFoundException.
		if (src == null)
			throw new FileNotFoundException();
		return src.openStream();
	}


	public boolean isDestinationCurrentSource() {
		return _destination.exists();
	}

	// config should override whatever is configured in the CLASSPATH


	private static URL lookupSource(String relative_system_path) {
		final String config_file_location = SystemProperties.getConfigFileLocation();
		File file = new File(config_file_location, relative_system_path);
		if (file.exists()) {
			try {
				return file.toURL();
			} catch (MalformedURLException e) {
				Debug.log.out("PreferenceFile(String) error resolving file " + file, e);
			}
		}
		// Not found in the config folder: the classpath resource named by getResourceName is used,
		// or null if there is none.
		return PreferenceFile.class.getClassLoader().getResource(getResourceName(relative_system_path));
	}


	public static final String DEFAULT_PROPERTIES_SUFFIX = ".properties";

	// converts platform separators to resource path separators
	private static String prepForUrl(String str) {
		return str.replace(File.separatorChar, '/');
	}


	private static String getResourceName(String filename) {
		StringBuilder fullname = new StringBuilder(prepForUrl("config/"));
		// Ensures exactly one slash between folder and name; sub\a.properties on Windows becomes
		// config/sub/a.properties.
		if (fullname.charAt(fullname.length() - 1) != '/')
			fullname.append('/');
		fullname.append(prepForUrl(filename));
		return fullname.toString();
	}

}
