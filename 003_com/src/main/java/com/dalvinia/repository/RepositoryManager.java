package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 * A centralized place to manage all repositories in use.  
 *
 */

public class RepositoryManager {

    /**
     * Get the singleton RepositoryManager
     */
    public static RepositoryManager getInstance() {
        // Lazily creates the singleton under the class lock, so concurrent first calls still get
        // one instance.
        synchronized (RepositoryManager.class) {
            if (_manager == null)
                _manager = new RepositoryManager();
            return _manager;
        }
    }

    /**
     * Get an observable list of repositories currently in use
     */
    @SuppressWarnings("unchecked")
    public ObservableList getRepositoryList() {
        // Callers share the same list the manager adds to and removes from, so their subscriptions
        // see every open and close made here.
        synchronized (_list) {
            if (_observable_list == null)
                _observable_list = new ObservableList(_list);
            return _observable_list;
        }
    }

    /**
     * Paths are compared as exact strings, so two spellings of the same file count as different
     * repositories.
     */
    public boolean isRepositoryOpen(String file_path) {
        final ObservableList list = getRepositoryList();
        for (Iterator repos = list.iterator(); repos.hasNext(); ) {
            Repository rep = (Repository) repos.next();
            if (file_path.equals(rep.getFilePath()))
                return true;
        }
        return false;
    }
    
    /**
     * Open the specified repository file in a background thread
     * @param name
     * @param listener
     */
    public void openWptRepository(String name, OpenRepositoryListener listener) {
        final OpenRepositoryRequest request = new OpenRepositoryRequest(name,
                listener);
        synchronized (this) {
            // Duplicate detection relies on OpenRepositoryRequest equality. A request already
            // taken off the queue by the opener thread is not found here.
            if (_open_requests_to_process.contains(request)) {
                /*
                 * Duplicate request.  Don't let duplicates into the queue.
                 */
                return;
            }
            // check/update pending list first, then repository list
            // they are not synchronized together, so something could go wrong
            if (_async_open_in_progress) {
                /*
                  there is an open in progress, add to existing list and let
                  thread finish
                 */
                _open_requests_to_process.add(request);
            }
            else {
                // The flag is set under this manager's lock, so only one opener thread runs at a
                // time. That thread clears the flag under the same lock once the queue is empty.
                _async_open_in_progress = true;
                /*
                  add the request to the list and start the opener thread
                 */
                _open_requests_to_process.add(request);
                final Thread open_thread = new Thread(
                        new AsynchronousRepositoryOpener(_open_listener),
                        "AsynchronousRepositoryOpener");
                open_thread.start();
            }
        }
    }

    /**
     * Open the specified repository file in the current thread
     *
     * @param name
     * @return The repository in name
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Repository openWptRepository(String name, FileInputProgressListener listener)
        throws IOException, ClassNotFoundException {
        // A repository that is already open is returned as it is, without reading the file again.
        // A null name matches nothing and returns null.
        WptRepository repository = (WptRepository) getRepository(name);
        if (repository != null)
            return repository;
        if (name != null) {
            repository = new WptRepository();
            repository.open(new File(name), listener);
            // The repository joins the list only after open() succeeds. A failed read throws and
            // leaves the list unchanged.
            _observable_list.add(repository);
            return repository;
        }
        return null;
    }

    /**
     * Close this repository.
     *
     * @param   rep     The repository to be closed.
     */
    public void closeWptRepository(WptRepository rep) {
        // The repository is saved to its own file first, and only then does
        // CloseRepositoryOperation remove it from the list and release its data.
        _save_manager.scheduleSave(new RepositorySaveOperation(rep, null,
                new CloseRepositoryOperation(this), null));
    }

    /**
     *
     * Closes this repository without saving and removes it from the list
     * of open repositories.
     *
     * @param   rep   The repository to be closed.
     */
    public void closeWithoutSave(WptRepository rep) {
        // It leaves the open list before its data is released.
        _observable_list.remove(rep);
        rep.close();
    }

    public void saveWptRepository(WptRepository repository) {
        saveWptRepository(repository, null);
    }
    
    public void saveWptRepository(WptRepository repository, File destination) {
        _save_manager.scheduleSave(
                new RepositorySaveOperation(repository, destination, null, null));        
    }
        
    /**
     * Close all repositories, writing application data files with
     * unsaved changes to disk.
     *
     */
    public void close() {
        _save_manager.closeAll(this);
    }

    /**
     * Create a new repository
     * @param file where to save the repository
     */
    public void openNewRepository(File file) {
        // If the file already exists, nothing happens: it is neither opened nor overwritten.
        if (!file.exists()) {
            WptRepository repository = new WptRepository(file);
            _save_manager.scheduleSave(new RepositorySaveOperation(repository, file,
                            new AddRepositoryOperation(this), null));
        }
    }

    /**
     * Opens the default wpt file if it exists, or creates a new one
     *
     * The default file is named "MyRecordings.wpt" and resides in the workspace location.
     * If the file already exists, the existing file will be opened. If it cannot be opened
     * or created, null is returned.
     *
     * @return The opened repository
     */
    public WptRepository openDefaultRepository() {
        final File default_repository = new File(getDefaultRepositoryName());
        WptRepository rep = null;
        if (default_repository.exists()) {
            rep = new WptRepository();
            // open the default repository
            try {
                // ClassNotFoundException and runtime exceptions are caught here too. On any
                // failure nothing is added to the list and null is returned.
                rep.open(default_repository, null);
            }
            catch (Exception ioe) {
                Debug.log.out(
                    "RepositoryManager.openDefaultRepository()", ioe);
                return null;
            }
        }
        // Create default repository
        else {
            rep = new WptRepository(default_repository);
            try {
                // This saves immediately on the calling thread, outside the save manager's queue.
                rep.save();
            }
            catch (IOException ioe) {
                Debug.log.out(
                    "RepositoryManager.openDefaultRepository()", ioe);
                return null;
            }
        }
        _default_repository = rep;
        _observable_list.add(rep);
        return rep;
    }

    /**
     * Get the absolute name of the default repository. The default repository is located
     * in the workspace location.
     */
    public String getDefaultRepositoryName() {
        // For example, a workspace of /home/u/ws gives /home/u/ws/MyRecordings.wpt.
        return SystemProperties.getWorkspaceLocation() + File.separator + "MyRecordings.wpt";
    }

    public Repository getDefaultRepository() {
        return _default_repository;
    }

    /**
     * Get a repository by filename
     *
     * @param name
     * @return The repository, or null if no repository has the given name
     */
    public Repository getRepository(String name) {
        // This is not synchronized and uses exact string equality, so a null name never matches.
        for (int i=0; i<_observable_list.size(); i++) {
            if (((Repository)_observable_list.get(i)).getFilePath().equals(name))
                return (Repository)_observable_list.get(i);
        }
        return null;
    }

    /**
     * Subscribers to the RepositoryManager's observable list will not
     * receive notification when a repository's state changes, so this
     * method must be called to signal that change.  The repository is
     * removed from and re-added to the list if it is in the list.
     * @param repository
     */
    public void notifyRepositoryStateChanged(Repository repository) {
        // The repository is removed and re-added only if it was present. Re-adding moves it to the
        // end of the list.
        if (_observable_list.remove(repository))
            _observable_list.add(repository);
    }
    
    public void unsubscribeRepositoryListeners(RepositoryListener unsubscriber) {
        // This walks the plain backing list, so no list events are fired.
        for (Iterator repos = _list.iterator(); repos.hasNext(); ) {
            Repository rep = (Repository) repos.next();
            rep.removeRepositoryListener(unsubscriber);
        }
    }
    
    /**
     * Add a OpenProgressLIstener to listen for repository open progress notifications
     * @param listener self explanatory
     */
    public void addOpenProgressListener(OpenProgressListener listener) {
        _open_listener_manger.addTarget(listener);
    }

    /**
     * Remove an OpenProgressListener from the list that is being notified of open progress
     * @param listener
     */
    public void removeOpenProgressListener(OpenProgressListener listener) {
        _open_listener_manger.removeTarget(listener);
    }
    
    /**
     * The dispatcher fans each OpenProgressListener call out to every registered target. This
     * initializer also assigns _open_listener_manger. That field has no initializer of its own, so
     * the value set here is not overwritten later.
     */
    protected OpenProgressListener _open_listener
        = (OpenProgressListener) MethodDispatcher.getImplementation(
            _open_listener_manger =
                    new MethodDispatcher(OpenProgressListener.class));
    
    public void addSaveProgressListener(RepositorySaveListener listener) {
        _save_manager.addSaveListener(listener);
    }
    
    public void removeSaveProgressListener(RepositorySaveListener listener) {
        _save_manager.removeSaveListener(listener);
    }

    /**
     * The save manager may be set only once; a second call throws IllegalStateException. Saving,
     * closing and openNewRepository all go through it, so it has to be set before any of them is
     * used.
     */
    public synchronized void initializeSaveManager(RepositorySaveManager manager) {
        if (_save_manager != null)
            throw new IllegalStateException();
        _save_manager = manager;
    }

    public synchronized RepositorySaveManager getSaveManager() {
        return _save_manager;
    }
    
    /**
     * Contains list of repositories currently in use.
     */
    private final ArrayList _list = new ArrayList();
    
    private ObservableList _observable_list = new ObservableList(_list);
    
    private Repository _default_repository;

    /**
     * The queue and the flag below are guarded by this manager's monitor, both here and in
     * AsynchronousRepositoryOpener.
     */
    protected List<OpenRepositoryRequest> _open_requests_to_process =
        new ArrayList<OpenRepositoryRequest>();
    protected boolean _async_open_in_progress = false;

    /**
     * Failure reasons passed to OpenRepositoryListener.repositoryOpenFailed.
     */
    public static final int OUT_OF_MEMORY = 0;
    public static final int IO_EXCEPTION = 1;
    public static final int UNKNOWN_EXCEPTION = 2;
    public static final int FUTURE_VERSION_EXCEPTION = 3;
    public static final int OBSOLETE_VERSION_EXCEPTION = 4;

    private MethodDispatcher _open_listener_manger;
    
    private RepositorySaveManager _save_manager;
    
    /**
     * Singleton instance.
     */
    private static RepositoryManager _manager = null;
}
