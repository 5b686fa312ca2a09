/*
 * Background worker that takes the manager's queued open requests one at a time, opens each
 * repository off the GUI event thread, and tells each request's listener whether it opened or why
 * it failed. It shares the request queue and the in-progress flag with RepositoryManager, touching
 * them under the manager's lock. It exits only after finding the queue empty. Progress goes to one
 * listener as a count of files and, through bytesRead, as bytes of the current file.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.FutureVersionException;
import com.aldelix.trainer.model.ObsoleteVersionException;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.repository.extended.ExtendedStorageMissingException;
import com.dalvinia.repository.storage.RepositoryLockedException;

import java.io.IOException;

/*
 * This is a background thread used to open repositories.  The role of this class is to hide the 
 * opening of the repository from the context of the GUI event handler thread.
 */
class AsynchronousRepositoryOpener implements Runnable, FileInputProgressListener
{
    public AsynchronousRepositoryOpener(OpenProgressListener listener)
    {
        this._listener = listener;
    }
    
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
	    Thread.yield();
	    
	    RepositoryManager manager = RepositoryManager.getInstance();
	    
	    int opens_completed = 0;
	    int opens_requested = manager._open_requests_to_process.size();
	    
	    boolean listener_notified = false;
	    
	    while (true) {
	        OpenRepositoryRequest request;
	        
	        // This is the monitor openWptRepository also holds, so checking for an empty queue and
	        // clearing the flag cannot interleave with queuing; a request queued just afterwards
	        // starts a new worker.
	        synchronized (RepositoryManager.getInstance()) {
	            if (manager._open_requests_to_process.size() == 0) {
	                manager._async_open_in_progress = false;
	                return;
	            } else
	                request = manager._open_requests_to_process.remove(0);
	        }
	        	    
    	    Repository repository;
    	    
    	    repository = manager.getRepository (request._name);
    	    // An already open repository succeeds at once and leaves the total; e.g. after "0 of
    	    // 3" was shown, this resends "0 of 2".
    	    if (repository != null) {
    	        request._listener.repositoryOpened(repository);
    	        opens_requested--;
    	        if (listener_notified) // we already reported the progress for requests.size()... as completed
    	            _listener.fileProgress(opens_completed, opens_requested);
    	        continue;
    	    }
    	    
            // The first count goes out only before a real open, so a batch of already open
            // repositories reports no file progress.
            if (listener_notified == false) {
                _listener.fileProgress(opens_completed, opens_requested);
                listener_notified = true;
            }
    	    
    	    try {
    	        // Passing this routes byte progress for the file to bytesRead.
    	        repository = manager.openWptRepository (request._name, this);
    	        
    	        if (repository != null)
    	            request._listener.repositoryOpened(repository);
    	        else
    	            request._listener.repositoryOpenFailed(request._name, RepositoryManager.UNKNOWN_EXCEPTION);
    
    	    } catch (IOException e) {
    	        Debug.log.out("AsynchronousRepositoryOpener.run()", e);
    	        
    	        // Known IOException subtypes map to their own failure codes; any other IOException
    	        // gets IO_EXCEPTION.
    	        if (e instanceof FutureVersionException) {
    	            request._listener.repositoryOpenFailed (request._name, RepositoryManager.FUTURE_VERSION_EXCEPTION);
    	        } else if (e instanceof ObsoleteVersionException) {
                    request._listener.repositoryOpenFailed (request._name, RepositoryManager.OBSOLETE_VERSION_EXCEPTION);
                } else if (e instanceof ExtendedStorageMissingException) {
                    request._listener.repositoryOpenFailed (request._name, RepositoryManager.EXTENDED_STORAGE_MISSING_EXCEPTION);
                } else if (e instanceof RepositoryLockedException) {
                    request._listener.repositoryOpenFailed (request._name, RepositoryManager.REPOSITORY_LOCKED_EXCEPTION);
                } else {
    	            request._listener.repositoryOpenFailed (request._name, RepositoryManager.IO_EXCEPTION);
                }	  
    	    } catch (OutOfMemoryError e) {
    	        // Catching this lets the loop go on to later requests.
    	        Debug.log.out("AsynchronousRepositoryOpener.run()", e);
    	        request._listener.repositoryOpenFailed (request._name, RepositoryManager.OUT_OF_MEMORY);
    	    } catch (Exception e) {
    	        Debug.log.out("AsynchronousRepositoryOpener.run()", e);
    	        request._listener.repositoryOpenFailed (request._name, RepositoryManager.UNKNOWN_EXCEPTION);
    	    }
    	    
    	    // Counted after success or failure alike.
    	    opens_completed++;
    	    if (_debug_opens)
    	        Debug.log.out ("AsynchronousRepositoryOpener.run() - opened repository " + request._name);
    	    // The total is rebuilt from the queue to take in requests added during the open; e.g.
    	    // 2 done with 1 queued gives "2 of 3".
    	    opens_requested = opens_completed + manager._open_requests_to_process.size();
            _listener.fileProgress(opens_completed, opens_requested);
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.io.FileInputProgressListener#bytesRead(int, int, long)
	 * 
	 * bytes_read - most recent number of bytes read.
	 * total_bytes_read - Number of bytes read for the current file
	 * total_bytes - Total number of bytes to be read for this file
	 */
	public void bytesRead (int bytes_read, int total_bytes_read, long total_bytes)
    {
	    // Only the running total for the current file is forwarded; the per-call count is dropped.
	    _listener.openBytesProgress (total_bytes_read, total_bytes);
    }

	protected OpenProgressListener _listener;
	
	/**
	 * Read once when the class loads.
	 */
	public static boolean _debug_opens = DebugProperties.getDebugState("RepositoryManager.show_opens");  // Show when repositories are opened
}
