/*
 * Turns the text of a process-listing command into a RunningProcessList by cutting fixed-width
 * columns out of each line. A subclass's readHeader consumes the header lines and sets the four
 * column fields. parseProcessList then applies those positions to every later line. getParser
 * picks the subclass from the type of the given system.
 */
package com.dalvinia.process;

import com.aldelix.trainer.server.LinuxSystem;
import com.aldelix.trainer.server.OSXSystem;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessListParser {
    protected int _name_start;
    /**
     * Zero or negative means the name runs from _name_start to the end of the line.
     */
    protected int _name_length;
    protected int _id_start;
    protected int _id_length;

    public static ProcessListParser getParser(iSystem system) {
        if (system instanceof WindowsSystem) {
            return new WindowsProcessListParser();
        } else if (system instanceof OSXSystem) {
            return new LinuxProcessListParser("CMD");
        } else if (system instanceof LinuxSystem) {
            return new LinuxProcessListParser("COMMAND");
        }
        // Any other system type yields null, so callers must check before parsing.
        return null;
    }

        abstract void readHeader(final LineNumberReader reader) throws IOException;

    public RunningProcessList parseProcessList(String list) throws IOException {
        final LineNumberReader reader = new LineNumberReader(new StringReader(list));
        // Must run first; the column fields are only valid after the header has been read.
        readHeader(reader); // sets out setings

        // start parsing the body of the output
        String line = reader.readLine();
        final List<RunningProcess> processes = new ArrayList<RunningProcess>();
        while (line!=null) {
            // Blank lines are skipped; a line too short for the columns throws
            // StringIndexOutOfBoundsException and is dropped silently.
            if (line.trim().length()>0) {
                try {
                    String name;
                    if (_name_length>0) {
                        name = line.substring(_name_start, _name_start+_name_length).trim();
                    } else {
                        name = line.substring(_name_start).trim();
                    }
                    // The id text is trimmed and parsed; a value that is not a number, such as a
                    // repeated header word, is logged and that line is skipped.
                    final String pid = line.substring(_id_start, _id_start+_id_length).trim();
                    try {
                        processes.add(new RunningProcess(name, Integer.parseInt(pid)));
                    } catch (NumberFormatException nfe) {
                        Debug.log.out("WindowsSystem.getRunningProcessList() - Unable to parse pid ("+pid+") for process "+name);
                    }
                } catch (StringIndexOutOfBoundsException iob) {
                    // ignore bad lines
                }
            }
            line = reader.readLine(); // read the next line (if any)
        }

        return new RunningProcessList(processes);
    }

    public static ProcessListParser getWindowsParser() {
        return new WindowsProcessListParser();
    }

    public static ProcessListParser getOsxParser() {
        return new LinuxProcessListParser("CMD");
    }
    
}
