package com.aldelix.trainer.controller;

import com.aldelix.util.Debug;
import com.dalvinia.util.DetailedError;

/**
 * <p>This class allows sensible (view agnostic) outlet for error logging
 * messages. By default, it utilizes the Debug.log.out feature, but
 * can be configured to use the display log using setLogger.</p>
 */
public class ControllerLogging
{
	/**
	 * Passing null brings back the default console logger. The field is static, so the change
	 * applies to every caller.
	 */
	public static void setLogger(ControllerLoggable logger)
	{
		_logger = logger;
	}
	public static ControllerLoggable getLogger()
	{
		// With no logger set, a new adapter that forwards to Debug.log.out is created on every
		// call. It is not cached.
		if(_logger != null)
			return _logger;
		else return 
		  new ControllerLoggable()
		  {
        public void log(DetailedError error)
        {
          Debug.log.out(error);
        }
		  };
	}

	/**
	 * <p>Apply the currently selected ControllerLoggable adapter to 
	 * handle this event.</p>
	 * 
	 * <p>The ControllerLogging system provides a generalized outlet for
	 * logging error conditions, separate from those of generalized 
	 * (framework) object errors. An adapter pattern is utilized to ensure 
	 * that the visibility of the actual implementation logger may
	 * change (or be turned off altogether) without affecting
	 * the implementation in controller classes. </p>
	 * 
	 * <p>The acceptance of what is "reportable" is deferred to the 
	 * adapter itself, as it will have precise understanding as to how 
	 * configuration registry  settings will apply. The accepts property
	 * of the DetailedError object is provided for convenience ONLY
	 * and should be treated and implemented as a suggestion ONLY.</p>
	 * 
	 * @param error Error data of the exception requiring logging
	 */
	public static void log(DetailedError error)
	{
		// Errors go to whichever logger is current at the moment of the call.
		getLogger().log(error);
	}
	
	public static interface ControllerLoggable
	{
		/**
		 * <p>Apply the DetailedError architecture to the controller logging
		 * concept.</p>
		 * 
		 * <p>The controller logging functionality presents two (possibly more)
		 * functional points of entry. These include the application console
		 * output stream (debug) and the GUI capable display log (UI). To avoid
		 * a constant coupling of the UI and console window, the ControllerLogging
		 * class provides a singular bridge consisting of the ControllerLoggable 
		 * adapter.</p>
		 * @param error Error data
		 */
		void log(DetailedError error);
	}
	
	private static ControllerLoggable _logger; 
}
