/*
 * Wraps a list of RunningProcess entries and offers lookups by id and by exact or partial name.
 * Each name filter returns a new RunningProcessList over a fresh ArrayList, while the constructor
 * keeps the given list itself rather than copying it.
 */
package com.dalvinia.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunningProcessList {
    public RunningProcessList(List<RunningProcess> processes) {
        _processes = processes;
    }

    /** Returns true if the process list contains a process with the given name */
    public boolean containsProcessName(String name) {
        // Builds the full filtered list and then only checks whether it is non-empty.
        return getProcessesWithName(name).iterator().hasNext();
    }

    /** Returns true if the process list contains a process whose name contains the given text */
    public boolean containsProcessNameContaining(String name) {
        return getProcessesWithNameContaining(name).iterator().hasNext();
    }

    public Iterator<RunningProcess> iterator() {
        return _processes.iterator();
    }

    public boolean containsProcess(int id) {
        for(Iterator<RunningProcess> i = _processes.iterator();i.hasNext();) {
            // Linear scan that stops at the first entry with the id; duplicate ids do no harm.
            if (i.next().getId()==id) return true;
        }
        return false;
    }

    public RunningProcessList getProcessesWithName(String name) {
       // semi-non-optimal implementation, but it doesnt really matter
       List<RunningProcess> processes = new ArrayList<RunningProcess>();
       for(Iterator<RunningProcess> i = _processes.iterator();i.hasNext();) {
          RunningProcess process = i.next();
          // Case-sensitive exact match; a null argument matches nothing.
          if(process.getName().equals(name)) {
              processes.add(process);
          }
       }
       return new RunningProcessList(processes);
    }

    public RunningProcessList getProcessesWithNameContaining(String name) {
       // semi-non-optimal implementation, but it doesnt really matter
       List<RunningProcess> processes = new ArrayList<RunningProcess>();
       for(Iterator<RunningProcess> i = _processes.iterator();i.hasNext();) {
          RunningProcess process = i.next();
          // Case-sensitive substring match; an empty string matches every process.
          if(process.getName().contains(name)) {
              processes.add(process);
          }
       }
       return new RunningProcessList(processes);
    }

    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for(Iterator<RunningProcess> i = _processes.iterator();i.hasNext();) {
            builder.append(i.next().toString());
            // Each entry is followed by a newline, and an empty list gives an empty string.
            builder.append("\n");
        }
        return builder.toString();
    }

    private List<RunningProcess> _processes;
}
