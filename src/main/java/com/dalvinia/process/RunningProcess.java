package com.dalvinia.process;

/**
 * A process running on this machine, as the system's process list shows it: its name and id.
 */
public class RunningProcess
{
    public RunningProcess(String name, int id) {
        _name = name;
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public int getId() {
        return _id;
    }

    /** Processes are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof RunningProcess && ((RunningProcess)o)._id == _id;
    }

    @Override
    public int hashCode() {
        return _id;
    }

    /** For example "chrome.exe (1234)". */
    @Override
    public String toString() {
        return _name + " (" + _id + ")";
    }

    private final String _name;
    private final int _id;
}
