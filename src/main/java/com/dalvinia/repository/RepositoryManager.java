package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.ObservableList;

/** 
 * This is the manager that handles all of the Repositories that are currently loaded into the system.
 * It doesn't actually do any saves - it just schedules them with the RepositorySaveManager 
 * (See save methods below).
 * 
 */
public  class RepositoryManager
{
	/**
	 * Returns a singleton of RepositoryManager object.  If prior to this point no object has
	 * been created, then it will be initially created.
	 * 
	 * @return
	 * 		the single object of RepositoryManager.
	 */
	public static RepositoryManager getInstance()
	{
	    // The lock on the class ensures only one instance is created, even when the first calls
	    // race.
	    synchronized (RepositoryManager.class) {
    		if (_manager == null) {
    			_manager = new RepositoryManager();
    		}
    		
    		return _manager;
	    }
	}
	
	/**
	 * Uses the platform separator only. For example, with '/' as separator,
	 * "/work/MyRecordings.wpt" gives "MyRecordings.wpt", and a name with no separator is returned
	 * unchanged.
	 */
	public static String getShortName (String fullname)
	{
        int startIndex = fullname.lastIndexOf (File.separatorChar);      
        if (startIndex >= 0)
    	    fullname = fullname.substring(startIndex + 1);
        
        return fullname;
	}
	
	/**
     * Returns the list of open repositories.
     * <P>
     * The returned list reports changes to its listeners and can also be added to.
     * 
     * @return
     * 		the list of Repository objects that are open
     */
    public ObservableList getRepositoryList()
    {
    	// Returns the same wrapper the manager itself adds to and removes from, so changes made
    	// through it reach the same observers.
    	synchronized (this._list) {
			if (this._observable_list == null)
				this._observable_list = new ObservableList (this._list);
			
			return this._observable_list;
    	}
    }
    
    /**
     * Returns just the FilePaths for all of the open repositories.
     *
     * @return
     *      the list of files
     */
    public List<String> getRepositoryFilePaths()
    {
        List<String> result = new ArrayList<String> ();
        for (Object repo : this.getRepositoryList()) 
            result.add (((Repository)repo).getFilePath());
        
        return result;
    }
    
    /**
     * Returns true or false depending on whether a repository with the
     * specified file path is open.
     * 
     * @param filepath
     * @return
     */
    public boolean isRepositoryOpen (String filepath)
    {
        // Paths are compared exactly as given. Unlike getRepository, they are not made canonical,
        // so two spellings of one file do not match.
        for (Object r : this.getRepositoryList()) 
            if (filepath.equals(((Repository)r).getFilePath()))
                return true;
        
        return false;
    }
	
	/**
	 * Used to open all of the WptRepositories sepecified. The listener will be notified as
	 * each one completes.
	 * 
	 * @param names
	 *      all of the files to open
	 * @param listener
	 *      the listener to notify
	 */
	public void openAll (List<String> names, OpenRepositoryListener listener)
	{
	    String name;
	    // Every name goes through the background queue, and the listener gets one callback per
	    // name.
	    for (Iterator<String> i = names.iterator(); i.hasNext(); ) {
	        name = i.next();	        
	        this.openWptRepository (name, listener);
	    }	        
	}
	
	/** Start a background task to open a  WptRepository
	 *  given a filename.  This is the method to follow if there are multiple opens
	 *  
	 * @param name
	 * 		filename representing the location of the repository on disk
	 */
    public void openWptRepository (String name, OpenRepositoryListener listener)
	{	    
        OpenRepositoryRequest request = new OpenRepositoryRequest(name, listener);
                
        // The queue and the in-progress flag change together under this monitor, the same one the
        // opener thread uses, so at most one opener thread runs at a time.
        synchronized (this) {
            //  Don't allow the same request to be open multiple times
            if (this._open_requests_to_process.contains(request))
                return;
            
            /*
             * Add the open request
             */
            if (this._async_open_in_progress) {
                this._open_requests_to_process.add(request);
            } else {
                this._async_open_in_progress = true;
                this._open_requests_to_process.add(request);
                new Thread(new AsynchronousRepositoryOpener(this._open_listener), "AsynchronousRepositoryOpener").start();
            }
        }
	}
	
	/** Force the opening of a WptRepository right now in this thread, given a filename.
	 *  
	 * @param name
	 * 		filename representing the location of the repository on disk
     * @return
     *      <code>Repository</code> that was just opened, for chaining
	 */
    public Repository openWptRepository (String name, FileInputProgressListener listener) throws IOException, ClassNotFoundException
    {
        // A null name returns null without opening anything.
        if (name == null)
            return null;

        if (this.getRepository(name) != null)
            return this.getRepository(name);
        
        WptRepository repository;        
        // When called from the opener thread, the add below notifies list observers on that
        // background thread.
        repository = WptRepository.openExistingRepository (new File(name), listener);
        this._observable_list.add (repository);
        
        return repository;
    }

	/**
	 * Closes a repository and removes it from the repository manager.
	 * 
	 * @param repo
	 * 		the WptRepository object to close
	 */
	public void closeWptRepository(WptRepository repo)
	{
        // The repository is closed and removed only after its save completes, through
        // CloseRepositoryOperation.
        this._save_manager.scheduleSave (RepositorySaveOperation.createSaveOperation (repo, null, new CloseRepositoryOperation(this), null));
	}
	
	/**
	 * Removes the repository without first saving it 
	 * 
	 * @param repo
	 */
	public void closeWithoutSave (Repository repo)
	{
        this._observable_list.remove (repo);
        repo.close();
	}
	
	public void closeAllWithoutSave()
	{
	    // Copied into an array first because the loop removes from the list it would otherwise be
	    // iterating.
	    Repository [] repositories = (Repository[]) this._observable_list.toArray (new Repository[this._observable_list.size()]);
	    for (Repository repo : repositories) {
	        this._observable_list.remove (repo);
	        repo.close();
	    }
	}
	
	/**
	 * Saves the state of a repository
	 * 
	 * @param repo
	 * 		the WptRepository to save
	 */
	public void saveWptRepository (WptRepository repo)
	{
	    this.saveWptRepository (repo, null);
	}
	
    /**
     * Saves the state of a repository to the specified file.  If the destination is 
     * null, then save to it's current location.  This is used to implement the 
     * "Save As..." functionality of the application.  
     * 
     * @param repo
     *      the WptRepository to save
     * @param destination
     *      the new file to save it to
     */
    public void saveWptRepository (WptRepository repo, File destination)
    {
        this._save_manager.scheduleSave (RepositorySaveOperation.createSaveOperation (repo, destination, null, null));
    }
    
    /**
     * Saves the state of a repository
     * 
     * @param repo
     *      the Repository to save
     */
    public void saveRepository (Repository repo)
    {
        this._save_manager.scheduleSave (RepositorySaveOperation.createSaveOperation (repo, null, null, null));
    }
	
	/**
	 * Saves or verifies the persistence on all <code>Repository</code> objects managed by this <code>RepositoryManager</code>
	 */
	public void close()
	{
	    this._save_manager.closeAll(this);
	}

	/**
	 * Creates a WptRepository at the given location and adds it to this manager once it has been saved.
	 * 
	 * @param file
	 * 		specifies the location where the new repository should reside.
	 */
	public void openNewRepository (File file)
	{
		WptRepository repository;		
		repository = WptRepository.createNewRepository (file);
		// The new repository joins the open list only after its first save completes, through
		// AddRepositoryOperation.
		this._save_manager.scheduleSave (RepositorySaveOperation.createSaveOperation (repository, file, new AddRepositoryOperation(this), null));
	}

	/**
	 * Opens a repository given a pathname to it.  If the Repository is already open, 
	 * then it will just return the repository.
	 * 
	 * @param path
	 * 		filename to open as a <code>Repository</code>
	 * @return
	 * 		a handle to the newly opened file.
	 */
	public Repository openRepository(String path)
	{
		// A null path means the default repository in the workspace.
		if (path == null)
			path = this.getDefaultRepositoryName();
	    
		File repository_file = new File(path);
		Repository repository;
		
		repository = this.getRepository (path);
		if (repository != null)
			return repository;
		
		if (repository_file.exists()) {
			try {
				// Any failure while opening is logged and gives null, and nothing is added to the
				// list.
				repository = WptRepository.openExistingRepository(repository_file, (FileInputProgressListener) null);
			} catch (Exception e) {
				Debug.log.out("RepositoryManager.openDefaultRepository()", e);
				return null;
			}
		} else {
			// A missing file is created as an extended repository and saved before it is listed.
			// If that save fails, null is returned and nothing is listed.
			repository = new ExtendedWptRepository(repository_file);
			
			try {
				((WptRepository)repository).save();
			} catch (IOException e) {
				Debug.log.out("RepositoryManager.openDefaultRepository()", e);
				return null;
			}
		}

		this._observable_list.add(repository);
		return repository;
	}
	
	/** Opens, or creates, the default repository in the workspace; null if that fails. */
	public WptRepository openDefaultRepository()
	{
		return (WptRepository) openRepository(null);
	}

	public String getDefaultRepositoryName()
	{
	    return SystemProperties.getWorkspaceLocation() + File.separator + "MyRecordings.wpt";
	}
	
    public String getDefaultExtendedRepositoryName()
    {
        return SystemProperties.getWorkspaceLocation() + File.separator + "MyRecordings.wptx";
    }
	
	/**
	 * Returns a WptRepository.  The Repository must already be open.  Else it will return null.
	 * 
	 * @param repository_file
	 * 		specifies the full path to the repository that is required.
	 */
	public Repository getRepository (String repository_file)
	{
		try {
			// Both paths are made canonical so that different spellings of one file match. If that
			// fails, the path is used as given.
			repository_file = (new File(repository_file)).getCanonicalPath();
		} catch (IOException e) {
			Debug.log.out("RepositoryManager.getRepository()", e);			
		}
		
		for (int i = 0; i < this._observable_list.size(); i++) {
			String existing_open_file_name = ((Repository)this._observable_list.get(i)).getFilePath();
			
			try {
				existing_open_file_name = (new File(existing_open_file_name)).getCanonicalPath();
			} catch (IOException e) {			
				Debug.log.out("RepositoryManager.getRepository()", e);			
			}
			
			if (existing_open_file_name.equals(repository_file)) {
				return (Repository)this._observable_list.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * When the state of the repository itself is changed, this method notifies the RepositoryManager
	 * that it should inform it's clients that it has changed.
	 *  
	 * @param repo
	 *      the repository that changed
	 */
	public void notifyRepositoryStateChanged (Repository repo)
	{
	    // Removing and re-adding makes observers receive a change. It only happens for a
	    // repository already in the list, and that repository moves to the end.
	    if (this._observable_list.remove(repo))
	        this._observable_list.add(repo);
	}
	
	/*
	 * This method removes the given listener from every open repository.
	 */
	public void unsubscribeRepositoryListeners (RepositoryListener listener)
	{
		// Reads the backing list directly, without notifying observers.
		for (Object item: this._list) {
			Repository repo = (Repository)item;
			repo.removeRepositoryListener (listener);
		}
	}
	
    public void addOpenProgressListener (OpenProgressListener listener)
    {
        this._open_listener_manger.addTarget (listener);
    }
    
    public void removeOpenProgressListener (OpenProgressListener listener)
    {
        this._open_listener_manger.removeTarget (listener);
    }
    
    public OpenProgressListener getOpenProgressListener ()
    {
        return this._open_listener;
    }
    
    private MethodDispatcher _open_listener_manger = new MethodDispatcher (OpenProgressListener.class);
    
    /**
     * Field initializers run in order, so _open_listener_manger must be declared above this line.
     * Listeners added through addOpenProgressListener are targets of that dispatcher.
     */
    protected OpenProgressListener _open_listener = (OpenProgressListener)MethodDispatcher.getImplementation(_open_listener_manger);
    
    private RepositorySaveManager _save_manager;
    
    public void addSaveProgressListener (RepositorySaveListener listener)
    {
        this._save_manager.addSaveListener (listener);
    }
    
    public void removeSaveProgressListener (RepositorySaveListener listener)
    {
        this._save_manager.removeSaveListener (listener);
    }
    
    /**
     * The save manager can be set only once; a second call throws. It must be set before any save,
     * close or save-listener method is used.
     */
    public synchronized void initializeSaveManager (RepositorySaveManager rsm)
    {
        if (this._save_manager != null)
            throw new IllegalStateException();
        this._save_manager = rsm;
    }
    
    public synchronized RepositorySaveManager getSaveManager ()
    {
        return this._save_manager;
    }

    /**
     * Used to hold all of the repositories that are open at any one time. Copy-on-write, so a
     * repository added on the opener thread never disturbs a loop over the list on another thread.
     */
    private final List _list = new CopyOnWriteArrayList();
    
    /**
     * Used to wrap the list above so that the listeners above will get proper changes
     * in the list managed by this class.
     */
    private ObservableList _observable_list = new ObservableList (_list);
    
    /**
     * Guarded by this manager's monitor. The opener always takes index 0, so requests are handled
     * first in, first out.
     */
    protected List<OpenRepositoryRequest> _open_requests_to_process = new ArrayList<OpenRepositoryRequest>();    
    protected boolean _async_open_in_progress = false;
    
    /**
     * If the repository that was being opened didn't actually finish opening, this
     * is the failure code 
     */
    public final static int OUT_OF_MEMORY    = 0;
    /**
     * Used for an IOException that has no more specific code.
     */
    public final static int IO_EXCEPTION   = 1;
    /**
     * Used when no repository is returned or for any other exception.
     */
    public final static int UNKNOWN_EXCEPTION = 2;
    public final static int FUTURE_VERSION_EXCEPTION = 3;
    public final static int OBSOLETE_VERSION_EXCEPTION = 4;
    public final static int EXTENDED_STORAGE_MISSING_EXCEPTION = 5;
    public final static int REPOSITORY_LOCKED_EXCEPTION = 6;
    
    /**
     * This manager is a singleton.  This is the single object
     */
    private static RepositoryManager _manager = null;
}
