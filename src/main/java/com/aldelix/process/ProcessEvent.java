package com.aldelix.process;

/**
 * <p>A <code>ProcessEvent</code> is delivered to any <code>iProcessListener</code> that has subscribed to the
 * <code>Process</code> on which the <code>ProcessEvent</code> originated</p>
 * @see Process
 * @see iProcessListener
 */
public class ProcessEvent
{
    /**
     * These are type codes for iType; the constructors store any int without checking it.
     */
    public static final int STARTING = 0;
    public static final int RUNNING = 1;
    public static final int STOPPING = 2;
    public static final int ERROR = 3;
    public static final int STATUS = 4;

    /**
     * Creates a new <code>ProcessEvent</code> instance
     * @param src <code>Process</code> that fired the event
     * @param iType <code>STARTING</code>, <code>RUNNING</code>, <code>STOPPING</code>, <code>ERROR</code>, or <code>STATUS</code>
     * @param iPercent an integer representing the approximate completed portion of the <code>Process</code> (between 0 and 100, inclusive)
     * @see Process
     * @see iProcessListener
     */
    public ProcessEvent(Process src, int iType, int iPercent)
    {
        _src = src;
        _iType = iType;
        // Stored as given; nothing clamps it to 0..100.
        _iPercentFinished = iPercent;
    }

    /**
     * Creates a new <code>ProcessEvent</code> instance
     * @param src <code>Process</code> that fired the event
     * @param iType <code>STARTING</code>, <code>RUNNING</code>, <code>STOPPING</code>, <code>ERROR</code>, or <code>STATUS</code>
     * @param iPercent an integer representing the approximate completed portion of the <code>Process</code> (between 0 and 100, inclusive)
     * @param message a string describing the event (will be used as the description of the error for event of type <code>ERROR</code>)
     * @see #ERROR
     * @see #STATUS
     */
    public ProcessEvent(Process src, int iType, int iPercent, String message)
    {
        _src = src;
        _iType = iType;
        _iPercentFinished = iPercent;
        // May be null; this replaces the field's default.
        _strError = message;
    }

    /**
     * Returns the object that fired the event (the <code>Process</code>)
     * @return the <code>Process</code> that fired the event
     * @see Process
     */
    public Process getSource()
    {
        return _src;
    }

    /**
     * Returns the type of the current <code>ProcessEvent</code>
     * @return an integer representing the type of the event (one of: <code>STARTING</code>, <code>RUNNING</code>, <code>STOPPING</code>, <code>ERROR</code>, or <code>STATUS</code>)
     * @see #STARTING
     * @see #RUNNING
     * @see #STOPPING
     * @see #ERROR
     * @see #STATUS
     */
    public int getType()
    {
        return _iType;
    }

    /**
     * Returns the percentage of completion carried by the sent <code>ProcessEvent</code>
     * @return the percentage of completion carried by the sent <code>ProcessEvent</code> as an integral value between 0 and 100 (inclusive)
     */
    public int getPercentFinished()
    {
        return _iPercentFinished;
    }

    /**
     * Returns the field default unless a message came through the four-argument constructor or
     * setMessage().
     */
    public String getMessage()
    {
        return _strError;
    }

    /**
     * CommandThread uses this to attach an exception's message, which may be null, to an ERROR
     * event.
     */
    public void setMessage(String str)
    {
        _strError = str;
    }

    /**
     * The message and source are left out of the string form; for example, type 3 at 100 gives
     * "type=3, %=100".
     */
    public String toString()
    {
        return new StringBuilder("type=").append(_iType).append(", %=").append(_iPercentFinished).toString();
    }


    private Process _src;
    private int _iType;
    private int _iPercentFinished;
    private String _strError = "";
}
