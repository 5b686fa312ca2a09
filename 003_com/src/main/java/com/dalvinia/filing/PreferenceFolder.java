/*
 * Resolves preference files across an ordered chain of folders: the first folder holds writable
 * destinations and later folders supply fallback sources, the earliest existing one winning. Each
 * PreferenceFile built here has its destination in the first folder. Listing merges all folders so
 * each name appears once.
 */
package com.dalvinia.filing;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PreferenceFolder {

	private final File[] _folder_chain;

	public PreferenceFolder(String relative_path) {
		this(new File(SystemProperties.getPreferencesFileLocation(), relative_path), new File(SystemProperties
				.getConfigFileLocation(), relative_path));
	}

	/** Preferred folder first, system folder last */
	public PreferenceFolder(File...folders) {
		// An empty chain is refused because every lookup uses the first folder as destination.
		if (folders.length == 0)
			throw new IllegalArgumentException();
		_folder_chain = folders;
	}


	public Collection<PreferenceFile> listFiles(String suffix) {
		// One stateful filter is shared across all folders, so a name accepted in an earlier
		// folder is skipped later; createFilter must return a fresh filter per call.
		FilenameFilter filter = createFilter(suffix);
		final int expected_system_file_count = 15;
		Collection<PreferenceFile> all_systems = new ArrayList<PreferenceFile>(expected_system_file_count);

		File folder = _folder_chain[0];
		File[] config_files = folder.listFiles(filter);
		if (config_files != null) {
			for (File file : config_files)
				all_systems.add(getPreferenceFile(file.getName(), file));
		}

		// Names found only in later folders use that file as source and a same-named, not yet
		// existing destination in the first folder.
		for (int index = 1; index < _folder_chain.length; index++) {
			folder = _folder_chain[index];
			config_files = folder.listFiles(filter);
			if (config_files != null) {
				for (File file : config_files) {
					URL url = convert(file);
					if (url != null)
						all_systems.add(new PreferenceFile(url, new File(_folder_chain[0], file.getName())));
				}
			}
		}
		return all_systems;
	}

	public PreferenceFile getPreferenceFile(String relative_name) {
		return getPreferenceFile(relative_name, new File(_folder_chain[0], relative_name));
	}

	private PreferenceFile getPreferenceFile(String relative_name, File dest) {
		URL url = null;
		int index;
		// Searches from the second folder on and stops at the first existing match; the URL stays
		// null when none exists.
		for (index = 1; index < _folder_chain.length && url == null; index++) {
			File child = new File(_folder_chain[index], relative_name);
			if (child.exists())
				url = convert(child);
		}
		return new PreferenceFile(url, dest);
	}


	private static URL convert(final File file) {
		URL url = null;
		try {
			url = file.toURL();
		} catch (MalformedURLException e) {
			Debug.log.out("PreferenceFolder.convert() - error resolving file " + file, e);
		}
		return url;
	}


	protected FilenameFilter createFilter(String suffix) {
		return new PreferenceFileFilter(suffix);
	}

	protected static class PreferenceFileFilter implements FilenameFilter {

		protected PreferenceFileFilter(String suffix) {
			_extension = suffix;
		}


		@Override
		public boolean accept(File dir, String name) {
			// A null suffix accepts every name.
			if (_extension != null  && !name.endsWith(_extension))
				return false;
			if (!_found.add(name))
				return false;
			return true;
		}


		private final Set<String> _found = new HashSet<String>();
		protected final String _extension;
	}




	/**
	 * Synchronized so naming and creating happen as one step for callers sharing this object; if
	 * createNewFile finds the name taken it returns false and an IOException follows.
	 */
	public synchronized PreferenceFile createUniqueFile(String extension, String basename) throws IOException {
		File file = new File(_folder_chain[0], FileUtilities.createUniqueFileName(extension, basename, _folder_chain));
		PreferenceFile retval = new PreferenceFile(null, file);
		retval.verifyPath();
		if (!file.createNewFile())
			throw new IOException("Unable to create file " + file);
		return retval;
	}
}
