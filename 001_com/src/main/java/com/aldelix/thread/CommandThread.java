/*
 * Runs queued iThreadCommand objects one at a time on its own daemon thread and reports progress
 * as ProcessEvents. sendCommand pushes onto a stack and wakes getCommand, which blocks until a
 * command arrives or a stop is requested. run loops until stopped, driving each command through
 * prepare, execute and finish. stop sets the stop flag, raises abort and interrupts the thread.
 * The flags are guarded by the monitor of the current thread object.
 */
package com.aldelix.thread;

import com.aldelix.process.ProcessEvent;
import com.aldelix.util.Debug;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Stack;

public class CommandThread extends com.aldelix.process.Process implements Runnable
{
	protected Thread thr = null;

	private boolean _bStop = false;
	private boolean _bAbort = false;

	public CommandThread()
	{
		thr = new Thread(
            ThreadUtils.getWpiUtilsGroup(), this);

		thr.setDaemon(true);
		thr.setPriority(Thread.NORM_PRIORITY);
		int id;
		synchronized(CommandThread.class)
		{
			// Numbers are taken under the class lock, so each instance gets a distinct id: 1, 2, 3
			// in order of construction.
			id = cmd_thr_id++;
		}
		setName("CommandThread " + id);
	}
	
	public void interrupt()
	{
		notify(new ProcessEvent(this, ProcessEvent.STOPPING, 0));
		// Interrupting is what wakes a thread blocked in getCommand's wait, because setStop does
		// not notify the queue monitor.
		thr.interrupt();
	}

	@Override
    public String toString()
	{
		if(thr == null)
		{
			return super.toString();
		}
		else
		{
			return thr.toString();
		}
	}
	
    public boolean interrupted()
    {
        // Tests and clears the interrupt flag of the calling thread, not of thr.
        return Thread.interrupted();
    }

    //COMMAND------------------------------------------------------------
	private Stack stackCommandQueue = new Stack();

    // command methods...
	public void sendCommand(iThreadCommand command)
	{
		synchronized(stackCommandQueue)
		{
			// Stack order means pending commands run last-in, first-out: after sending A then B, B
			// is executed first.
			stackCommandQueue.push(command);
			stackCommandQueue.notify();
		}
	}
    // query commands size
    public int getNumCommands()
    {
        synchronized(stackCommandQueue)
        {
            return stackCommandQueue.size();
        }
    }
	// retrieve command
	public iThreadCommand getCommand() throws InterruptedException
	{
		synchronized(stackCommandQueue)
		{
			// The loop guards against spurious wakeups and keeps waiting until either a command or
			// a stop request exists.
			while(stackCommandQueue.isEmpty() && !getStop())
			{
				stackCommandQueue.wait();
			}

			// A stop wins over pending work: null is returned even when commands are still queued.
			if(getStop())
			{
				return null;
			}

			iThreadCommand command = (iThreadCommand) stackCommandQueue.pop();
			return command;
		}
	}
	//COMMAND------------------------------------------------------------
	public void setPriority(int priority)
	{
		synchronized(thr)
		{
			if(thr != null)
			{
				thr.setPriority(priority);
			}
		}
	}

	public synchronized void stop()
	{
		// Order matters here. The flag must be set before the interrupt so the woken run loop sees
		// it and exits.
		setStop(true);
		abort();
		interrupt();
	}

	public synchronized void abort()
	{
		// Commands may poll getAbort to end early. run clears the flag before each command, so an
		// abort affects only the command that is running.
		setAbort(true);
	}

	public synchronized void start()
	{
		notify(new ProcessEvent(this, ProcessEvent.STARTING, 0));
		setStop(false);

		// A Java Thread cannot be started twice, so a finished thread is replaced by a new one
		// that keeps the old name and priority. A thread that is still alive is not replaced, and
		// Thread.start then throws IllegalThreadStateException.
		if(thr == null || thr.getState() == Thread.State.TERMINATED)
		{
			Thread old = thr;
			thr = new Thread(
                ThreadUtils.getWpiUtilsGroup(), this);
			if(old != null)
			{
				thr.setName(old.getName());
				thr.setPriority(old.getPriority());
			}
		}

		thr.setDaemon(true);
		thr.start();
		notify(new ProcessEvent(this, ProcessEvent.STARTING, 100));
	}

	public void run()
	{
		while(!getStop())
		{
			iThreadCommand thrCommand = null;

			try
			{
				setAbort(false);
				// Returns null only when a stop was requested; the while test then ends the loop.
				thrCommand = getCommand();

				if(thrCommand != null)
				{
					// The three phases run in this order. An exception in any phase skips the
					// phases after it.
					thrCommand.prepare(this);
					thrCommand.execute(this);
					thrCommand.finish(this);
				}
			}
			catch(InterruptedException e)
			{
			}
			catch(Exception ex)
			{
				Debug.log.out("Error executing command " + thrCommand, ex );
				// Failures are reported to listeners as ERROR events at 100 percent, carrying the
				// exception message, and the loop continues with the next command.
				ProcessEvent ev = new ProcessEvent(this, ProcessEvent.ERROR, 100);
				ev.setMessage(ex.getMessage());
				notify(ev);
			}
		}

		notify(new ProcessEvent(this, ProcessEvent.STOPPING, 100));
	}

	protected boolean getStop()
	{
		synchronized(thr)
		{
			return _bStop;
		}
	}

	protected void setStop(boolean stop)
	{
		synchronized(thr)
		{
			_bStop = stop;
		}
	}

	protected void setAbort(boolean abort)
	{
		synchronized(thr)
		{
			_bAbort = abort;
		}
	}
	
	public void setName(String name)
	{
		thr.setName(name);
	}

	protected boolean getAbort()
	{
		synchronized(thr)
		{
			return _bAbort;
		}
	}

	private static volatile int cmd_thr_id = 1;
}
