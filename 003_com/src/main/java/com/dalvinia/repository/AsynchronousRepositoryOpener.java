/*
 * Background worker that empties the manager's queue of pending open requests, one request at a
 * time. Each request's own listener learns whether the open succeeded or failed, and a shared
 * OpenProgressListener gets file counts plus byte progress relayed through bytesRead. The queue
 * and the _async_open_in_progress flag are shared with RepositoryManager and guarded by the
 * manager's monitor. Clearing the flag when the queue runs dry lets the next open request start a
 * fresh thread.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.FutureVersionException;
import com.aldelix.trainer.model.ObsoleteVersionException;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;

class AsynchronousRepositoryOpener implements Runnable, FileInputProgressListener {

  public AsynchronousRepositoryOpener(OpenProgressListener listener) {
      _listener = listener;
  }

  public void run() {
      Thread.yield();
      // lock the open repository list and remove the first element everytime
      
      RepositoryManager manager = RepositoryManager.getInstance();
      int open_count = 0;
      // Starting total is the queue length at launch. It is recomputed after each open, because
      // requests can be queued while this thread runs.
      int total = manager._open_requests_to_process.size();
      _listener.fileProgress(open_count, total);
      while (true) {
              OpenRepositoryRequest request;
              // The empty check and the flag reset happen under the same lock used to enqueue
              // requests. Without that, a request added in between could sit in the queue with no
              // thread left to process it.
              synchronized (manager) {
                  // check for an empty list
                  if (manager._open_requests_to_process.size() == 0) {
                      manager._async_open_in_progress = false;
                      break;
                  }
                  request = (OpenRepositoryRequest)
                      manager._open_requests_to_process.remove(0);
              }
              Repository repository = manager.getRepository(
                      request._name);
              // An already open repository is reported as opened but not counted. Total shrinks
              // instead, so with 3 queued and the first already open, progress reads 0 of 2.
              if (repository != null) {
                  request._listener.repositoryOpened(repository);
                  --total;
                  _listener.fileProgress(open_count, total);
                  // repository already open
                  continue;
              }
              try {
                  // Passing this routes per-file byte progress through bytesRead to the shared
                  // listener.
                  repository = manager.openWptRepository(
                          request._name, this);
                  if (repository != null) {
                      request._listener.repositoryOpened(repository);
                  }
                  else {
                      request._listener.repositoryOpenFailed(request._name,
                              RepositoryManager.UNKNOWN_EXCEPTION);
                  }
              }
              catch (IOException ioe) {
                  Debug.log.out(
                      "AsynchronousRepositoryOpener.run()", ioe);
                  int failure_reason;
                  // Version exception subclasses map to their own failure codes; any other
                  // IOException becomes IO_EXCEPTION.
                  if (ioe instanceof FutureVersionException)
                      failure_reason = RepositoryManager.FUTURE_VERSION_EXCEPTION;
                  else if (ioe instanceof ObsoleteVersionException)
                      failure_reason = RepositoryManager.OBSOLETE_VERSION_EXCEPTION;
                  else
                      failure_reason = RepositoryManager.IO_EXCEPTION;
                  request._listener.repositoryOpenFailed(request._name, failure_reason);
              }
              catch (OutOfMemoryError oome) {
                  Debug.log.out(
                      "AsynchronousRepositoryOpener.run()", oome);
                  request._listener.repositoryOpenFailed(request._name,
                          RepositoryManager.OUT_OF_MEMORY);
              }
              // catch all unrecoverable exceptions
              catch (Exception unrecoverable) {
                  Debug.log.out(
                      "AsynchronousRepositoryOpener.run()", unrecoverable);
                  request._listener.repositoryOpenFailed(request._name,
                          RepositoryManager.UNKNOWN_EXCEPTION);
              }
              // Counted whether the open succeeded or failed.
              ++open_count;
              if (_debug_opens)
                  Debug.log.out(
                        "AsynchronousRepositoryOpener.run() - opened repository "
                        + request._name);
              // For example, 2 processed and 3 still queued gives a total of 5.
              total = open_count + manager._open_requests_to_process.size();
              _listener.fileProgress(open_count, total);
          }
      }

  public void bytesRead(int bytes_read, int file_pos, long file_length) {
      // bytes_read is ignored; only the file position and the file length are forwarded.
      _listener.openBytesProgress(file_pos, file_length);
      }

  protected OpenProgressListener _listener;

  public static boolean _debug_opens = DebugProperties.getDebugState(
      "RepositoryManager.show_opens");
  }
