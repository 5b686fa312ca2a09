package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The PdhException is used to report errors from the Windows PDH library directly.
 */
public class PdhException extends PerformanceMonitorException
{
    /** The PDH error code returned by Windows. */
    public final int ERROR_CODE;

	/** The specified performance object does not exist in the host system. */
    public static final int PDH_CSTATUS_NO_OBJECT  = 0xc0000bb8;
    
    /** The specified counter does not exist in the host system. */
    public static final int PDH_CSTATUS_NO_COUNTER = 0xc0000bb9;
    
    /**
     *  The selected query does not contain any performance data in the
     *  currently selected time range.
     */
    public static final int PDH_NO_DATA = 0x800007D5;
    
    /** 
     * @param rc return code of failed PDH function
     * @param message optional message, null for localized text corresponding to error code
     */
    public PdhException(final int rc, final String message)
    {
        // findMessage is static because it has to run before the superclass constructor.
        super(findMessage(message, rc));
        ERROR_CODE = rc;
    }
    
    /**
     * @param rc return code of failed PDH function
     * @param message optional message, null for localized text corresponding to error code
     * @param cause the underlying exception thrown
     */
    public PdhException(final int rc, final String message, final Throwable cause)
    {
        super(findMessage(message, rc), cause);
        ERROR_CODE = rc;
    }
    
    private static String findMessage(String message, final int error_code)
    {
        if (message == null)
        {
            try
            {
                // Keys are lowercase hex without a prefix, so 0xc0000bb8 looks up "c0000bb8". A
                // missing bundle or key leaves the message null.
                message = ResourceBundle.getBundle(PdhException.class.getName())
                          .getString(Integer.toHexString(error_code));
            }
            catch (MissingResourceException mre) {
                ;
            }
        }
        else
        {
            // A supplied message is trimmed and never looked up.
            message = message.trim();
        }
        return message;
    }
    
    public String toString()
    {
        // The error code is always appended, even when the message is null.
        return super.toString() + ", " + errorCodeMessage(); 
    }
    
    /**
     * Returns a message to display this condition to the user. 
     * The message returned by {@link java.lang.Throwable#getMessage} is preferred; 
     * if it is null, a string containing the numeric error code is returned instead.
     * 
     * @return The preferred descriptive message for this condition			
     */
    public String getDisplayMessage()
    {
        String msg = getMessage();
        if (msg == null)
            msg = errorCodeMessage();
        return msg;
    }
    
    private String errorCodeMessage()
    {
        // Gives, for example, "Error code=0xc0000bb9".
        return "Error code=0x" + Integer.toHexString(ERROR_CODE);
    }
    
    private static final long serialVersionUID = 2392037929603493847L;

}
