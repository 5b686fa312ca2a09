/*
 * Opens repositories on a background thread by draining the RepositoryManager's shared request
 * queue, and reports open progress to an OpenProgressListener. Requests are taken under the
 * manager's lock. When the queue is empty, the thread clears _async_open_in_progress so that the
 * manager's next request starts a new thread. A repository that is already open goes straight to
 * the request's listener. Any other is opened through manager.openWptRepository(name, this), so
 * this object also receives byte-read callbacks and forwards them as byte progress. Failures are
 * turned into RepositoryManager failure codes.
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

/** Consumes requests to open repositories available in the RepositoryManager and
 * notifies registered OpenRepositoryListeners when a repository is opened.
 */
class AsynchronousRepositoryOpener implements Runnable, FileInputProgressListener {

	/** Process opening of a Repository. We loop while there are requests to process. For each
	 * request, either open the repository if needed, or if already open, return it without
	 * actually performing the open.
	 */
	public void run() {
		OpenRepositoryRequest request;

		// give the GUI a chance to initialize to a good state
		Thread.yield();
		
		RepositoryManager manager = RepositoryManager.getInstance();
		
		int opens_completed = 0;
		// Initial total for the progress count, taken from the queue as it stands when the thread
		// starts.
		int opens_requested = manager._open_requests_to_process.size();
		boolean listener_notified = false;
	
		while (true) {

			// This uses the same monitor as RepositoryManager.openWptRepository's synchronized
			// block. Checking for an empty queue and clearing the flag therefore cannot interleave
			// with an enqueue, so no request is left behind with no thread to run it.
			synchronized(RepositoryManager.getInstance()) {
				if (manager._open_requests_to_process.size() == 0) {
					manager._async_open_in_progress = false;
					return;
				} else {
					request = manager._open_requests_to_process.remove(0);
				}
			}
			
			Repository repository = manager.getRepository(request._name); 
			
			// An already-open repository shrinks the total without counting as completed. For
			// example, with 3 requests where the first is already open, the total drops to 2, and
			// nothing is reported because no progress has been shown yet.
			if(repository!=null) {
				request._listener.repositoryOpened(repository);
				opens_requested--;
				if(listener_notified)
					 _listener.fileProgress(opens_completed, opens_requested);
				continue;
			} else {
				// The first repository that actually needs opening reports 0 of N once, before
				// reading begins.
				if(!listener_notified) {
					_listener.fileProgress(opens_completed, opens_requested);
					listener_notified = true;
				}
			}
			
			try {
				repository = manager.openWptRepository(request._name, this);
				if (repository != null) {
					request._listener.repositoryOpened(repository);
				} else {
					request._listener.repositoryOpenFailed(request._name,
						RepositoryManager.UNKNOWN_EXCEPTION);
				}
			} catch (IOException e) {
				Debug.log.out("AsynchronousRepositoryOpener.run()", e);
				// Specific IOException subclasses map to their own codes; any other IOException
				// becomes IO_EXCEPTION.
				if(e instanceof FutureVersionException) {
					request._listener.repositoryOpenFailed(request._name,
						RepositoryManager.FUTURE_VERSION_EXCEPTION);
				} else if(e instanceof ObsoleteVersionException ) {
					request._listener.repositoryOpenFailed(request._name,
						RepositoryManager.OBSOLETE_VERSION_EXCEPTION);
				} else if(e instanceof ExtendedStorageMissingException ) {
					request._listener.repositoryOpenFailed(request._name,
						RepositoryManager.EXTENDED_STORAGE_MISSING_EXCEPTION);
				} else if(e instanceof RepositoryLockedException ) {
					request._listener.repositoryOpenFailed(request._name,
						RepositoryManager.REPOSITORY_LOCKED_EXCEPTION);
				} else {
					request._listener.repositoryOpenFailed(request._name,
																								 RepositoryManager.IO_EXCEPTION);
				}
			} catch (OutOfMemoryError e) {
				Debug.log.out("AsynchronousRepositoryOpener.run()", e);
				request._listener.repositoryOpenFailed(request._name,
					RepositoryManager.OUT_OF_MEMORY);
			} catch (Exception e) {
				Debug.log.out("AsynchronousRepositoryOpener.run()", e);
				request._listener.repositoryOpenFailed(request._name,
					RepositoryManager.UNKNOWN_EXCEPTION);
			}
			
			opens_completed++;
			if(_debug_opens) {
				Debug.log.out("AsynchronousRepositoryOpener.run() - opened repository "+request._name);
			}
			// The total is recomputed because requests may have been queued meanwhile. For
			// example, 2 completed with 3 still queued reports 2 of 5.
			opens_requested = opens_completed + manager._open_requests_to_process.size();
			_listener.fileProgress(opens_completed, opens_requested);
		}
	}
	
	/* Define a constructor for the class.
	 */
	public AsynchronousRepositoryOpener(OpenProgressListener listener) {
		_listener = listener;
	}
	
	// Implementation of the FileInputProgressListener interface.
	public void bytesRead(int bytes_read, int total_bytes_read, long total_bytes) {
		// Only the cumulative count and the total size are forwarded; the per-call bytes_read is
		// dropped.
		_listener.openBytesProgress(total_bytes_read, total_bytes);
	}
	
	/**
	 * Progress target given at construction; it receives both per-repository and byte-level
	 * progress.
	 */
	protected OpenProgressListener _listener;

	/** Repository open tracing */
	public static boolean _debug_opens = DebugProperties.getDebugState("RepositoryManager.show_opens");
}
