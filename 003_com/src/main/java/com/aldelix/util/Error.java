package com.aldelix.util;

import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import java.io.Serializable;

/**
 * An error in the system.  The text description here is what can be presented to the user in the user interface.
 * <p>
 * Error is serializable so that it can be passed along with the results it belongs to.
 *
 */
public class Error implements Serializable, Timed
{
   /**
    * The time is used as given, while the other constructor stamps the current time.
    */
   public Error(final long time, final String error)
   {
      _lTime = time;
      _strError = error;
   }

   public Error(String error)
   {
      _lTime = System.currentTimeMillis();
      _strError = error; // don't translate - it should already be a display representation
   }

   // Unless specialized a generic error has no page information available so subclasses should always override this
   public boolean hasDetailedPageInformation()
   {
      return false;
   }

   /**
    * @return the description, or a message built from the exception when no description is set
    */
   public String getDescription()
   {
      // An explicit description always wins; the exception's message is used only when no
      // description was set.
      if((_strError == null) && (_exception != null))
      {
         String exception_description = ExceptionUtils.getMessageForUser(_exception);
         return exception_description;
      }
      else
         return _strError;
   }

   public void setDescription(String error)
   {
      _strError = error;
   }

   /**
    * True when a literal description was set, false when the description is derived from the exception.
    */
   protected boolean hasExplicitDescription()
   {
      return _strError != null;
   }

   /**
    * May be empty but can contain more explicit problem information.  There is no requirement that this text be user readable.
    *
    * @return the long description, or an empty string if none is set
    */
   public String getLongDescription()
   {
      if(_long_description == null)
         return "";
      else
         return _long_description;
   }

   public void setLongDescription(String description)
   {
      _long_description = description;
   }

   public Throwable getException()
   {
      return _exception;
   }

   public void setException(Throwable exception)
   {
      _exception = exception;
   }

   /**
    * Move the time back by the given amount, but only when the time is later than that amount before now.
    */
   public void adjustTime(final long adjust)
   {
      // For example, with now at 10,000 and adjust 3,000, a time of 8,000 becomes 5,000, but a
      // time of 6,000 is not above 7,000 and is left alone.
      if(_lTime > System.currentTimeMillis() - adjust)
         _lTime -= adjust;
   }

   public long getTime()
   {
      return _lTime;
   }

   /**
    * Revise error time.
    */
   public void setTime(long lTime)
   {
      _lTime = lTime;
   }

   /**
    * In the event an error has a long description use that instead for the string representation
    * since it contains more information.  Otherwise use the same string used for display purposes.
    */
   public String toString()
   {
      if(_long_description == null)
         return getDescription();
      else
         return _long_description;
   }

   public Object clone() throws CloneNotSupportedException
   {
      Error copy = (Error) super.clone();
      // Throwable is a call-by-reference object and cloning will not make a copy (only a new reference to the exception)
      if(_exception != null)
         copy.setException(_exception);
      return copy;
   }

   public boolean equals(Object other)
   {
      if(other == this)
         return true;
      // The classes must match exactly, so an instance of a subclass never equals a plain Error.
      if(other == null || other.getClass() != getClass())
         return false;
      Error o = (Error) other;
      // Descriptions are compared as returned by getDescription, so a description taken from the
      // exception can equal an identical explicit one.
      return (getTime() == o.getTime()) && Utils.equal(getDescription(), o.getDescription()) && Utils.equal(getLongDescription(), o.getLongDescription()) && Utils.equivilent(getException(), o.getException());
   }

   public int hashCode()
   {
      // The int cast keeps only the low 32 bits of the time; the exception is left out, so errors
      // that are equal still hash the same.
      return getClass().hashCode() ^ (int) getTime() ^ Utils.lookupHash(getDescription()) ^ Utils.lookupHash(getLongDescription());
   }

   /**
    * The exception behind this error, if any.  The description can be taken from it if no description is set.
    */
   protected Throwable _exception = null;

   /**
    * A brief description of the error.
    */
   private String _strError;

   /**
    * Optional, more detailed information about the error.
    */
   private String _long_description;

   /**
    * The time when the error was recorded.
    */
   private long _lTime = 0;

   /**
    * Keep this value unchanged while the serialized form stays compatible, or errors saved earlier
    * will no longer deserialize.
    */
   static final long serialVersionUID = -8106994805599322860L;
}
