/*
 * Turns WebDriver log entries into text log content: a header naming the log type, then each entry
 * at or after start_time on its own line, or a placeholder line when none qualify.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

public class LogCapturedFromWebdriver extends BrowserTestcaseLog {
	public LogCapturedFromWebdriver(
		BrowserTestcaseReplayLogType type, LogEntries log_entries, long start_time
	) {
		super(type);
		StringBuilder builder = new StringBuilder();
		builder.append(type.toString());
		builder.append(" log (from WebDriver):\n");
		boolean empty = true;
		for (LogEntry entry : log_entries.getAll()) {
			// Entries stamped before start_time are skipped; an entry stamped exactly at
			// start_time is kept.
			if (entry.getTimestamp() < start_time) continue;
			builder.append(entry.toString());
			builder.append("\n");
			empty = false;
		}
		if (empty) {
			builder.append("(no entries in log)");
		}
		// getBytes() with no argument encodes using the platform's default charset.
		_content = builder.toString().getBytes();
	}

	private static final long serialVersionUID = 4060333708692213863L;
}
