/*
 * Runs commands one at a time on a single daemon worker thread and reports its lifecycle to
 * process listeners. Callers push commands with sendCommand, and run() blocks in getCommand until
 * one arrives, then calls prepare, execute and finish on it, passing itself. The commands are kept
 * on a stack, so the command sent most recently is taken first. stop() raises the stop flag and
 * interrupts the worker so it leaves its wait and ends, and start() can later launch a fresh
 * worker for the same object.
 */
package com.aldelix.thread;

import com.aldelix.process.ProcessEvent;
import com.aldelix.util.Debug;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Stack;

public class CommandThread extends com.aldelix.process.Process implements Runnable
{
    protected Thread thr = null;

    public CommandThread() 
    {
        // The worker runs this object's run(), and it is a daemon so a pending wait never keeps
        // the JVM alive.
        thr = new Thread(ThreadUtils.getWpiUtilsGroup(), this);
        thr.setDaemon(true);
        thr.setPriority(Thread.NORM_PRIORITY);
        int id;
        synchronized (CommandThread.class)
        {
            // Ids come from a class-wide counter under the class lock, giving names CommandThread
            // 1, CommandThread 2 and so on in construction order.
            id = cmd_thr_id++;
        }
        setName(new StringBuilder("CommandThread ").append(id).toString());
    }

    public void interrupt()
    {
        // listeners are notified before the thread is interrupted
        notify(new ProcessEvent(this, ProcessEvent.STOPPING, 0));

        thr.interrupt();
    }

    public String toString()
    {
        if (thr == null)
        {
            return super.toString();
        }
        else
        {
            return thr.toString();
        }
    }

    /**
     * Delegates to Thread.interrupted, so it tests and clears the flag of the calling thread,
     * which need not be the worker.
     */
    public boolean interrupted()
    {
        return Thread.interrupted();
    }

    public void sendCommand(iThreadCommand o)
    {
        synchronized (stackCommandQueue)
        {
            stackCommandQueue.push(o);
            stackCommandQueue.notify();
        }
    }

    public int getNumCommands()
    {
        synchronized (stackCommandQueue)
        {
            return stackCommandQueue.size();
        }
    }

    public iThreadCommand getCommand()
            throws InterruptedException
    {
        synchronized (stackCommandQueue)
        {
            // Loops rather than waiting once, so a wake-up with nothing queued waits again; an
            // interrupt during the wait throws out to run().
            while (stackCommandQueue.isEmpty() && !getStop())
            {
                // Wait for a command to be added
                stackCommandQueue.wait();
            }

            // another chance to terminate this thread
            if (getStop())
            {
                // Stop wins over queued work: commands still in the stack are left there and not
                // run.
                return null;
            }

            return (iThreadCommand) stackCommandQueue.pop();
        }
    }

    public void setPriority(int priority)
    {
        synchronized (thr)
        {
            if (thr != null)
            {
                thr.setPriority(priority);
            }
        }
    }

    /**
     * The stop flag is set before the interrupt so that run(), on catching the
     * InterruptedException, sees it and leaves its loop instead of waiting again.
     */
    public synchronized void stop()
    {
        setStop(true);
        abort();
        interrupt();
    }

    public synchronized void abort()
    {
        setAbort(true);
    }

    public synchronized void start()
    {
        notify(new ProcessEvent(this, ProcessEvent.STARTING, 0));

        // Cleared before the worker starts, otherwise a stopped object would end run() at once.
        setStop(false);

        // A finished thread cannot be started again, so a restart gets a new one with the same
        // name and priority.
        if (thr == null || thr.getState() == Thread.State.TERMINATED)
        {
            Thread old = thr;
            thr = new Thread(ThreadUtils.getWpiUtilsGroup(), this);
            if (old != null)
            {
                thr.setName(old.getName());
                thr.setPriority(old.getPriority());
            }
        }

        thr.setDaemon(true);
        // Thread.start throws IllegalThreadStateException on a worker that is still alive, so
        // start() is only for a new or finished worker.
        thr.start();

        notify(new ProcessEvent(this, ProcessEvent.STARTING, 100));
    }

    public void run()
    {
        while (!getStop())
        {
            iThreadCommand thrCommand = null;

            try
            {
                // Cleared at the top of each pass, before the wait, so an abort raised during one
                // command is dropped when the next pass begins.
                setAbort(false);
                thrCommand = getCommand();

                if (thrCommand != null)
                {
                    thrCommand.prepare(this);
                    thrCommand.execute(this);
                    thrCommand.finish(this);
                }
            }
            catch (InterruptedException e)
            {
                // only way out of this loop is to stop = TRUE
                continue;
            }
            catch (Exception ex)
            {
                //catch exceptions in case they were not handled for this command, and log them
                Debug.log.out(new StringBuilder("Error executing command ").append(thrCommand).toString(), ex);

                // The failure goes to listeners as an ERROR event at 100 with the exception's
                // message, and the loop moves on to the next command.
                ProcessEvent ev = new ProcessEvent(this, ProcessEvent.ERROR, 100);
                ev.setMessage(ex.getMessage());
                notify(ev);
            }
        }

        // Sent once the loop has exited, whereas interrupt() sends STOPPING at 0 when the stop is
        // requested.
        notify(new ProcessEvent(this, ProcessEvent.STOPPING, 100));
    }

    protected boolean getStop()
    {
        synchronized (thr)
        {
            return _bStop;
        }
    }

    protected void setStop(boolean value)
    {
        synchronized (thr)
        {
            _bStop = value;
        }
    }

    protected void setAbort(boolean value)
    {
        synchronized (thr)
        {
            _bAbort = value;
        }
    }

    public void setName(String name)
    {
        thr.setName(name);
    }

    protected boolean getAbort()
    {
        synchronized (thr)
        {
            return _bAbort;
        }
    }

    private boolean _bStop = false;
    private boolean _bAbort = false;
    private Stack stackCommandQueue = new Stack();

    private static volatile int cmd_thr_id = 1;
}
