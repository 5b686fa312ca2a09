package com.dalvinia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	/**
     * Returns the stack trace of a Throwable as a String.
     * @param t the Throwable containing the stack trace
     * @see java.lang.Throwable#printStackTrace()
     */
    public static String getStackTrace(final Throwable t)
    {
        final StringWriter w = new StringWriter(512);
        final PrintWriter p = new PrintWriter(w);
        t.printStackTrace(p);

        // flush the above to the actual writer
        p.flush();
        // Closing after the flush releases the PrintWriter; the text is already in the
        // StringWriter.
        p.close();
        return w.toString();
    }

    public static Throwable getRootException(final Throwable e)
    {
        Throwable root = e;
        // Returns e itself when it has no cause.
        Throwable eCause = root.getCause();
        while (eCause != null)
        {
            root = eCause;
            eCause = root.getCause();
        }
        return root;
    }

    public static <T extends Throwable> T findCause(Throwable ex, final Class<T> causeClass) {
    	for (;;) {
    		// ex itself is returned when it matches. The chain is walked until getCause() returns
    		// null, and then null is returned.
    		if	(causeClass.isInstance(ex))
    			return  causeClass.cast(ex);
    		ex = ex.getCause();
    		if	(ex == null)
    			return null;
    	}
    }

    /** Returns a message from the Throwable parameter that can be displayed to a user.
     *  <br/>Walks the cause chain and returns the first localized message that is not
     *  simply the {@code toString()} of the following cause.  If no such message is found,
     *  the {@code toString()} of the last Throwable in the chain that had a message is returned,
     *  or of {@code t} if none had one.
     *
     * @param t The exception to get a message for.
     * @return a String that should be readable to a user.
     */
    public static String getMessageForUser(final Throwable t)
    {
        Throwable previous = t;
        Throwable current = t;
        do {
        	final String message = previous.getLocalizedMessage();
        	if  (message != null)
        		current = previous;

            // so that previous is now the cause exception.
            previous = previous.getCause();
            // A Throwable built from only a cause takes cause.toString() as its message. Such
            // wrapper messages are skipped so that the cause's own message is shown instead.
            if  (message != null && (previous == null || !message.equals(previous.toString())))
                return message;
        } while (previous != null);
        return current.toString();
    }

}
