/*
 * Holds a list of parsed processes and answers lookups by pid, by exact name or by name substring.
 * The name filters return new lists, so their results can be chained or tested for emptiness.
 */
package com.dalvinia.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunningProcessList
{
   public RunningProcessList(List<RunningProcess> processes)
   {
      // The given list is kept as is, not copied, so later changes to it show through here.
      _processes = processes;
   }

   public boolean containsProcessName(String name)
   {
      return getProcessesWithName(name).iterator().hasNext();
   }

   public boolean containsProcessNameContaining(String name)
   {
      return getProcessesWithNameContaining(name).iterator().hasNext();
   }

   public Iterator<RunningProcess> iterator()
   {
      return _processes.iterator();
   }

   public boolean containsProcess(int id)
   {
      for (RunningProcess process : _processes)
      {
	 if (process.getId() == id)
	    return true;
      }
      return false;
   }

   public RunningProcessList getProcessesWithName(String name)
   {
      List<RunningProcess> processes = new ArrayList<RunningProcess>();
      for (RunningProcess process : _processes)
      {
	 // This is an exact, case-sensitive match, and containsProcessName is true when at least one
	 // process passes it.
	 if (process.getName().equals(name))
	    processes.add(process);
      }

      return new RunningProcessList(processes);
   }

   public RunningProcessList getProcessesWithNameContaining(String name)
   {
      List<RunningProcess> processes = new ArrayList<RunningProcess>();
      for (RunningProcess process : _processes)
      {
	 // This is a substring match, so an empty name matches every process.
	 if (process.getName().contains(name))
	    processes.add(process);
      }

      return new RunningProcessList(processes);
   }

   public String toString()
   {
      StringBuilder builder = new StringBuilder();

      for (RunningProcess process : _processes)
      {
	 // Writes one process per line with a trailing newline, and an empty list yields "".
	 builder.append(process.toString());
	 builder.append("\n");
      }

      return builder.toString();
   }

   private List<RunningProcess> _processes;
}
