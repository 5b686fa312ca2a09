/*
 * Snapshots another throwable's localized message and printed stack trace as strings, then serves
 * them from getMessage, getLocalizedMessage and every printStackTrace overload; the given
 * throwable is not stored.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.dalvinia.util.ExceptionUtils;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SafelySerializableException extends Exception {
	/**
	 * No cause is set, so getCause returns null and callers see only the saved text.
	 */
	public SafelySerializableException(Throwable t) {
		_message = t.getLocalizedMessage();
		_printed_stacktrace = ExceptionUtils.getStackTrace(t);
	}

	@Override
	public String getMessage() {
		return _message;
	}

	@Override
	public String getLocalizedMessage() {
		return _message;
	}

	@Override
	public void printStackTrace() {
		System.err.print(_printed_stacktrace);
	}

	@Override
	public void printStackTrace(PrintStream s) {
		s.append(_printed_stacktrace);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		s.append(_printed_stacktrace);
	}

	private final String _message;
	private final String _printed_stacktrace;
}
