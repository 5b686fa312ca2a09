package com.aldelix.trainer.model;

import com.aldelix.util.Timed;

/**
 * This is the common interface for all statistics, whether they
 * are appplicable to transactions, pages, test cases or whole runs.
 */
public interface iStatistic extends Timed
{
	/**
	 * Get an array of all of the statistics represented in this object.
	 * Some statistics might not be specified -- for example average TTFB
	 * might not be calculated in a one minute window.
	 * @return String[] array of strings stating the names of the statistics
	 */
	public String[] getNames();


	
	/**
	 * Convenience method for getting the index of an individual statistic by name.
	 * 
	 * @param strName The name of the statistic in the statistic object's name list.  
	 * @return The index of the specified name.
	 */
	public int getNameIndex( String strName );


	
	/**
	 * Get the statistic for a specific stat index.
	 * @param index The index of the statistic to retrieve, from the list of statistic names.
	 * @return Number, The value of the specified statistic in this object.
	 * @throws ArrayIndexOutOfBoundsException if the index is outside the bounds of the current statistic names.
	 */
	public Number getStatistic( int index );



	

	/**
	 * Get the default scale that this object recommends for the statistic
	 * with the particular index param.
	 * @param index int The index of the statistic.
	 * @return float The recommended scale for the statistic.
	 */
	public float getDefaultScale( int index );



	
	
	/**
	 * Merge this statistic with another statistic that has the same structure.  
	 * 
	 * @param s iStatistic 
	 */
	public void merge( iStatistic s );
	


	/**
	 * Get the error text for this statistic object.  If nothing in the statistics
	 * contains an error, then the method may return null.
	 */
	public String getErrors();


	/**
	 * True when the statistic holds no samples for its interval. URLStatistic checks only its
	 * interval repeat count, so its totals may still be non-zero.
	 */
	public boolean isZero();
	

}
