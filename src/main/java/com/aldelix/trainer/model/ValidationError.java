package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;

/**
 * ValidationError.java
 * 
 * This class is used by the VALIDATE property to encode messages pertaining to
 * the results of validation.  If the user only validates a single user, then it generally
 * doesn't generate many errors. However,if the user validates a large number of users, it is
 * possible - indeed likely - for a large number of errors to be recorded.
 * 
 * Because of the large number of possible errors and associated messages, the ValidationError
 * class maintains a simple String attribute to describe causes and contingencies.  
 */
public class ValidationError extends PlaybackError
{
	/**
	 * Constructor for ValidationError.
	 */
	public ValidationError( long time, String description, int metric_set_id )
	{
		// Every validation error shares the same localized title, and the specific message goes
		// into the long description.
		super( time, TextFactory.getText("ValidationError.title"), metric_set_id);
		setLongDescription( description );
	}


	static final long serialVersionUID = -3151812874452413628L;
}
