/*
 * Keeps a repository's contents in memory as a TrainerFile holding HTTP testcases, browser
 * testcases, datasets, load profiles and loadtest results. Each add or remove changes the
 * TrainerFile's collections and then announces the change through _listener. open() restores the
 * TrainerFile from disk while flagging the current thread as deserializing, then takes an
 * exclusive lock on a ".lock" file beside the source; close() drops the TrainerFile and releases
 * that lock. Static factories pick ExtendedWptRepository or this class for a location. Saving goes
 * through WptRepositorySaveOperation and saveTrainerFile.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.param.DataSet;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.storage.RepositoryLockedException;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the "IN-MEMORY" state of a repository.
 *
 */
public class WptRepository implements Repository
{
	/**
	 * Leaves _source null until setSource or open supplies one, and keeps the TrainerFile created
	 * by the field initializer.
	 */
	public WptRepository()
	{	}

	/**
	 * Nothing is read from f here; the TrainerFile stays empty until open() restores content into
	 * a fresh one.
	 */
	public WptRepository(File f)
	{	_source = f;
		_trainer_file = new TrainerFile(); }
	
	/**
	 * Creates a WptRepository based on an existing TrainerFile.
	 */
	public WptRepository(TrainerFile file)
	{	_trainer_file = file;
}
	
	/**
	 * Populates this repository object from a file, then locks it.  Only use on blank repository objects. 
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public void open(File file, FileInputProgressListener listener) throws IOException, ClassNotFoundException
	{	_source = file;
		_trainer_file = new TrainerFile();
		// While restoreFromDisk runs, isInRepositoryDeserialization returns true on this thread.
		// The finally clears the flag even when the restore throws, so a failed open does not
		// leave it set.
		DESERIALIZATION_IN_PROGRESS.set(this);
		try
		{	_trainer_file.restoreFromDisk(_source, listener); }
		finally
		{	DESERIALIZATION_IN_PROGRESS.remove(); }
		// The lock is taken only after a successful restore; if the restore throws, no lock file
		// is created or held.
		lock(); }

	/**
	 * Becomes true only once close() nulls the TrainerFile; most other methods dereference
	 * _trainer_file and would then throw NullPointerException.
	 */
	@Override
	public boolean isClosed()
	{	return _trainer_file == null; }
	
	// TESTCASES /////////////////////////////////////////////////////////////////////////////////////	
	@Override
	public List<HTTPTestCase> getTestcaseList()
	{	ArrayList<HTTPTestCase> new_list = new ArrayList<HTTPTestCase>(_trainer_file.getTestCases().size());
		// Copies into a new list so callers can change the result without changing the repository;
		// every element is cast to HTTPTestCase.
		Enumeration testcases = _trainer_file.getTestCases().elements();
		while(testcases.hasMoreElements())
			new_list.add((HTTPTestCase) testcases.nextElement());
		return new_list; }
	
	@Override
	public void addTestcase(HTTPTestCase testcase)
	{	_trainer_file.getTestCases().addElement(testcase);
		// The listener is told after the collection has changed, so it sees the new state.
		_listener.itemAdded(this, testcase); }

	/**
	 * Adds a version-generic testcase object (for example, HttpTestcase or BrowserTestcase) 
	 * to the repository. 
	 */
	@Override
	public void addTestcase(ITestcase testcase)
	{	if(testcase instanceof HTTPTestCase)
			addTestcase((HTTPTestCase) testcase);
		else if(testcase instanceof SteppedTestcase)
			addBrowserTestcase((SteppedTestcase) testcase);
		else
			Debug.log.out("WptRepository.addTestcase() - can't add testcase of type: " + testcase.getClass().getSimpleName()); }
	
	/**
	 * Removes a version-generic testcase object (for example, HttpTestcase or BrowserTestcase) 
	 * from the repository. 
	 */
	@Override
	public void removeTestcase(ITestcase testcase)
	{	if(testcase instanceof HTTPTestCase)
			removeTestcase((HTTPTestCase) testcase);
		else if(testcase instanceof SteppedTestcase)
			removeBrowserTestcase((SteppedTestcase) testcase);
		else
			Debug.log.out("WptRepository.removeTestcase() - can't remove testcase of type: " + testcase.getClass().getSimpleName()); }
	
	/**
	 * The listener is notified whether or not the testcase was actually present.
	 */
	@Override
	public void removeTestcase(HTTPTestCase testcase)
	{	_trainer_file.getTestCases().removeElement(testcase);
		_listener.itemRemoved(this, testcase); }
	
	/**
	 * Retrieves the testcase by name, or null if not found.
	 */
	@Override
	public HTTPTestCase getTestCase(String name)
	{	Enumeration testcases = _trainer_file.getTestCases().elements();
		while(testcases.hasMoreElements())
		{	HTTPTestCase tc = (HTTPTestCase) testcases.nextElement();
			// Returns the first testcase whose name is equal, case-sensitively; a null name never
			// matches and gives null.
			if(tc.getName().equals(name))
				return tc; }
		return null; }

	/**
	 * Replays are ignored by this repository:
	 */
	@Override
	public void addReplay(HTTPTestCaseReplay replay)
	{	return; }
	
	/**
	 * Like addReplay, this does nothing, so replays are never stored.
	 */
	@Override
	public void removeReplay(HTTPTestCaseReplay replay)
	{	return; }
	
	// BROWSER TESTCASES /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public BrowserTestcase getBrowserTestcase(String name)
	{	for(BrowserTestcase testcase : getBrowserTestcaseList())
			if(name.equals(testcase.getName()))
				return testcase;
		// Unlike getTestCase, name is the receiver of equals, so a null name throws
		// NullPointerException.
		return null; }

	/**
	 * Returns the TrainerFile's list directly, unlike the copying getters, and addBrowserTestcase
	 * adds to this same list.
	 */
	@Override
	public List<SteppedTestcase> getBrowserTestcaseList()
	{	return _trainer_file.getBrowserTestcases(); }
	
	@Override
	public void addBrowserTestcase(SteppedTestcase testcase)
	{	_trainer_file.getBrowserTestcases().add(testcase);
		_listener.itemAdded(this, testcase); }
	
	@Override
	public void removeBrowserTestcase(SteppedTestcase testcase)
	{	_trainer_file.getBrowserTestcases().remove(testcase);
		_listener.itemRemoved(this, testcase); }

	@Override
	public List<DataSet> getDatasetList()
	{	ArrayList<DataSet> new_list = new ArrayList<DataSet>(_trainer_file.getParameters().size());
		Enumeration datasets = _trainer_file.getParameters().elements();
		while(datasets.hasMoreElements())
			new_list.add((DataSet) datasets.nextElement());
		return new_list; }

	@Override
	public DataSet getDataset(String name)
	{	return _trainer_file.getParameters().getDataSet(name); }

	/**
	 * A dataset already contained is skipped without notification; the other add methods have no
	 * such duplicate check.
	 */
	@Override
	public void addDataset(DataSet dataset)
	{	if(!_trainer_file.getParameters().contains(dataset))
		{	_trainer_file.getParameters().addParameters(dataset);
			_listener.itemAdded(this, dataset); }}

	@Override
	public void removeDataset(DataSet dataset)
	{	_trainer_file.getParameters().removeParameters(dataset);
		_listener.itemRemoved(this, dataset); }

	@Override
	public LoadProfile getLoadtest(String name)
	{	return _trainer_file.getProfiles().getLoadProfile(name); }

	@Override
	public List<LoadProfile> getProfileList()
	{	ArrayList<LoadProfile> new_list = new ArrayList<LoadProfile>(_trainer_file.getProfiles().size());
		Enumeration profiles = _trainer_file.getProfiles().elements();
		while(profiles.hasMoreElements())
			new_list.add((LoadProfile) profiles.nextElement());
		return new_list; }
	
	@Override
	public void addProfile(LoadProfile profile)
	{	_trainer_file.getProfiles().addElement(profile);
		_listener.itemAdded(this, profile); }
	
	@Override
	public void removeProfile(LoadProfile profile)
	{	_trainer_file.getProfiles().removeElement(profile);
		_listener.itemRemoved(this, profile); }	
	
	// TEST RESULTS /////////////////////////////////////////////////////////////////////////	
	@Override
	public LoadtestResult getTestResult(String name)
	{	for(LoadtestResult result : _trainer_file.getLoadtestResults())
			if(result.getName().equals(name))
				return result;
		return null; }
	
	/**
	 * Returns the TrainerFile's list directly, the same list that addLoadtestResult and
	 * removeLoadtestResult modify.
	 */
	@Override
	public List<LoadtestResult> getTestResultList()
	{	return _trainer_file.getLoadtestResults(); }
	
	@Override
	public void addLoadtestResult(LoadtestResult result)
	{	_trainer_file.getLoadtestResults().add(result);
		_listener.itemAdded(this, result); }
	
	@Override
	public void removeLoadtestResult(LoadtestResult result)
	{	_trainer_file.getLoadtestResults().remove(result);
		_listener.itemRemoved(this, result); }
	
	// OTHER /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String getFilePath()
	{	return _source.toString(); }
	
	@Override
	public String getShortName()
	{	return _source.getName(); }
	
	/**
	 * The TrainerFile is dropped before unlocking. unlock returns at once when no lock is held, so
	 * closing a repository that was never opened is harmless.
	 */
	@Override
	public void close()
	{	_trainer_file = null;
		unlock(); }
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the lock file.
	 */
    private File getLockfile()
	{	return new File(_source.getParentFile(), _source.getName() + ".lock"); }
    
	/**
	 * Locks this repository.  If this repository is already locked, a RepositoryLockedException
	 * is thrown.
	 * @throws IOException 
	 */
	public void lock() throws IOException
	{	File lockfile = getLockfile(); 
		// The lock file sits beside the source, so /data/suite.wpt gives /data/suite.wpt.lock;
		// createNewFile leaves an existing file alone.
		lockfile.createNewFile();
		// _who_locked_what stores an Exception whose stack trace shows where this JVM last locked
		// the path. A repeat only prints that trace and still tries to lock.
		if(_who_locked_what.get(_source.getCanonicalPath()) != null)
		{	System.err.println("Oops. We already locked this file: ");
			_who_locked_what.get(_source.getCanonicalPath()).printStackTrace(); }
		FileChannel lockfile_channel = new RandomAccessFile(lockfile, "rw").getChannel();
		try
		{	_file_lock = lockfile_channel.tryLock();
			if(_file_lock == null)
			{	lockfile_channel.close();
				throw new RepositoryLockedException(); }
			// The locker's stack trace is recorded only after the lock succeeded.
			_who_locked_what.put(_source.getCanonicalPath(), new Exception()); }
		catch(OverlappingFileLockException e)
		{	lockfile_channel.close();
			throw new RepositoryLockedException(e); }}
		
	/**
	 * Unlocks this repository.
	 */
	public void unlock()
	{	if(_file_lock == null)
			return;
		// Releases the lock, closes its channel, deletes the lock file, then clears the state. Any
		// failure is only logged, and steps after the failing one are skipped.
		try
		{	_file_lock.release();
			_file_lock.channel().close();
			getLockfile().delete();
			_file_lock = null;
			_who_locked_what.remove(_source.getCanonicalPath()); }
		catch(Throwable e)
		{	Debug.log.out("Failed to release lockfile - ", e); }}
	
	// SAVE / STORAGE METHODS /////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public File getSource()
	{	return _source; }
	
	/** The same as {@link #getSource()}. */
	public File getFile()
	{	return getSource(); }
	
	/**
	 * Writes back to the current source, which setSource may have changed.
	 */
	public void save() throws IOException
	{	save(_source); }
	
	public void save(File file) throws IOException, FileNotFoundException
	{	new WptRepositorySaveOperation(this, file, null, null).saveAndNotify(); }
	
	/**
	 * Writes the in-memory TrainerFile to destination, reporting progress to listener.
	 */
	protected void saveTrainerFile(File destination, iProcessListener listener) throws IOException
	{	_trainer_file.saveToDisk(destination, listener); }

	/**
	 * Sets the source file for this repository, AFTER OPENING.
	 */
	@Override
	public void setSource(File source)
	{	if(source == null)
			throw new NullPointerException("source");
		// getLockfile and unlock derive their paths from _source, so a change made while locked
		// changes which lock file path they compute.
		_source	= source; }
	
	/**
	 * Returns true only when the mode really flips from an explicit earlier setting. With
	 * _write_mode true, setReadOnly(true) compares true == true and returns true.
	 * setReadOnly(false) returns false, and the first call, with null, always returns false.
	 */
	@Override
	public boolean setReadOnly(boolean readonly)
	{	Boolean oldwritemode = _write_mode;
		_write_mode = !readonly;
		// return value indicates if changed:
		return oldwritemode != null && oldwritemode.booleanValue() == readonly; }
	
	/**
	 * Whether this respository can be written.  Unless set explicitly, this is determined
	 * once from the source file and then cached.
	 */
	@Override
	public boolean isWriteEnabled()
	{	if(_write_mode != null)
			return _write_mode;
		// A null source or a missing file counts as writable, and a SecurityException counts as
		// read-only. The answer is cached, so later permission changes go unseen until setReadOnly
		// is called.
		boolean canWrite;
		try
		{	canWrite = _source == null || !_source.exists() || _source.canWrite(); }
		catch(SecurityException ex)
		{	canWrite = false; }
		_write_mode = canWrite;
		return canWrite; }
	
	/**
	 * Defaults to true through _save_on_close.
	 */
	public boolean shouldSaveOnShutdownClose()
	{	return _save_on_close; }
	
	@Override
	public void setSaveOnShutdownClose(boolean save)
	{	_save_on_close = save; }
	
	/**
	 * The format version the loaded TrainerFile reports, compared with getNextSaveFormatVersion to
	 * see whether a save would write a different format.
	 */
	public int getLastSavedFormatVersion()
	{	return _trainer_file.getVersion(); }
	
	public int getNextSaveFormatVersion()
	{	return TrainerFile.getCurrentVersion(); }
	
	@Override
	public String toString()
	{	return getFilePath(); }

	/**
	 * Adds a listener for changes to this test repository.
	 */
	@Override
	public void addRepositoryListener(RepositoryListener listener)
	{	_listener_manger.addTarget(listener); }

	/**
	 * Removes a repository change listener.
	 */
	@Override
	public void removeRepositoryListener(RepositoryListener listener)
	{	_listener_manger.removeTarget(listener); }
	
	/**
	 * The primary job of this class is to hold the TrainerFile in memory.
	 */
	protected TrainerFile _trainer_file = new TrainerFile();
	
	/**
	 * Backing file: open() sets it, and it is the base for the lock file path, getFilePath,
	 * getShortName and the default save target.
	 */
	protected File _source				= null;
	
	/**
	 * Change listener support.
	 */
	private MethodDispatcher _listener_manger			= new MethodDispatcher(RepositoryListener.class);
	/**
	 * A RepositoryListener built by MethodDispatcher over _listener_manger; the add and remove
	 * methods call it to announce changes to targets added with addRepositoryListener.
	 */
	protected RepositoryListener _listener				= (RepositoryListener) MethodDispatcher.getImplementation(_listener_manger);
	
	private boolean _save_on_close			= true;
	private Boolean _write_mode				= null;
	private FileLock _file_lock				= null;
	/**
	 * Static, so it is shared by every instance in the JVM and keyed by canonical path, which lets
	 * differently written paths to one file collide.
	 */
	private static final HashMap<String, Exception> _who_locked_what = new HashMap<String, Exception>();

	// STATIC METHODS /////////////////////////////////////////////////////////////////////////////////////

	public static WptRepository openExistingRepository(File location, FileInputProgressListener listener) throws ClassNotFoundException, IOException
	{	WptRepository repository = openExistingRepository(location);
		// The factory only builds the object; reading and locking happen in open().
		repository.open(location, listener);
		return repository; }
	
	public static WptRepository openExistingRepository(File location)
	{	WptRepository repository;
		// Has the same body as createNewRepository; neither reads repository content, only the
		// type check on location decides the class.
		if(ExtendedWptRepository.isExtendedRepository(location))
			repository = new ExtendedWptRepository(location);
		else
			repository = new WptRepository(location);
		return repository; }
	
	public static WptRepository createNewRepository(File location)
	{	WptRepository repository;
		if(ExtendedWptRepository.isExtendedRepository(location))
			repository = new ExtendedWptRepository(location);
		else
			repository = new WptRepository(location);
		return repository; }
	
	public static File generateWptFilepathForTestResult(final File folder,final LoadtestResult result) {
		// The name comes from the result's start time in the JVM's default time zone, with the
		// zone appended, plus ".wpt"; two results starting in the same second get the same path.
		return new File(folder,new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-z").format(new Date(result.getStartTime()))+DEFAULT_FILE_EXTENSION);
	}
	
	public static final String DEFAULT_FILE_EXTENSION = ".wpt";

	/**
	 * Returns true while a repository is being read from disk by open() on the current thread.
	 */
	public static boolean isInRepositoryDeserialization()
	{	return DESERIALIZATION_IN_PROGRESS.get() != null; }
	
	/**
	 * Holds the repository being restored on each thread, set and cleared only by open().
	 */
	protected static final ThreadLocal<WptRepository> DESERIALIZATION_IN_PROGRESS = new ThreadLocal<WptRepository>();
}
