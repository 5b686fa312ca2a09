package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * <p>
 * Implements {@link MessageLogger} to log messages to a file.
 * </p>
 */
public class FileMessageLogger implements MessageLogger
{
    /**
     * <p>
     * Constructs a new {@link FileMessageLogger} object specifying a file
     * location in which to log {@link MessageLogger} messages to.
     * </p>
     *
     * @param file to log to.
     *
     * @throws FileNotFoundException if an error occurs while attempting to open
     *                               a file stream to <tt> file </tt>.
     */
    public FileMessageLogger(File file) throws  FileNotFoundException
    {
        // FileOutputStream truncates an existing file rather than appending to it. Text is encoded
        // with the platform default charset.
        _outstream = new PrintStream(new FileOutputStream(file));
    }


    /**
     * <p>
     * Implements {@link MessageLogger#logMessage(String)} by appending <tt>
     * message </tt> to the file specified at the construction of this object.
     * </p>
     */
    public void logMessage(String message)
    {
        // PrintStream reports I/O errors through checkError, not exceptions. After close,
        // _outstream is null and the resulting NullPointerException lands here and is logged.
        try
        {
            // No line separator is added, so callers include their own.
            _outstream.print(message);

        }
        catch (Exception e)
        {
            Debug.log.out("FileMessageLogger.logMessage() - Unable to log message: " + message, e);
        }
    } // logMessage()

    /**
     * <p>
     * Called by the application when it is done using this object.
     * </p>
     */
    public void close()
    {
        if (_outstream != null)
        {
            _outstream.close();
            // Nulling the stream makes repeated close calls harmless.
            _outstream = null;
        }
    }


    PrintStream _outstream;
}
