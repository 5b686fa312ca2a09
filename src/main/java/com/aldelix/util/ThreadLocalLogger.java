package com.aldelix.util;

import com.dalvinia.util.ExceptionUtils;

import java.io.File;

/**
 * Logger that collects its output in memory, for a single virtual user.
 * <p>
 * Diagnostics meant for the main log should be written to the default logger
 * (the {@link FileAndConsoleLogger}) and NOT to this log.
 */
public class ThreadLocalLogger extends BaseLogger
{
    /**
     * Only stored here. Callers read it through echoToDefaultLogger.
     */
    public ThreadLocalLogger(boolean echo_to_default_logger)
    {
        _echo_to_default_logger = echo_to_default_logger;
    }

    /** Return a copy of the thread-local log contents.
     *
     * @return	String containing the entire log
     */
	public String getLog()
    {
        String contents =  _builder.toString();
        // Nothing has been written while the builder holds only the prefix. The empty note is
        // appended to the builder itself, so it stays ahead of any later messages.
        if (contents.equals(PREFIX))
        {
            _builder.append("(log is empty)\n");
            return _builder.toString(); 
        }
        return contents; 
    }
    
    @Override
    protected void initOutput()
    {
        // A string builder doesn't need this
    }
    
    /**
     * Actually write to this appender's output sink.
     * <p>
     * Writes to the builder.
     * @param	message	Message to write to the appropriate output sink
     */
    @Override
    protected void writeOutput(String message, Throwable ex, boolean newline)
    {
        // There is no locking: each instance collects output for one virtual user.
        _builder.append(message);
        if (newline)
        {
            _builder.append("\n");
        }
        if (ex != null)
        {
            // The stack trace follows straight after the message or its line break.
            _builder.append(ExceptionUtils.getStackTrace(ex));
        }
    }
    
    
    public boolean echoToDefaultLogger()
    {
        return _echo_to_default_logger;
    }

    /**
     * Not supported: only a note naming the ignored file is added to the log.
     * @param	text_file	File that would be imported
     */
    @Override
    public void importTextFile(File text_file)
    {
        _builder.append("text file import not implemented in ThreadLocalLogger. Ignoring file: ");
        _builder.append(text_file.getAbsolutePath());
        _builder.append("\n");
    }

    /** Reset the log */
    public void reset()
    {
    	// Starts a new builder holding only the prefix.
        _builder = new StringBuilder(PREFIX);
    }

	@Override
	public String toString() {
		return "ThreadLocalLogger";
	}

	private StringBuilder _builder = new StringBuilder(PREFIX);
    private boolean _echo_to_default_logger;
    
    private static final String PREFIX = "Virtual User diagnostic log:\n";
}
