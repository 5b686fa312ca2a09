package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**Maintain a list of currently open Repositories.
 */

public class RepositoryManager {
	/**
	 * Created lazily under the class lock, so concurrent first calls get the same instance.
	 */
	public static RepositoryManager getInstance() {
		synchronized(RepositoryManager.class) {
			if(_manager==null) {
				_manager = new RepositoryManager();
			}
			return _manager;
		}
	}
	
	/** Strip the leading directory from the file name, and return the text following
	 * the leading directory separator */
	public static String getShortName(String fullname) {
		// Only the platform separator is recognised. For example, "dir/x.wpt" becomes "x.wpt" on a
		// system whose separator is '/', and a name with no separator is returned whole.
		int startIndex = fullname.lastIndexOf(File.separatorChar);
		if(startIndex>=0)
			return fullname.substring(startIndex+1);
		else
			return fullname;		
	}
		
	/** Retrieve an observable list containing the currently-open repositories */
	public ObservableList getRepositoryList() {
		// Every call returns the same wrapper, backed by _list.
		synchronized(_list) {
			if(_observable_list==null) {
				_observable_list = new ObservableList(_list);
			}
			return _observable_list;
		}
	}

	/** Returns a List of Strings containing the file paths of currently open Repositories */
	public List<String> getRepositoryFilePaths() {
		ArrayList<String> result = new ArrayList<String>();
		for(Object repo: getRepositoryList()) {
			result.add(((Repository) repo).getFilePath());
		}
		return result;
	}

	/** Return true if a repository with a given name is currently open
	 */
	public boolean isRepositoryOpen(String filepath) {
		// Paths are compared exactly as given, without the canonicalization getRepository does, so
		// two spellings of one file do not match.
		for(Object r: getRepositoryList()) {
			if(filepath.equals(((Repository)r).getFilePath())) {
				return true;
			}
		}
		return false;
	}
	
	/** Call the openWptRepository method
	 * for each string in a List.
	 */
	public void openAll(List<String> names, OpenRepositoryListener listener) {
		for(String name: names)
			openWptRepository(name, listener);
	}
	
	/** Open the Repository named in the string. Retrieve the Repository and pass it
	 * to the supplied listener when the repository has been opened.
	 */
	public void openWptRepository(String name, OpenRepositoryListener listener) {
		// The duplicate check uses OpenRepositoryRequest.equals. A matching pending request makes
		// this call do nothing.
		OpenRepositoryRequest request = new OpenRepositoryRequest(name, listener);
		synchronized(this) {
			if(_open_requests_to_process.contains(request)) return;
			
			// At most one opener thread runs at a time. The opener clears the flag under this same
			// lock once the queue is empty.
			if(_async_open_in_progress) {
				_open_requests_to_process.add(request);
			} else {
				_async_open_in_progress = true;
				_open_requests_to_process.add(request);
				(new Thread(new AsynchronousRepositoryOpener(_open_listener), "AsynchronousRepositoryOpener")).start();
			}
		}
	}

	/**	Retrieve an open repository by its zip file name. After opening, the repository is added
	 * to the RepositoryManager's list of currently open repositories. */
	public Repository openWptRepository(String name, FileInputProgressListener listener) throws IOException , ClassNotFoundException {
		// This is the synchronous open. An already-open repository is returned as is, and a null
		// name gives null.
		if(name==null) return null;
		
		if(this.getRepository(name)!=null) {
			return getRepository(name);
		}
		
		WptRepository repository = WptRepository.openExistingRepository(new File(name), listener);
		
		// Adding through the observable wrapper notifies list observers.
		_observable_list.add(repository);
		return repository;
	}
	
	public void closeWptRepository(WptRepository repo) {
		// Closing happens after the scheduled save, through CloseRepositoryOperation.
		_save_manager.scheduleSave(
			RepositorySaveOperation.createSaveOperation(repo, null, new CloseRepositoryOperation(this), null));
	}
	
	/** Remove this Repository from our list of open repositories.
	 */
	public void closeWithoutSave(Repository repo) {
		_observable_list.remove(repo);
		repo.close();
	}
	
	/** Close all Repositories without saving them */
	public void closeAllWithoutSave() {
		// Iterating over an array copy keeps the removals from disturbing the loop.
		for(Repository repo: (Repository[]) _observable_list.toArray(new Repository[_observable_list.size()])) {
			_observable_list.remove(repo);
			repo.close();
		}
	}

	/** Save the Repository.
	 */ 
	public void saveWptRepository(WptRepository repo)
	{
		saveWptRepository(repo, null);		
	}
	
	
	/** Save the Repository to a specified File.
	 */ 
	public void saveWptRepository(WptRepository repo, File destination) {		
		_save_manager.scheduleSave(
			RepositorySaveOperation.createSaveOperation(repo, destination, null, null));
	}

	/** Save the Repository. This will save the Repository to the same filename from which it was
	 * opened.
	 */ 
	public void saveRepository(Repository repo) {
		_save_manager.scheduleSave(
			RepositorySaveOperation.createSaveOperation(repo, null, null, null));
	}

	
	/** Close all open Repositories.
	 */
	public void close() {
		_save_manager.closeAll(this);
	}

	/** Create a new Repository object associated with the specified file. The file does not exist
	 * on disk yet.
	 */
	public void openNewRepository(File file) {
		WptRepository repository = WptRepository.createNewRepository(file);
		// The new repository joins the open list only through AddRepositoryOperation after its
		// first save.
		_save_manager.scheduleSave(RepositorySaveOperation.createSaveOperation(
			repository, file, new AddRepositoryOperation(this), null));
	}


	/** Open the named repository, or create it if it does not exist.
	 */
	public Repository openRepository(String path) {
		// A null path means the default workspace repository. An existing file is opened;
		// otherwise a new extended repository is created and saved at once. Any failure is logged
		// and gives null.
		if(path==null) path = getDefaultRepositoryName();
		File repository_file = new File(path);
		Repository repository = this.getRepository(path);
		if(repository!=null) return repository;	
		
		if(repository_file.exists()) {
			try {
				repository = WptRepository.openExistingRepository(repository_file, null);
			} catch(Exception e) {
				Debug.log.out("RepositoryManager.openDefaultRepository()", e);
				return null;
			}
		} else {
			repository = new ExtendedWptRepository(repository_file);
			try {
				((WptRepository)repository).save();
			} catch (IOException e) {
				Debug.log.out("RepositoryManager.openDefaultRepository()", e);
				return null;
			}
		}

		_observable_list.add(repository);
		return repository;
	}

	public String getDefaultRepositoryName() {
		return SystemProperties.getWorkspaceLocation()+File.separator+"MyRecordings.wpt";
	}
	
	/** Return the name of the default extended Repository in the workspace.
	 */
	public String getDefaultExtendedRepositoryName() {
		return SystemProperties.getWorkspaceLocation()+File.separator+"MyRecordings.wptx";
	}


	/** Search for the repository with the specified file name. Return null when there is no
	 * open repository with that file name.
	 */
	public Repository getRepository(String name) {
		String open_file_name;
		try {
			// If canonicalization fails, the name is compared as given.
			name = new File(name).getCanonicalPath();
		} catch (IOException e) {
			Debug.log.out("RepositoryManager.getRepository()", e);
		}

		for(int i=0;i<_observable_list.size();i++) {
			open_file_name = ((Repository) _observable_list.get(i)).getFilePath();
			try {	
				open_file_name = new File(open_file_name).getCanonicalPath();
			} catch (IOException e) {
				Debug.log.out("RepositoryManager.getRepository()", e);
			}
			if(open_file_name.equals(name)) {
				return (Repository) _observable_list.get(i);
			}	
		}
		return null;
	}

	/** Send an update notification around the RepositoryList.
	 */
	public void notifyRepositoryStateChanged(Repository repo) {
		// Removing and re-adding fires observer events and moves the repository to the end of the
		// list. Repositories not in the list are left alone.
		if(_observable_list.remove(repo)) {
			_observable_list.add(repo);
		}
	}

	/** Search the open Repositories. Remove the supplied RepositoryListener from each
	 * Repository listener list.
	 */
	public void unsubscribeRepositoryListeners(RepositoryListener listener) {
		for(Object item: _list) {
			Repository repo = (Repository) item;
			repo.removeRepositoryListener(listener);
		}
	}

	// --------------------------------------------------------------------------------
	// Repository open progress listeners
	// --------------------------------------------------------------------------------
	/** Register a listener for repository opening progress */
	 public void addOpenProgressListener(OpenProgressListener listener) {
	 	_open_listener_manger.addTarget(listener);
	 }
	 
	 /**  Remove a listener for repository opening progress */
	 public void removeOpenProgressListener(OpenProgressListener listener) {
	 	_open_listener_manger.removeTarget(listener);
	 }
	 
	 /** Retrieve the OpenProgressListener for propagating events */
	 public OpenProgressListener getOpenProgressListener() {
	 	return _open_listener;
	 }
	 
	 private MethodDispatcher _open_listener_manger = new MethodDispatcher(OpenProgressListener.class);
	 /**
	  * This dispatcher implementation forwards each call to every registered OpenProgressListener.
	  * It is the listener given to each opener thread.
	  */
	 protected OpenProgressListener _open_listener =
	 	(OpenProgressListener) MethodDispatcher.getImplementation(_open_listener_manger);
	
	private RepositorySaveManager _save_manager;
	
	/** Register a listener for repository save progress */
	public void addSaveProgressListener(RepositorySaveListener listener) {
		_save_manager.addSaveListener(listener);
	}

	/** Unregister a listener for repository save progress */
	public void removeSaveProgressListener(RepositorySaveListener listener) {
		_save_manager.removeSaveListener(listener);
	}

	/**
	 * The save manager can be set only once; a second call throws. The save and close methods call
	 * it directly, so it must be set before they are used.
	 */
	public synchronized void initializeSaveManager(RepositorySaveManager rsm) {
		if(_save_manager!=null)
			throw new IllegalStateException();
		
		_save_manager = rsm;
	}
	
	public synchronized RepositorySaveManager getSaveManager() {
		return _save_manager;
	}

	private final ArrayList _list = new ArrayList();
	
	/** List of currently open repository files */
	private ObservableList _observable_list = new ObservableList(_list);
	
	/** List of requests to open repositories */
	protected List<OpenRepositoryRequest> _open_requests_to_process = new ArrayList<OpenRepositoryRequest>();
	
	/** Whether an asynchronous open task is already in progress */
	protected boolean _async_open_in_progress = false;
	
	/** Failure codes passed to the OpenRepositoryListener.repositoryOpenFailed method */
	public static final int OUT_OF_MEMORY = 0;
	/**
	 * Failure codes run from 0 to 6. Callers compare against these constants.
	 */
	public static final int IO_EXCEPTION = 1;
	public static final int UNKNOWN_EXCEPTION = 2;
	public static final int FUTURE_VERSION_EXCEPTION = 3;
	public static final int OBSOLETE_VERSION_EXCEPTION = 4;
	public static final int EXTENDED_STORAGE_MISSING_EXCEPTION = 5;
	public static final int REPOSITORY_LOCKED_EXCEPTION = 6;

	
	/** Single instance of the RepositoryManager */
	private static RepositoryManager _manager = null;
}
