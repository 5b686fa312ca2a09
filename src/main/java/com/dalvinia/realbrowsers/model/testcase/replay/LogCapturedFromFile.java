package com.dalvinia.realbrowsers.model.testcase.replay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Holds the content of a log file written by the browser or its driver, starting with a header
 * naming the log type and the file.
 */
public class LogCapturedFromFile extends BrowserTestcaseLog
{
	public LogCapturedFromFile(BrowserTestcaseReplayLogType log_type, File file)
	{
		super(log_type);

		StringBuilder sb = new StringBuilder();
		sb.append(log_type.toString());
		sb.append(" log (from ");
		sb.append(file.getAbsolutePath());
		sb.append("):\n");
		try
		{
			sb.append(new String(Files.readAllBytes(file.toPath())));
		}
		catch (IOException e)
		{
			// An unreadable file still gives a log that says why it is empty.
			sb.append("(unable to read log file: ");
			sb.append(e.getLocalizedMessage());
			sb.append(")");
		}
		_content = sb.toString().getBytes();
	}

	private static final long serialVersionUID = -6052415311442093563L;
}
