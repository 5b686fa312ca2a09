package com.dalvinia.windows;

import com.dalvinia.process.CommandLineFunction;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task Killer implementation to use the
 * TASKKILL Windows program to kill a process.
 * @see ProcessKiller
 */
public class TaskKiller extends CommandLineFunction 
    implements ProcessKiller,
               Cloneable
{
	/**
	 * Kills the process specified.
	 * This function blocks. On exit, the process has died.
	 * @param task_spec specification of process to kill.
	 * @throws IOException if failure occurs.
	 * @see ProcessKiller#kill
	 * @see CommandLineFunction#runCommand(List)
	 */
	public void kill(ProcessKillerTarget task_spec)
    	throws IOException
	{
		// Blocks until taskkill.exe exits; any non-zero exit code becomes the thrown failure.
		CommandLineResult result = runCommand(createCommandLine(task_spec));
		if (result.getExitCode() != 0) throw result.toFailure();
	}

	/**
	 * Kills the process specified.
	 * This function does not block. On exit, the process may be dying.
	 * @param task_spec specification of process to kill.
	 * @throws IOException if failure occurs.
	 * @see ProcessKiller#backgroundKill
	 * @see CommandLineFunction#startCommand(List)
	 */
	public void backgroundKill(ProcessKillerTarget task_spec)
    	throws IOException
	{
		// Only starts taskkill.exe, so its exit code is never checked here.
		startCommand(createCommandLine(task_spec));
	}
	
	private static List<String> createCommandLine(ProcessKillerTarget task_spec)
	{
		// Capacity 6 covers the longest command: executable, /PID and id, /IM and name, /F.
		List<String> args = new ArrayList<String>(6);
	    args.add("taskkill.exe");
	    // PID and image name are independent; when both are set, both filters are passed.
	    if (task_spec.getPid() != null) {
			args.add("/PID");
    		args.add(task_spec.getPid().toString());
	    }
	    if (task_spec.getExecutable() != null) {
			args.add("/IM");
    		// Only the final path component is passed, so any directory part of the executable is
    		// dropped.
    		args.add(task_spec.getExecutable().getName());
	    }
	    if (task_spec.getForeceful()) {
			args.add("/F");
	    }
	    return args;
	}

	public ProcessKiller clone()
	{
		try {
			// Cannot throw here because the class implements Cloneable; the copy is shallow.
			return (ProcessKiller)super.clone();
		} catch (CloneNotSupportedException cnse) {
		    throw new RuntimeException(cnse);
		}
	}
}
