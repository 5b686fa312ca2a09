package com.dalvinia.repository;

import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs repository saves one after another, away from the caller, and tells the
 * {@link RepositorySaveListener}s as they are scheduled, started and completed.
 * <p>
 * Scheduled saves are queued to the current saver; when there is none, or it has run out of
 * work, {@link #initializeSaver()} starts a new one. A user interface overrides it (and
 * {@link #closeAll(ConcurrentLinkedQueue)}) to show progress and errors.
 */
public class RepositorySaveManager
{
    /** Queues the save and returns at once. */
    public void scheduleSave(RepositorySaveOperation operation)
    {
        if (operation == null)
            throw new NullPointerException("operation");
        // told before a saver can start it: the listeners count one save scheduled, one completed
        _save_listener.saveScheduled(1);
        synchronized (this)
        {
            // a new saver may have run out of work before the offer: then another takes it
            while (_saver == null || !_saver.offer(operation))
                _saver = initializeSaver();
        }
    }

    /**
     * Saves each open repository that is to be saved when closing, then closes it; the others are
     * closed without saving. Returns once all is done.
     */
    public void closeAll(RepositoryManager manager)
    {
        ConcurrentLinkedQueue<RepositorySaveOperation> saves = new ConcurrentLinkedQueue<RepositorySaveOperation>();
        Object[] repositories = manager.getRepositoryList().toArray();
        for (Object o : repositories)
        {
            Repository repository = (Repository) o;
            if (repository instanceof WptRepository && ((WptRepository) repository).shouldSaveOnShutdownClose())
                saves.add(RepositorySaveOperation.createSaveOperation(repository, null, new CloseRepositoryOperation(manager), null));
            else
                manager.closeWithoutSave(repository);
        }
        if (!saves.isEmpty())
        {
            _save_listener.saveScheduled(saves.size());
            closeAll(saves);
        }
    }

    /** Runs the given saves on this thread. */
    protected void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> save_and_close_repos)
    {
        new ScheduledRepositorySaver(save_and_close_repos).run();
    }

    /** Creates a saver for new work and starts it on its own thread. */
    protected ScheduledRepositorySaver initializeSaver()
    {
        ScheduledRepositorySaver saver = new ScheduledRepositorySaver(new ConcurrentLinkedQueue<RepositorySaveOperation>());
        Thread thread = new Thread(saver, "Repository Saver");
        thread.setDaemon(false);
        thread.start();
        return saver;
    }

    public void addSaveListener(RepositorySaveListener save_listener)
    {
        _listener_manager.addTarget(save_listener);
    }

    public void removeSaveListener(RepositorySaveListener save_listener)
    {
        _listener_manager.removeTarget(save_listener);
    }

    /**
     * Works through a queue of saves until it is empty; it then takes no more work.
     */
    protected class ScheduledRepositorySaver implements Runnable
    {
        public ScheduledRepositorySaver(ConcurrentLinkedQueue<RepositorySaveOperation> unsaved_repositories)
        {
            _pending_save_operations = unsaved_repositories;
        }

        /** Adds work; false once this saver has finished. */
        synchronized boolean offer(RepositorySaveOperation operation)
        {
            if (_finished)
                return false;
            _pending_save_operations.add(operation);
            return true;
        }

        private synchronized RepositorySaveOperation next()
        {
            RepositorySaveOperation operation = _pending_save_operations.poll();
            if (operation == null)
                _finished = true;
            return operation;
        }

        @Override
        public void run()
        {
            try
            {
                for (RepositorySaveOperation operation; (operation = next()) != null; )
                {
                    Repository repository = operation.getRepository();
                    if (repository instanceof WptRepository)
                        _save_listener.saveStarted((WptRepository) repository);
                    try
                    {
                        saveAndUpdateStatus(operation);
                    }
                    catch (RuntimeException e)
                    {
                        Debug.log.out("RepositorySaveManager - unable to save " + operation.getDestination(), e);
                    }
                    _save_listener.saveCompleted(1);
                }
            }
            catch (InterruptedException e)
            {
                Debug.log.out("RepositorySaveManager - saving interrupted, " + _pending_save_operations.size() + " saves not done");
                synchronized (this)
                {
                    _finished = true;
                }
                Thread.currentThread().interrupt();
            }
        }

        /** Saves and runs the save's completion step; a failure is logged. */
        protected void saveAndUpdateStatus(RepositorySaveOperation saver) throws InterruptedException
        {
            try
            {
                saver.saveAndNotify();
            }
            catch (java.io.InterruptedIOException e)
            {
                throw new InterruptedException(e.getMessage());
            }
            catch (IOException e)
            {
                Debug.log.out("RepositorySaveManager - unable to save " + saver.getDestination(), e);
            }
        }

        protected final ConcurrentLinkedQueue<RepositorySaveOperation> _pending_save_operations;
        private boolean _finished = false;
    }

    private final MethodDispatcher _listener_manager = new MethodDispatcher(RepositorySaveListener.class);
    /** Tells every registered save listener. */
    protected final RepositorySaveListener _save_listener = (RepositorySaveListener) MethodDispatcher.getImplementation(_listener_manager);
    private ScheduledRepositorySaver _saver;
}
