/*
 * Turns running byte counts from reading one file into open-progress reports, each paired with
 * that file's length.
 */
package com.dalvinia.repository;

import com.aldelix.io.InputProgressListener;

import java.io.File;

public class OpenProgressAdapter implements InputProgressListener
{
    public OpenProgressAdapter (OpenProgressListener listener, File file)
    {
        this._listener = listener;
        // Read once here; File.length returns 0 if the file does not exist.
        this._length = file.length();
    }
    
    public void bytesRead(int bytes_read, int total_bytes_read)
    {
        this._listener.openBytesProgress (total_bytes_read, this._length);
    }

    private OpenProgressListener _listener;
    private long _length;
}
