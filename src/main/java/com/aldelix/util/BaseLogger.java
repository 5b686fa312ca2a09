/*
 * Turns log calls into output written by a subclass, with an optional time prefix and a per-thread
 * secondary logger. Every public out variant ends in outputMessage, which calls initOutput and
 * then writeOutput. A thread that has called createThreadLocalLogger also gets each message,
 * without the time prefix, in its ThreadLocalLogger. Debug listeners are registered on a
 * MethodDispatcher that also supplies the _listener instance.
 */
package com.aldelix.util;

import com.dalvinia.util.MethodDispatcher;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public abstract class BaseLogger implements Logger {
	/**
	 * Called at the start of every outputMessage, before anything is written, so implementations
	 * must cope with being called once per message.
	 */
	protected abstract void initOutput();
	protected abstract void writeOutput(String text, Throwable exception, boolean append_line);

	public abstract void importTextFile(File file);

	public void out(String text) {
		outputMessage(text, true);
	}

	public void outNoLF(String text) {
		outputMessage(text, false);
	}

	public synchronized void out(String text, Throwable exception) {
		outputMessage(text, exception, true);
	}
	
	/**
	 * The error's exception is passed along, so writeOutput receives the description and long
	 * description, joined by a newline, together with the exception.
	 */
	public synchronized void out(Error error) {
		StringBuilder text = new StringBuilder(); 
		text.append(error.getDescription());
		text.append("\n");
		text.append(error.getLongDescription());
		outputMessage(text.toString(), error.getException(), true);
	}

	public void setEchoToConsole(boolean echo_to_console) {
		_echo_to_console = echo_to_console;
	}
	
	public void setTimeZone(TimeZone tz) {
		TimeZone old_tz =  null;
		// The lock matches the one used when formatting in outputMessage, so a zone change cannot
		// happen while a timestamp is being formatted.
		synchronized (_time_format) {
			old_tz = _time_format.getTimeZone();
			if (tz.equals(old_tz))
				return;	// Already set!
			_time_format.setTimeZone(tz);
		}
		// Logged outside of the synchronized block.
		out(TextFactory.getText("console.debug.timezone_changed", old_tz.getDisplayName(), tz.getDisplayName()));
	}

	protected void outputMessage(String text, boolean append_line) {
		outputMessage(text, null, append_line);
	}

	/**
	 * Characters are buffered in memory, and each flush sends the buffer through outNoLF, with no
	 * added line break, then empties it. Text that is never flushed is never logged.
	 */
	protected PrintWriter createWriter() {
		CharArrayWriter caw = new CharArrayWriter() {
			public void flush() {
				outNoLF(this.toString());
				super.reset();
			}

			public void close() {
				this.flush();
			}
		};

		return new PrintWriter(caw);
	}

	public void dumpContent(String title, Object root) {
		PrintWriter pw = createWriter();
		pw.println(title);
		DebugGraph.dumpState(root, pw);
		// Without this flush the title and dump would stay in the writer's buffer.
		pw.flush();
	}

	protected synchronized void outputMessage(String text, Throwable exception, boolean append_line) {
		// This runs on every message, before the time prefix is built.
		initOutput();
		String dest_text = text;
		if (_show_time) {
			String time_text = null;
			synchronized (_time_format) {
				time_text = _time_format.format(new Date());
			}
			dest_text = time_text + dest_text;
		}
		// With no thread-local logger, only writeOutput receives the text. With one whose echo
		// flag is true, both receive it. With echo false, only the thread-local logger does.
		ThreadLocalLogger tll = THREAD_LOGGER.get();
		if (tll == null || tll.echoToDefaultLogger())
			writeOutput(dest_text, exception, append_line);
		if (tll != null) {
			// The thread-local logger receives the text without the time prefix.
			tll.writeOutput(text, exception, append_line);
		}
		return;
	}

	public static ThreadLocalLogger createThreadLocalLogger(boolean send_to_default_logger) {
		// A thread can install only one; a second call on the same thread throws.
		if (THREAD_LOGGER.get() != null)
			throw new IllegalArgumentException("A ThreadLocalLogger has already been created for this thread!");
		ThreadLocalLogger tll = new ThreadLocalLogger(send_to_default_logger);
		THREAD_LOGGER.set(tll);
		return tll;
	}

	public synchronized void writeToLog(CharSequence output) {
		out(output.toString());
	}

	public void identifyThread(Object context) {
		String context_text = Thread.currentThread().toString();
		if (context != null) {
			context_text += " operating on instance of ";
			context_text += context.getClass();
			context_text += " [id=0x" + Integer.toHexString(System.identityHashCode(context)) + ']';
		}
		// The new Exception is never thrown; it only carries the caller's stack trace into the
		// log.
		out(context_text, new Exception());
	}

	public void dumpThreads() {
		// Builds a single message: each thread on its own line, followed by one "\tat " line per
		// stack frame.
		StringBuilder
		thread_dump	= new StringBuilder(10000);
		thread_dump.append("Logger.dumpThreads():");
		Map<Thread, StackTraceElement[]> trace_map	= Thread.getAllStackTraces();
		Iterator<Map.Entry<Thread, StackTraceElement[]>>
		itor	= trace_map.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry<Thread, StackTraceElement[]>
			entry	= itor.next();
			thread_dump.append('\n').append(entry.getKey());
			StackTraceElement[] trace = entry.getValue();
			for (int i = 0; i < trace.length; ++i) {
				thread_dump.append("\n\tat ").append(trace[i]);
			}
		}
		out(thread_dump.toString());
	}

	public void setShowTime(boolean show_time) {
		_show_time = show_time;
	}

	public void setTimeFormat(DateFormat df) {
		_time_format = df;
	}

	public static void tabOut(int indent_level, PrintWriter writer) {
		char[] indent = _tab_cache;
		// The cache grows only when needed and holds at least 20 tabs. For example, level 3 on
		// first use creates 20 tabs and writes 3; a later level 25 replaces the cache with 25
		// tabs.
		if (indent == null || indent.length < indent_level) {
			indent = new char[Math.max(indent_level, 20)];
			Arrays.fill(indent, '\t');
			_tab_cache = indent;
		}
		writer.write(indent, 0, indent_level);
	}

	private static char[] _tab_cache				= null;
	protected boolean _echo_to_console			= true;
	/**
	 * The trailing space is part of the pattern, since the formatted time is prepended directly,
	 * as in "[14:03:07.250] text".
	 */
	protected DateFormat _time_format			= new SimpleDateFormat("[HH:mm:ss.SSS] ");
	protected boolean _show_time					= false;
	protected boolean _clear_log_at_startup	= true;
	protected String _charset					= "UTF8";

	public void addDebugListener(DebugListener handler) {
		_listener_manger.addTarget(handler);
	}

	public void removeDebugListener(DebugListener handler) {
		_listener_manger.removeTarget(handler);
	}

	private static final ThreadLocal<ThreadLocalLogger>
	THREAD_LOGGER	= new ThreadLocal<ThreadLocalLogger>();

	/**
	 * add/removeDebugListener change the targets of this dispatcher, and _listener is obtained
	 * from the same dispatcher.
	 */
	private MethodDispatcher _listener_manger			= new MethodDispatcher(DebugListener.class);
	protected DebugListener _listener				= (DebugListener)MethodDispatcher.getImplementation(_listener_manger);

}
