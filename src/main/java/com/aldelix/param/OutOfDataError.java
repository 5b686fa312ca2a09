package com.aldelix.param;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

/*****************************************************************************
 * <p>Thrown when no more data is available, either for a dataset parameter
 * (a ParamID) or for a user variable.</p>
 *
 */

public class OutOfDataError extends Exception
{

   /**
    * Creates an <code>OutOfDataError</code> with the specified detailed
    * message.
    */

   public OutOfDataError(String detailedMessage)
   {
      super(detailedMessage);
   }

   /**
    * Creates an <code>OutOfDataError</code> with no detailed message.
    */

   public OutOfDataError()
   {
   }


   public OutOfDataError(TestcaseFailure failure)
   {
      // Throwable uses failure.toString() as the message when failure is non-null, so toString
      // then prints that message.
      super(failure);
   }

   // ========================================================================

   public String toString()
   {
      // The detail message takes precedence, then the ParamID, then the variable name. No
      // constructor here sets either field.
      if (getMessage() != null)
         return super.toString();
      if (_param_id != null)
         return "Out of data for dataset parameter " + _param_id;
      return "Out of data for user variable: " + _var_name;
   }

   // ========================================================================

   ParamID _param_id;
   String _var_name;

   static final long serialVersionUID = 2250913916902890633L;
}
