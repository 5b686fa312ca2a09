package com.aldelix.util;

import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SparseArrayList;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Debug output mechanism.
 */
public abstract class BaseLogger implements Logger {
    /**
     * {@inheritDoc}
     */
    @Override
    public void out(String s) {
        outputMessage(s, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void outNoLF(String s) {
        outputMessage(s, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void out(String s, Throwable t) {
        outputMessage(s, t, true);
    }

    /**
     * Output throwable with description as in:
     *
     * This is the description of the error
     *    at ...
     *
     * @param error
     */
    @Override
    public synchronized void out(Error error) {
        outputMessage(error.getDescription() + '\n' + error.getLongDescription(), error.getException(), true);
    }

    /** {@inheritDoc} */
    @Override
    public void setEchoToConsole(boolean value) { _echo_to_console = value; }

    /** Set time zone to use for message time stamp */
    @Override
    public void setTimeZone(TimeZone time_zone) {
        TimeZone old_time_zone;
        synchronized (_time_format) {
            old_time_zone = _time_format.getTimeZone();
            // An unchanged zone returns early, so no change message is logged.
            if (time_zone.equals(old_time_zone)) return;
            _time_format.setTimeZone(time_zone);
        }

        // Logged after releasing the format lock; outputMessage locks this logger and then the
        // format, and holding the format lock here would reverse that order.
        out(TextFactory.getText("console.debug.timezone_changed",
                                old_time_zone.getDisplayName(),
                                time_zone.getDisplayName()));
    }

    /**
     * Implementation specific output.
     */
    protected void outputMessage(String s, boolean sendl) {
        outputMessage(s, null, sendl);
    }

    /**
     * For implementations including the ability to importTextFile (e.g., file output)
     * , initializes output such that an output is written after the import if
     * the import would otherwise not generate any messages.
     */
    protected abstract void initOutput();

    protected abstract void writeOutput(String s, Throwable t, boolean sendl);

    /**
     * Implementation specific output.
     */
    protected synchronized void outputMessage(String s, Throwable t, boolean sendl) {
        // Runs before every message so a subclass can prepare its output lazily.
        initOutput(); // lazilly init subclass of BaseLogger implementation
        String output = s;
        if (_show_time) {
            String time = null;
            // The format object is shared with setTimeZone and SimpleDateFormat is not
            // thread-safe, so formatting is done under its lock.
            synchronized (_time_format) {
                time = _time_format.format(new Date());
            }
            output = time + output;
        }

        writeOutput(output, t, sendl);

        // Listeners receive the timestamped text after it is written, but not the throwable.
        _listener.messageSent(output);
    }

    /**
     * Writes the given text to the log.
     *
     *
     * @param text
     */
    @Override
    public synchronized void writeToLog(CharSequence text) {
        out(text.toString());
    }

    /**
     * For implementations of BaseLogger that support imports from file.
     * Must <i>initOutput</i> to ensure an initial message (e.g., with date and time)
     * is written to the log even if the file is empty or unreable
     *
     * @param file
     */
    @Override
    public abstract void importTextFile(File file);

    private synchronized void displayState(String message, Object object) throws IllegalAccessException {
        initOutput(); // lazilly initialize-must be done per MessageOutput implementation
        // A fresh set per dump; an object already in it is printed only by its header line, which
        // stops cycles.
        Set<Object> ids = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>(10000));
        out(message);
        displayState(ids, object, 0, Integer.MAX_VALUE, 0, null);
    }

    /**
     * Display state of object using, NOT the toString method, but the values of object fields
     *
     * @param objects_output already recorded
     * @param object object to record
     * @param level "depth" of field from field that is being dumped
     * @param max_level depth whose objects are shown without their fields
     * @param bits_to_avoid
     * @param stream where the state is written, or null for the log
     */
    private void displayState(Set<Object> objects_output, Object object, int level, int max_level, int bits_to_avoid,
                              PrintWriter stream)
        throws IllegalAccessException {
        Class<?> oclass = null;
        if (object != null) {
            oclass = object.getClass();
        }

        // For null, toString throws and is caught, so the header reads "Object". Arrays skip the
        // toString header.
        if (oclass == null || !oclass.isArray()) {
            try {
                dumpOut(stream, object.toString(), false);
            } catch (Throwable t) {
                dumpOut(stream, "Object", false);
            }
            dumpOut(stream, ": [", false);
        }
        if (oclass != null) {
            dumpOut(stream, oclass.toString(), false);
        }
        dumpOut(stream, " - 0x", false);
        dumpOut(stream, Integer.toHexString(System.identityHashCode(object)), false);
        dumpOut(stream, "]", true);

        // Objects at the depth limit are not recorded, so they are shown in full where they also
        // appear higher up.
        if (level >= max_level) {
            return;
        }
        try {
            if (object != null) {
                // add the object, if it's not been recorded yet, continue the recording,
                // otherwise, quit
                if (!objects_output.add(object)) return;
            } else {
                return;
            }
        } catch (RuntimeException runtime_exception) {
            out("Failed to record object " + object, runtime_exception);
            return;
        }

        // else recursion will be the issue
        // quit now with system fields that we shouldn't be interested in anyway
        if (oclass.getName().startsWith("java.lang")) {
            return;
        }

        // if the object is an array, print its elements
        if (oclass.isArray()) {
            int length = Array.getLength(object);
            // if array of primitives, just output the elments, 
            // otherwise, recurse to output the state for each element
            boolean primitive = oclass.getComponentType().isPrimitive();

            {
                // numeric format for the element indices
                NumberFormat nf = NumberFormat.getIntegerInstance();
                // be sure to use leading zeros so that they all line up
                nf.setMinimumIntegerDigits(6);

                for (int i = 0; i < length; i++) {
                    dumpOut(stream, tabOut(level+1), false);
                    dumpOut(stream, "[", false);
                    dumpOut(stream, nf.format(i), false);
                    dumpOut(stream, "] ", false);
                    Object obj = Array.get(object, i);
                    if (primitive) {
                        // Array.get boxes primitives, so toString is available.
                        dumpOut(stream, obj.toString(), true);
                    } else {
                        displayState(objects_output, obj, level+1, max_level, bits_to_avoid, stream);
                    }
                }
            }
        } else {
            do {
                Field[] fields = oclass.getDeclaredFields();
                // Walks declared fields class by class up to Object, so inherited and private
                // fields are shown.
                AccessibleObject.setAccessible(fields, true);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    // bits_to_avoid is a mask of java.lang.reflect.Modifier flags, e.g. STATIC,
                    // for fields to leave out.
                    if ((field.getModifiers() & bits_to_avoid) == 0) {
                        dumpOut(stream, tabOut(level+1), false);
                        dumpOut(stream, field.getName(), false);
                        dumpOut(stream, " = ", false);
                        Object obj = field.get(object);
                        if (field.getType().isPrimitive()) {
                            dumpOut(stream, obj.toString(), true);
                        } else {
                            displayState(objects_output, obj, level+1, max_level, bits_to_avoid, stream);
                        }
                    }
                }
                oclass = oclass.getSuperclass();
            } while (oclass != null);
        }
    }

    /**
     * Writes dump text to the stream, or to the log when the stream is null.
     */
    private void dumpOut(PrintWriter stream, String s, boolean sendl) {
        if (stream == null) {
            outputMessage(s, sendl);
        } else if (sendl) {
            stream.println(s);
        } else {
            stream.print(s);
        }
    }

    /**
     * Prints <code>tab_count</code> number of tabs to the given stream.
     */
    public static void tabOut(int tab_count, PrintWriter stream) {
        stream.print(tabOut(tab_count));
    }


    /**
     * Tab string values
     */
    private static final List<String> _tab_strings = new SparseArrayList<String>(20);

    /**
     * Returns a cached string of <code>tab_count</code> number of tabs.
     */
    public static String tabOut(int tab_count) {
        String tabs = null;
        // The cache is static and shared by all loggers, so access is serialized on it.
        synchronized (_tab_strings) {
            if (tab_count < _tab_strings.size()) {
                tabs = _tab_strings.get(tab_count);
            }
            if (tabs == null) {
                char[] tab_chars = new char[tab_count];
                Arrays.fill(tab_chars, '\t');
                tabs = new String(tab_chars);
                _tab_strings.set(tab_count, tabs);
            }
        }
        return tabs;
    }

    /** Preventing infinite recursion */
    private ThreadLocal<Boolean> _dumping_state = new ThreadLocal<Boolean>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpContent(String text, Object object) {
        // Per-thread guard: a dump started while this thread is already dumping, such as from a
        // toString, returns without output.
        if (_dumping_state.get() == Boolean.TRUE) {
            return;
        }

        _dumping_state.set(Boolean.TRUE);
        try {
            displayState(text, object);
        } catch (Throwable t) {
            out("Error recording, attempted " + text, t);
        }
        // Every Throwable is caught above, so the guard is always cleared.
        _dumping_state.set(Boolean.FALSE);
    }

    /**
     * Dumps content of object to the stream, evaluting recursively the contents of all
     * fields down to max_level
     */
    @Override
    public void dumpContent(Object object, PrintWriter stream, int max_level, int modifiers_to_exclude) {
        if (_dumping_state.get() == Boolean.TRUE) {
            return;
        }

        _dumping_state.set(Boolean.TRUE);
        try {
            displayState(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>(10000)), object, 0, max_level, modifiers_to_exclude,
                         stream);
        } catch (Throwable t) {
            out("Error writing state for object " + object, t);
        }
        _dumping_state.set(Boolean.FALSE);
    }

    /** {@inheritDoc} */
    @Override
    public void identifyThread(Object object) {
        String message = Thread.currentThread().toString();

        if (object != null) {
            message += " operating on instance of " + object.getClass() + " [id=0x" +
                        Integer.toHexString(System.identityHashCode(object)) + ']';
        }

        // The exception is never thrown; it only carries the caller's stack trace into the log.
        out(message, new Exception());
    }

    /** {@inheritDoc} */
    @Override
    public void dumpThreads() {
        Map<Thread, StackTraceElement[]> stack_traces = Thread.getAllStackTraces();
        StringBuilder builder = new StringBuilder(10000);
        builder.append("Logger.dumpThreads():");
        for (Map.Entry<Thread, StackTraceElement[]> entry: stack_traces.entrySet()) {
            builder.append('\n');
            builder.append(entry.getKey());
            for (StackTraceElement ste: entry.getValue()) {
                builder.append("\n\tat ");
                builder.append(ste);
            }
        }

        // Emitted as one message so the dump gets a single timestamp and listener call and is not
        // interleaved.
        out(builder.toString());
    }

    @Override
    public void setShowTime(boolean value) { _show_time = value; }

    @Override
    public void setTimeFormat(DateFormat format) { _time_format = format; }

    /**
     * Whether or not to echo printed text to the standard default output stream.
     */
    protected boolean _echo_to_console = true;

    /**
     * The format in which to timestamp string output to the log
     */
    protected DateFormat _time_format = new SimpleDateFormat("[HH:mm:ss.SSS] ");

    /**
     * Whether or not to inlcude the timestamp for each message output to the Log.
     */
    protected boolean _show_time = false;

    /**
     * Clear the log on each startup (class loading) by default.
     */
    protected boolean _clear_log_at_startup = true;

    /**
     * Character set name for the log
     */
    protected String _charset = "UTF8";


    /** {@inheritDoc} */
    @Override
    public void addDebugListener(DebugListener listener) {
        _listener_manger.addTarget(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeDebugListener(DebugListener listener) {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Method dispatcher allows other code to listen for logger messages
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(DebugListener.class);
    /**
     * Declared after _listener_manger, which field initialization order requires so the dispatcher
     * exists when this runs.
     */
    protected DebugListener _listener = (DebugListener)MethodDispatcher.getImplementation(_listener_manger);
}
