/*
 * Runs each task on the calling thread before execute returns. A throwable from the task is logged
 * rather than passed on, except ThreadDeath.
 */
package com.dalvinia.util.threads;

import com.aldelix.util.Debug;

import java.util.concurrent.Executor;

/**
 * Executes tasks synchronously
 */
public class SynchronousExecutor implements Executor
{
    @Override
    public void execute(Runnable command)
    {
        try
        {
            command.run();
        }
        catch (ThreadDeath death)
        {
            // ThreadDeath is rethrown so a thread being stopped still ends.
            throw death;
        }
        catch (Throwable t)
        {
            // Errors are logged here too, so execute always returns normally unless ThreadDeath
            // was thrown.
            Debug.log.out("SynchronousExecutor.execute: uncaught exception from target " + command, t);
        }
    }
    
    /**
     * Pre-initialized instance of the SynchronousExecutor object
     */
    public static final SynchronousExecutor INSTANCE = new SynchronousExecutor();
    
}
