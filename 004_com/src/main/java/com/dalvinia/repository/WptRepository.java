/*
 * WptRepository keeps testcases, browser testcases, datasets, load profiles and loadtest results
 * in one in-memory TrainerFile, which is read from or written to disk as a whole. Each add or
 * remove changes a TrainerFile collection, then fires an event through _listener, which is backed
 * by a MethodDispatcher holding the registered RepositoryListeners. The static factories choose
 * ExtendedWptRepository or WptRepository for a location. open() then restores the file with
 * DESERIALIZATION_IN_PROGRESS set on the calling thread, and afterwards locks a sibling ".lock"
 * file. Saving goes through WptRepositorySaveOperation, which calls back into saveTrainerFile;
 * close() drops the TrainerFile and releases the lock.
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
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is the default repository, it is based on a single file full of serialized
 * java objects. It has the static factory methods
 * <PRE>
 * 	openExistingRepository()
 * 	createNewRepository()
 * </PRE>
 * to abstract away which Repository implementation the caller has.
 */
public class WptRepository implements Repository
{
	/**
	 * Appended to the timestamped names built by generateWptFilepathForTestResult.
	 */
	public static final String DEFAULT_FILE_EXTENSION = ".wpt";

	/**
	 * Set to the repository that is being restored from disk on the current
	 * thread, so that deserialized objects can tell that they are being read in
	 * rather than written out.
	 */

	protected static final ThreadLocal<WptRepository> DESERIALIZATION_IN_PROGRESS=new ThreadLocal<WptRepository>();

	/**
	 * Figure out if a repository is currently being deserialized.
	 */
	public
	static
	boolean isInRepositoryDeserialization(){
		// Being a ThreadLocal, this is non-null only on the thread currently running open(); other
		// threads see false even during that same read.
		if(DESERIALIZATION_IN_PROGRESS.get()!=null){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts as an empty TrainerFile, so adds and lookups work before any open(); close() sets it
	 * to null, which is what isClosed() reports.
	 */
	protected TrainerFile _trainer_file = new TrainerFile();
	/**
	 * Stays null for the no-argument and TrainerFile constructors until setSource or open;
	 * getFilePath, getShortName, toString, lock and unlock all dereference it.
	 */
	protected File _source = null;
	private boolean _save_on_close = true;

	/**
	 * Note that this variable acts as the _cache_ for the internal
	 * method to determine if the file is writeable.
	 */
	private Boolean _write_mode = null;

	/**
	 * This gets set when we lock the file on disk, and nulled out if we
	 * unlock the file.
	 */
	private FileLock _file_lock = null;

	/**
	 * This static variable exists for debugging purposes only.
	 */
	private static final HashMap<String,Exception> _who_locked_what = new HashMap<String,Exception>();

	public WptRepository()
	{

	}

	public WptRepository (TrainerFile file)
	{
		_trainer_file = file;
	}

	public WptRepository (File source)
	{
		_source=source;
		// Only records the location; nothing is read until open().
		_trainer_file = new TrainerFile();
	}
	@Override
	public boolean isClosed(){
		if(_trainer_file==null){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<HTTPTestCase> getTestcaseList(){
		if(_trainer_file==null){
			return Collections.emptyList();
		} else {
			// Builds a new list, so callers can change it without touching the repository; each
			// element is cast, so anything but an HTTPTestCase in the vector raises
			// ClassCastException.
			ArrayList<HTTPTestCase> new_list=new ArrayList<HTTPTestCase>(_trainer_file.getTestCases().size());
			for(Enumeration<?> e=_trainer_file.getTestCases().elements();e.hasMoreElements();){
				new_list.add((HTTPTestCase)e.nextElement());
			}
			return new_list;
		}
	}
	@Override
	public void addTestcase(final HTTPTestCase testcase) {
		_trainer_file.getTestCases().addElement(testcase);
		// The event fires after the element is added, so listeners already see the new contents.
		_listener.itemAdded(this,testcase);
	}

	@Override
	public void addTestcase(final ITestcase testcase) {
		// HTTPTestCase is checked before SteppedTestcase; any other type is only logged, with
		// nothing added and no event fired.
		if(testcase instanceof HTTPTestCase){
			addTestcase((HTTPTestCase)testcase);
		} else if(testcase instanceof SteppedTestcase) {
			addBrowserTestcase((SteppedTestcase)testcase);
		} else {
			Debug.log.out("WptRepository.addTestcase() - can't add testcase of type: "+testcase.getClass().getSimpleName());
		}
	}

	@Override
	public void removeTestcase(final ITestcase testcase) {
		if(testcase instanceof HTTPTestCase){
			removeTestcase((HTTPTestCase)testcase);
		} else if(testcase instanceof SteppedTestcase) {
			removeBrowserTestcase((SteppedTestcase)testcase);
		} else {
			Debug.log.out("WptRepository.removeTestcase() - can't remove testcase of type: "+testcase.getClass().getSimpleName());
		}
	}

	@Override
	public void removeTestcase(final HTTPTestCase testcase){
		// The removed event fires even if the testcase was not in the vector.
		_trainer_file.getTestCases().removeElement(testcase);
		_listener.itemRemoved(this,testcase);
	}

	@Override
	public HTTPTestCase getTestCase(String name){
		for(Enumeration<?> e=_trainer_file.getTestCases().elements();e.hasMoreElements();){
			HTTPTestCase tc=(HTTPTestCase)e.nextElement();
			// Linear scan that returns the first testcase with an equal name, or null if none
			// matches.
			if(tc.getName().equals(name)){
				return tc;
			}
		}
		return null;
	}

	@Override
	public void addReplay(HTTPTestCaseReplay replay) {

	}

	@Override
	public void removeReplay(HTTPTestCaseReplay replay) {

	}

	@Override
	public BrowserTestcase getBrowserTestcase(String name) {
		for(BrowserTestcase testcase : getBrowserTestcaseList()){
			if(name.equals(testcase.getName())){
				return testcase;
			}
		}
		return null;
	}

	@Override
	public List<SteppedTestcase> getBrowserTestcaseList(){
		// Returned as the TrainerFile gives it, without the copy that getTestcaseList makes.
		return _trainer_file.getBrowserTestcases();
	}

	@Override
	public void addBrowserTestcase(final SteppedTestcase testcase) {
		_trainer_file.getBrowserTestcases().add(testcase);
		_listener.itemAdded(this,testcase);
	}

	@Override
	public void removeBrowserTestcase(final SteppedTestcase testcase){
		_trainer_file.getBrowserTestcases().remove(testcase);
		_listener.itemRemoved(this,testcase);
	}

	@Override
	public List<DataSet> getDatasetList(){
		ArrayList<DataSet> new_list=new ArrayList<DataSet>(_trainer_file.getParameters().size());
		for(Enumeration<?> e=_trainer_file.getParameters().elements();e.hasMoreElements();){
			new_list.add((DataSet)e.nextElement());
		}
		return new_list;
	}

	@Override
	public DataSet getDataset(String name){
		return _trainer_file.getParameters().getDataSet(name);
	}

	@Override
	public void addDataset(final DataSet dataset) {
		// Adding a dataset already present does nothing and fires no event.
		if(!_trainer_file.getParameters().contains(dataset)){
			_trainer_file.getParameters().addParameters(dataset);
			_listener.itemAdded(this,dataset);
		}
	}

	@Override
	public void removeDataset(final DataSet dataset){
		// As with the other removals, the event fires whether or not the dataset was present.
		_trainer_file.getParameters().removeParameters(dataset);
		_listener.itemRemoved(this,dataset);
	}

	@Override
	public LoadProfile getLoadtest(String name){
		return _trainer_file.getProfiles().getLoadProfile(name);
	}

	@Override
	public List<LoadProfile> getProfileList(){
		if(_trainer_file==null){
			return Collections.emptyList();
		} else {
			ArrayList<LoadProfile> new_list=new ArrayList<LoadProfile>(_trainer_file.getProfiles().size());
			for(Enumeration<?> e=_trainer_file.getProfiles().elements();e.hasMoreElements();){
				new_list.add((LoadProfile)e.nextElement());
			}
			return new_list;
		}
	}
	@Override
	public void addProfile(final LoadProfile profile) {
		_trainer_file.getProfiles().addElement(profile);
		_listener.itemAdded(this, profile);
	}
	@Override
	public void removeProfile(final LoadProfile profile){
		_trainer_file.getProfiles().removeElement(profile);
		_listener.itemRemoved(this, profile);
	}

	@Override
	public LoadtestResult getTestResult(final String testname) {
		// Returns the first result whose name equals testname, or null.
		for(final LoadtestResult result : _trainer_file.getLoadtestResults()){
			if(result.getName().equals(testname)){
				return result;
			}
		}
		return null;
	}
	@Override
	public List<LoadtestResult> getTestResultList(){
		return _trainer_file.getLoadtestResults();
	}
	@Override
	public void addLoadtestResult(final LoadtestResult loadtestresult) {
		_trainer_file.getLoadtestResults().add(loadtestresult);
		_listener.itemAdded(this, loadtestresult);
	}
	@Override
	public void removeLoadtestResult(final LoadtestResult loadtestresult) {
		_trainer_file.getLoadtestResults().remove(loadtestresult);
		_listener.itemRemoved(this, loadtestresult);
	}

	@Override
	public String getFilePath(){
		// Requires a source file; the no-argument and TrainerFile constructors leave none until
		// setSource or open.
		return _source.toString();
	}

	@Override
	public String getShortName(){
		return _source.getName();
	}

	@Override
	public void close(){
		// The TrainerFile is dropped before unlocking, so isClosed() turns true even if unlock()
		// fails, and unlock() logs failures instead of throwing.
		_trainer_file = null;
		unlock();
	}

	/**
	 * The lock file next to the source file, which is locked so that several
	 * processes don't write to the repository at once.
	 */
	private File getLockfile(){
		// For example, a source /data/tests.wpt gives /data/tests.wpt.lock.
		return new File(_source.getParentFile(),_source.getName()+".lock");
	}

	/**
	 * Creates the lock file on disk and locks it. A RepositoryLockedException
	 * is thrown if the lock is already held.
	 * @throws IOException
	 */
	public void lock() throws IOException{
		final File lockfile=getLockfile();
		// createNewFile returns false when the file already exists; only the channel lock below
		// decides ownership.
		lockfile.createNewFile();
		// The map is static and keyed by canonical path, so it spans every instance in this JVM; a
		// repeated lock prints the stack captured at the first lock.
		if(_who_locked_what.get(_source.getCanonicalPath())!=null){
			System.err.println("Oops. We already locked this file: ");
			_who_locked_what.get(_source.getCanonicalPath()).printStackTrace();
		}
		final RandomAccessFile raf = new RandomAccessFile(lockfile,"rw");
		final FileChannel lockfile_channel=raf.getChannel();
		try{
			// tryLock returns null when another process holds the lock, and throws
			// OverlappingFileLockException when this JVM already does; both paths close the file
			// and throw RepositoryLockedException.
			_file_lock =lockfile_channel.tryLock();
			if(_file_lock ==null){
				raf.close();
				throw new RepositoryLockedException();
			}
			// A new Exception records the call stack that took the lock, for the diagnostic above.
			_who_locked_what.put(_source.getCanonicalPath(),new Exception());

		} catch(OverlappingFileLockException e){
			raf.close();
			throw new RepositoryLockedException(e);
		}
	}
	public void unlock(){
		// With no lock held this is a no-op, so close() may be called on a repository that was
		// never opened.
		if(_file_lock==null){
			return;
		}
		try{
			// The steps run in order; if one throws, the later ones are skipped and _file_lock
			// stays set.
			_file_lock.release();
			_file_lock.channel().close();
			getLockfile().delete();
			_file_lock =null;
			_who_locked_what.remove(_source.getCanonicalPath());

		} catch (Throwable t){
			Debug.log.out("Failed to release lockfile - ",t);
		}
	}

	@Override
	public File getSource() {
		return _source;
	}

	public void save() throws IOException {
		// Saves to the current source, so setSource redirects later saves.
		save(_source);
	}

	public void save(File file) throws IOException,FileNotFoundException {
    	(new WptRepositorySaveOperation(this,file,null,null)).saveAndNotify();
	}
	/**
	 * Writes the trainer file straight to the given destination.
	 */
	protected void saveTrainerFile(File destination,iProcessListener listener) throws IOException {
		// Writes directly with no temp file or permission checks; WptRepositorySaveOperation does
		// those before calling this.
		_trainer_file.saveToDisk(destination,listener);
	}

	@Override
	public void setSource(final File source){
		if(source==null){
			// Rejecting null keeps a file available for later saves and for lock().
			throw new NullPointerException("source");
		}
		_source=source;
	}

	@Override
	public boolean setReadOnly(final boolean readonly){
		//We return true if a previously known write mode was changed, otherwise false.
		final Boolean oldwritemode=_write_mode;
		// The new mode is stored before the comparison, so the cache is overwritten in every case.
		_write_mode=!readonly;
		// _write_mode holds "writable", so equal to readonly means it flipped: old TRUE with
		// readonly true returns true, while old TRUE with readonly false returns false.
		if(oldwritemode==null||oldwritemode.booleanValue()!=readonly){
			//Mode was unknown or is unchanged.
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isWriteEnabled(){
		// A cached value, set by setReadOnly or a previous call, wins over checking the file
		// again.
		if(_write_mode !=null){
			return _write_mode.booleanValue();
		} else {
			boolean canWrite;
			try{
				// A null or missing source counts as writable, since the file can be created; a
				// SecurityException counts as not writable. The result is cached, so later
				// permission changes are not seen.
				canWrite=_source==null || !_source.exists() || _source.canWrite();
			} catch (SecurityException ex){
				canWrite=false;
			}
			_write_mode =canWrite? Boolean.TRUE: Boolean.FALSE;
			return _write_mode.booleanValue();
		}
	}
	public boolean shouldSaveOnShutdownClose() {
		return _save_on_close;
	}

	@Override
	public void setSaveOnShutdownClose(final boolean save){
		_save_on_close=save;
	}
	public int getLastSavedFormatVersion(){
		// Read from the loaded TrainerFile, whereas getNextSaveFormatVersion reports TrainerFile's
		// static current version.
		return _trainer_file.getVersion();
	}

	public int getNextSaveFormatVersion(){
		return TrainerFile.getCurrentVersion();
	}

	@Override
	public String toString(){
		return getFilePath();
	}

	//-- Event handling.

	@Override
	public void addRepositoryListener(final RepositoryListener listener) {
		_listener_manger.addTarget(listener);
	}

	@Override
	public void removeRepositoryListener(final RepositoryListener listener) {
		_listener_manger.removeTarget(listener);
	}

	/**
	 * Field initializers run in declaration order and before constructor bodies, so the dispatcher
	 * exists when _listener is built and events work from construction.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(RepositoryListener.class);
	/**
	 * The add and remove methods fire events through this proxy; addRepositoryListener registers
	 * targets on the same dispatcher.
	 */
	protected RepositoryListener _listener = (RepositoryListener)MethodDispatcher.getImplementation(_listener_manger);

	//-- Static Factory Methods

	/**
	 * Open the repository.
	 * @param location The repository file.
	 * @param listener The listener that is told about the read progress.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static WptRepository openExistingRepository(final File location, FileInputProgressListener listener) throws ClassNotFoundException, IOException{
		// If reading fails, open() throws before lock(), so no lock file is held.
		final WptRepository repository=openExistingRepository(location);
		repository.open(location,listener);
		return repository;
	}

	public static WptRepository openExistingRepository(final File location){

		final WptRepository repository;

		// This overload only constructs the repository; nothing is read or locked until open().
		if(ExtendedWptRepository.isExtendedRepository(location)) {
			repository=new ExtendedWptRepository(location);
		} else {
			repository=new WptRepository(location);
		}

		return repository;
	}


	public static WptRepository createNewRepository(final File location) {
		final WptRepository repository;

		// Uses the same choice as openExistingRepository; no file is created or locked here.
		if(ExtendedWptRepository.isExtendedRepository(location)){
			repository=new ExtendedWptRepository(location);
		} else {
			//Repository is non-extended.
			repository=new WptRepository(location);
		}

		return repository;
	}

	public static File generateWptFilepathForTestResult(final File folder,final LoadtestResult result) {
		// The result's start time in milliseconds is formatted in the default time zone and
		// locale, so two results started in the same second map to the same path.
		return new File(folder,new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-z").format(new Date(result.getStartTime()))+DEFAULT_FILE_EXTENSION);
	}

	/**
	 * Reads the repository from the given file and locks it.
	 * @throws ClassNotFoundException Thrown if a class of the stored objects cannot be found.
	 * @throws IOException
	 */
	public void open(File location,FileInputProgressListener listener) throws IOException,ClassNotFoundException {
		_source=location;
		_trainer_file = new TrainerFile();
		// Set before restoring so deserialized objects can call isInRepositoryDeserialization; the
		// finally clears it even on failure so the thread is not left flagged.
		WptRepository.DESERIALIZATION_IN_PROGRESS.set(this);
		try{
			_trainer_file.restoreFromDisk(_source,listener);
		} finally {
			WptRepository.DESERIALIZATION_IN_PROGRESS.remove();
		}
		// The lock is taken only after a successful read; if it is already held, the contents stay
		// loaded but RepositoryLockedException propagates.
		lock();
	}

}
