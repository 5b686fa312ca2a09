package com.aldelix.trainer.model;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.ExceptionUtils;

/**
 * Playback error wrapping an OutOfDataError of a virtual user.
 */
public class VUOutOfDataError extends PlaybackError
{
   /**
    * Constructor.
    * 
    * @param time  epoch time (msec) of this error
    * @param oode  OutOfDataError
    * @param metric_set_id  id of MetricSet for which this error happened.
    */
   public VUOutOfDataError(long time, OutOfDataError oode, int metric_set_id)
   {
      // The message is the localized prefix, a space, then the error's user-facing text. The error
      // itself is also passed on.
      this(time, TextFactory.getText("VUOutOfDataError.prefix") 
            + " "
            + ExceptionUtils.getMessageForUser((oode)),
           oode,
           metric_set_id);
   }
   
   /**
    * Constructor.
    * 
    * @param time  epoch time (msec) of this error
    * @param message  message
    * @param oode  OutOfDataError
    * @param metric_set_id  id of MetricSet for which this error happened.
    */
   public VUOutOfDataError(long time, String message, OutOfDataError oode, int metric_set_id)
   {
      super(time, message, metric_set_id);
      // The OutOfDataError is attached after the base constructor runs, so it stays available
      // alongside the message.
      setException(oode);
   }
   
   /**
    * serialVersionUID
    */
   static final private long serialVersionUID = 5173775385931262792L;
}
