package com.aldelix.util;

import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import java.io.Serializable;

/**
* The Error <i>class</i> is used for storing simple information about
* errors.  Information consists of a single-line description and the
* time at which the error occurred.  Errors can be cloned.
*/

public class Error implements Serializable, Timed
{
    private long _lTime;
    private String _strError;
    private String _long_description;
	private boolean _is_warning_only;

	/**
	* Error constructor that allows the time of the Error to be specified
	* upon construction.
	* @param lTime the time the error occured in milliseconds.
	* @param strError The error description
	*/
	public Error(long lTime, String strError)
	{
		_lTime = lTime;
		_strError = strError;
	}

	/**
	 * Create an Error with 1 line of short text.
	 *
	 * @param details Short text describing error.
	 */
	public Error(String details)
	{
		_lTime = System.currentTimeMillis();
		_strError = details;
	}

	/**
	* Returns the description of the error
	* @return The error description
	*/
	public String getDescription()
	{
		// If there was no description specified and we have an exception, return a message based
		// on the exception:
		if ((_strError == null) && (_exception != null))
		{
			// Used only when no explicit description was set.
			return ExceptionUtils.getMessageForUser( _exception);
		}
		else
		{
			return _strError;
		}
	}

	/**
	* Sets the description of the error
	* @param strError The new error description
	*/
	public void setDescription(String strError)
	{
		_strError = strError;
	}

	/**
	* Indicated whether a description was explicitly provided for this error,
	* or whether one needs to be generated using an exception.
	*
	* @return true if an explicit description is provided, false otherwise
	*/
	protected boolean hasExplicitDescription()
	{
		return ( _strError != null);
	}

	/**
	* Returns the long description of the error
	* @return The long error description
	*/
	public String getLongDescription()
	{
		if (_long_description == null)
		{
			return "";
		}
		return _long_description;
	}

	/**
	* Sets the long description of the error
	* @param strError The new error description
	*/
	public void setLongDescription( String strError)
	{
		_long_description = strError;
	}

	/**
	* Returns the exception that caused the error.
	*
	* @return an exception that caused the error
	*/
	public Throwable getException()
	{
		return _exception;
	}

	/**
	* Sets an exception that caused the error.
	*
	* @param exc an exception that caused the error
	*/
	public void setException( Throwable exc)
	{
		_exception = exc;
	}


	/**
	 * Moves the time of this error back by the given number of milliseconds,
	 * if it is more recent than that many milliseconds ago.
	 * 
	 * @param millis adjust time by this many milliseconds
	 */
	public void adjustTime(long millis)
	{
		// Only errors newer than millis ago are moved. Worked with millis 5000: an error 2 s old
		// becomes 7 s old, while one 10 s old stays put.
		if (_lTime > (System.currentTimeMillis() - millis))
		{
			_lTime -= millis;
		}
	}

	/**
	* Returns the time of the error.
	* @return The time of the error in milliseconds
	*/
	@Override
	public long getTime()
	{
		return _lTime;
	}

	/**
	 * Sets the timestamp.
	 */
	@Override
	public void setTime(long lTime)
	{
		_lTime = lTime;
	}

	/**
	* Returns a String representation of the Error.
	* @return a String representation of the Error
	*/
	@Override
	public String toString()
	{
		// Prefers the long description. The field is checked directly because getLongDescription
		// never returns null.
		if (_long_description == null)
		{
			return getDescription();
		}
		return _long_description;
	}

	/**
	* Clones an Error
	*/
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Error err = (Error) super.clone();
		if (_exception != null)
		{
			// The copy shares the same exception object.
			err.setException( _exception);
		}
		return err;
	}

	/**
    * Warning only errors are not considered a serious problem.
    */
	public boolean isWarningOnly()
	{
		return _is_warning_only;
	}

	public void setWarningOnly(boolean is_warning_only)
	{
		_is_warning_only = is_warning_only;
	}

	@Override
	public boolean equals( Object obj)
	{
		if ( obj == this)
		{
			return true;
		}
		else if ( obj == null || obj.getClass() != this.getClass())
		{
			return false;
		}
		else
		{
			final Error other = (Error)obj;
			// Compares the derived description, so an exception message counts when no description
			// was set. getLongDescription maps null to "", so null and "" match. The warning flag
			// is not compared.
			return
				this.getTime() == other.getTime() &&
				Utils.equal( this.getDescription(), other.getDescription()) &&
				Utils.equal( this.getLongDescription(), other.getLongDescription()) &&
				Utils.equivilent( this.getException(), other.getException());
		}
	}

	/**
		* Calculates and returns this object's hash code.
		* @return int value representing this object
		*/
	@Override
	public int hashCode()
	{
		// Uses only values that equals also compares, so equal errors hash alike. The cast keeps
		// the low 32 bits of the time.
		return this.getClass().hashCode() ^ (int) this.getTime() ^
				Utils.lookupHash( this.getDescription()) ^
				Utils.lookupHash( this.getLongDescription());
	}

	protected Throwable _exception = null;
	/**
	 * Changing this makes previously serialized errors unreadable.
	 */
	static final long serialVersionUID = -8106994805599322860L;

}
