package com.aldelix.model;

import com.aldelix.util.TimeSeries;
import com.aldelix.util.iTimeable;

import java.util.Enumeration;

/**
 * Defines a set of time series available from a single source.
 * 
 */
public interface iTimedDataSource extends iTimeable
{
	/** Returns an enumeration of the names of the
	 * available time series that can be returned. */
	public Enumeration getDataLabels();

	/**
	 * Returns the time series with the specified name. */
	public TimeSeries getDataVector( String name );
}
