package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.param.DataSet;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TrainerFile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads and writes the aldeLix file (.wpt). The data itself is stored
 * in a TrainerFile.
 */

public class WptRepository implements Repository {
	/**
	 * File name extension used for repository files.
	 */
	static public final String DEFAULT_FILE_EXTENSION = ".wpt";

	/**
	 * No source is set until open() or setSource() is called. getFilePath, getShortName and
	 * toString need one.
	 */
	public WptRepository() {
		super();
	}

	/**
	 * Create a repository object referring to a trainer repository file that
	 * doesn't exist yet.
	 */
	public WptRepository(File trn_file) {
		// This repository refers to a file that may not exist yet, with empty contents until it is
		// saved.
		_source = trn_file;
		_trainer_file = new TrainerFile();
	}

	/**
	 * Wraps existing data with no source file.
	 */
	public WptRepository(TrainerFile tf) {
		_trainer_file = tf;
	}

	/**
	 * Open a trainer repository.
	 *
	 * @param   file           The file to be opened
	 *
	 * @throws java.io.IOException
	 */
	public void open(File file, FileInputProgressListener listener) throws IOException, ClassNotFoundException {
		// Source and data are replaced before reading. If the read fails, this object is left
		// holding the new path and partial data.
		_source = file;
		_trainer_file = new TrainerFile();

		// Marks this thread as reading a repository so code running inside restoreFromDisk can
		// check isInRepositoryDeserialization(). The finally block clears the mark even when the
		// read fails.
		DESERIALIZATION_IN_PROGRESS.set(this);
		try {
			_trainer_file.restoreFromDisk(_source, listener);
		}
		finally {
			DESERIALIZATION_IN_PROGRESS.remove();
		}
    }

	/**
	 * Get a copy of the list of Testcases in this repository
	 */
	@Override
	public List<HTTPTestCase> getTestcaseList() {
		// Returns a copy. Adding to it or removing from it does not change the repository; use
		// addTestcase or removeTestcase instead.
		final List<HTTPTestCase> copy = new ArrayList<HTTPTestCase>(_trainer_file.getTestCases().size());
		Enumeration<HTTPTestCase> enums = _trainer_file.getTestCases().elements();
		while (enums.hasMoreElements()) {
			copy.add(enums.nextElement());
		}
		return copy;
	}
	
	/**
	 * Add a Testcase
	 *
	 * @param testCase
	 */
	@Override
	public void addTestcase(HTTPTestCase testCase) {
		_trainer_file.getTestCases().addElement(testCase);
		// Listeners are told only after the underlying collection has changed. Every add and
		// remove below follows the same order.
		_listener.itemAdded(this, testCase);
	}

	/**
	 * Remove Testcase from this repository
	 *
	 * @param   testCase   The Testcase to remove
	 *
	 */
	@Override
	public void removeTestcase(HTTPTestCase testCase) {
		_trainer_file.getTestCases().removeElement(testCase);
		_listener.itemRemoved(this, testCase);
	}

	/**
	 * Given a testcase name, return the HTTPTestCase from this repository
	 *
	 * @param name
	 * @return the testcase, or null if there is none
	 */
	@Override
	public HTTPTestCase getTestCase(String name) {
		Enumeration<HTTPTestCase> enums = _trainer_file.getTestCases().elements();
		while (enums.hasMoreElements()) {
			HTTPTestCase tc = enums.nextElement();
			// When several testcases share a name, the first one in file order is returned.
			if (tc.getName().equals(name)) {
				return tc;
			}
		}
		return null;
	}

	@Override
	public List<DataSet> getDatasetList() {
		final List<DataSet> copy = new ArrayList<DataSet>(_trainer_file.getParameters().size());
		Enumeration<DataSet> enums = _trainer_file.getParameters().elements();
		while (enums.hasMoreElements()) {
			copy.add(enums.nextElement());
		}
		return copy;
	}

    /**
     * Retrieve a dataset by name
     *
     * @param name The name of the dataset
     * @return The data set (null if no such dataset)
     */

	@Override
    public DataSet getDataset(String name) {
        return _trainer_file.getParameters().getDataSet(name);
    }

	/**
	 * Add a Parameter
	 *
	 * @param dataSet
	 */
	@Override
	public void addDataset(DataSet dataSet) {
		_trainer_file.getParameters().addParameters(dataSet);
		_listener.itemAdded(this, dataSet);
	}

	/**
	 * Remove Parameter from this repository
	 *
	 * @param   parameters   The DataSet to remove
	 *
	 */
	@Override
	public void removeDataset(DataSet parameters) {
		_trainer_file.getParameters().removeParameters(parameters);
		_listener.itemRemoved(this, parameters);
	}

	@Override
	public LoadProfile getLoadtest(String name) {
		return _trainer_file.getProfiles().getLoadProfile(name);
	}

	@Override
	public List<LoadProfile> getProfileList() {
		final List<LoadProfile> copy = new ArrayList<LoadProfile>(_trainer_file.getProfiles().size());
		Enumeration<LoadProfile> enums = _trainer_file.getProfiles().elements();
		while (enums.hasMoreElements())
			copy.add(enums.nextElement());
		return copy;
	}


	@Override
	public void addProfile(LoadProfile profile) {
		_trainer_file.getProfiles().addElement(profile);
		_listener.itemAdded(this, profile);
	}

	@Override
	public void removeProfile(LoadProfile profile) {
		_trainer_file.getProfiles().removeElement(profile);
		_listener.itemRemoved(this, profile);
	}

	@Override
	public LoadtestResult getTestResult(String name) {
		for (LoadtestResult result: _trainer_file.getLoadtestResults()) {
			if (result.getName().equals(name))
				return result;
		}
		return null;
	}

	@Override
	public List<LoadtestResult> getTestResultList() {
		// Unlike the other list getters, this returns the live list, so changes made through it
		// skip the listeners.
		return _trainer_file.getLoadtestResults();
	}

	@Override
	public void addLoadtestResult(LoadtestResult result) {
		_trainer_file.getLoadtestResults().add(result);
		_listener.itemAdded(this, result);
	}

	@Override
	public void removeLoadtestResult(LoadtestResult result) {
		_trainer_file.getLoadtestResults().remove(result);
		_listener.itemRemoved(this, result);
	}

	@Override
	public String getFilePath() { return _source.toString(); }

	@Override
	public String getShortName() {
		final String file_path = _source.toString();
		final String sep = System.getProperty("file.separator");
        // For C:\dir\MyWpt.wpt with a backslash separator, the last separator is at index 6, so
        // the result is MyWpt.wpt. When there is no separator the index becomes 0 and the whole
        // path is returned. When the path ends with a separator the whole path is returned as
        // well.
        final int sep_location = file_path.lastIndexOf(sep) + 1;
		if (sep_location < file_path.length())
			return file_path.substring(sep_location, file_path.length());
		else
			return file_path;
	}

	@Override
	public void close() {
		// Only the data is dropped; the source, write mode and listeners are kept.
		_trainer_file = null;
	}

	/**
	 * Get the file where this repository is saved.
	 *
	 * @return The File object for this repository. The return value will be null if this is
	 * a new repository that has never been saved.
	 */
	public File getFile() {
		return _source;
	}

	/**
	 * Save the contents of this repository to disk
	 *
	 * @throws java.io.IOException If errors occur while writing the file
	 */
	public void save() throws IOException {
		// A null source makes RepositorySaveOperation throw IllegalArgumentException.
		save(_source);
	}

	/**
	 * Save the contents of this repository to disk.
	 * The given file becomes the source of this repository.
	 *
	 * @param file
	 * @throws java.io.IOException
	 */
	public void save(File file) throws IOException, FileNotFoundException {
		final RepositorySaveOperation save_operation = new RepositorySaveOperation(this, file, null, null);
		// Saves synchronously on the caller's thread, outside the save manager's queue. The file
		// becomes this repository's source only if the save succeeds.
		save_operation.saveAndNotify();
	}

	void saveTrainerFile(File file, iProcessListener listener)
	throws IOException {
		_trainer_file.saveToDisk(file, listener);
	}

	public void setSource(File source) {
		if (source == null)
			throw new NullPointerException("source");
        _source = source;
    }

	/**
	 * Whether the repository should be saved when it is closed at shutdown.
	 */
	public boolean shouldSaveOnShutdownClose() {
		return _save_on_close;
	}

	public void setSaveOnShutdownClose(boolean save) {
		_save_on_close = save;
	}

	/**
	 * Show the format version that the repository was loaded as.
	 */
    public int getLastSavedFormatVersion() {
		return _trainer_file.getVersion();
    }

	/**
	 * Show the format version that the repository will be saved as.
	 */
    public int getNextSaveFormatVersion() {
		return TrainerFile.getCurrentVersion();
    }

    public String toString() {
		return getFilePath();
	}

	@Override
	public boolean isWriteEnabled() {
		// The first answer is cached, so later permission changes on disk are not seen unless
		// setReadOnly is called.
		if (_write_mode != null)
			return _write_mode;

        final File file = _source;
        boolean write_enabled;
        try {
            // A file that does not exist yet counts as writable, so a new repository can be saved
            // for the first time.
            write_enabled = file == null || !file.exists() || file.canWrite();
        }
        catch (SecurityException ex) {
            write_enabled = false;
        }
        _write_mode = write_enabled;
        return write_enabled;
    }

	public boolean setReadOnly(boolean read_only) {
		final Boolean was_write_enabled = _write_mode;
        _write_mode = !read_only;
		// True only when a known mode was actually flipped. For example, writable and then
		// read_only=true gives true. An undetermined earlier mode always gives false.
		return was_write_enabled != null && (was_write_enabled.booleanValue() == read_only);
	}

    public static final boolean isInRepositoryDeserialization() {
        return DESERIALIZATION_IN_PROGRESS.get() != null;
    }

	@Override
	public void addRepositoryListener(RepositoryListener listener) {
		_listener_manger.addTarget(listener);
	}
	
	@Override
	public void removeRepositoryListener(RepositoryListener listener) {
		_listener_manger.removeTarget(listener);
	}
	
	/**
	 * Field initializers run in textual order, so this dispatcher must be declared before
	 * _listener, which is built from it.
	 */
	private MethodDispatcher _listener_manger
	     = new MethodDispatcher(RepositoryListener.class);

	protected RepositoryListener _listener
    = (RepositoryListener) MethodDispatcher.getImplementation(_listener_manger);

    /**
     * This initializer runs before every constructor body. The File constructor and open() then
     * replace it with their own TrainerFile.
     */
    private TrainerFile _trainer_file = new TrainerFile();

	private File _source = null;
    private boolean _save_on_close = true;


	/**
	 * Cached write mode; null until it has been determined or set.
	 */
	private Boolean _write_mode = null;

	/**
	 * Per-thread, so a read in progress on one thread does not affect the check on other threads.
	 */
	private static final ThreadLocal<WptRepository> DESERIALIZATION_IN_PROGRESS = new ThreadLocal<WptRepository>();
}
