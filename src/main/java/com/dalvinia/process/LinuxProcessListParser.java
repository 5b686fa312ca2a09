package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Standard linux format for ps is shown below
 *
 >ps ax
 PID TTY      STAT   TIME COMMAND
 1867 ?        Rl     0:39 fluxbox
 3498 ?        Ss     0:00 php -S localhost:8000
 */
class LinuxProcessListParser extends ProcessListParser {
    LinuxProcessListParser(String name_column_header) {
        _name_column_header = name_column_header;
    }

    /**
     * The PID column runs from offset 0 to the end of the "PID" header, because ps right-aligns
     * pids. For a header of "  PID TTY", the id length is 5.
     */
    void readHeader(final LineNumberReader reader) throws IOException {
        // the header line should be here
        final String line = reader.readLine(); // this is the header at the top

        _id_start = 0;
        _id_length = line.indexOf("PID")+"PID".length();
        _name_start = line.indexOf(_name_column_header);
        // A negative length tells parseProcessList to take the rest of the line.
        _name_length = -1; // name goes to the end of the line
    }

    public String _name_column_header;
} //-- end LinuxProcessListParser --//
