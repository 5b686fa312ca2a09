package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

class WindowsProcessListParser extends ProcessListParser {

    /**
     * The header ends at the "=" underline, and each run of "=" gives one column width. For
     * example, "==== =====" gives a name length of 4, an id start of 5 and an id length of 5.
     */
    void readHeader(LineNumberReader reader) throws IOException {
        _name_start = 0; // name come before the id
        // next line should be a header, starting the actual contents
        // look for a line that starts with ===, which is the end of the header
        String line = reader.readLine();
        if(line==null) { // shouldn't happen.
            // The reader is exhausted here, so the parse yields an empty list.
            return;
        }
        while(!line.startsWith("==")) {
            line = reader.readLine();
            if (line==null) return; // weird this happened
        }

        // figure out the length of the name column
        // unfortunatly windows column widths vary
        StringTokenizer tokenizer = new StringTokenizer(line," ");
        _name_length = tokenizer.nextToken().length();
        // The +1 skips the single space between the two underline runs.
        _id_start = _name_length + 1;
        // An underline with only one run throws NoSuchElementException.
        _id_length = tokenizer.nextToken().length();
    }
} //-- end WindowsProcessListParser --//
