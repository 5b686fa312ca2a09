package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

/**
 * Filter that only accepts files <i>not</i> accepted by the specified filter.
 */
public class NotFilter implements Serializable, FilenameFilter
{
	/**
	 * @param filter Filter of which this filter is the complement.
	 */
	public NotFilter( FilenameFilter filter )
	{
		if ( filter == null )
			throw new NullPointerException();
		else
			_filter = filter;
	}
	
	public boolean accept( File dir, String name )
	{
		return ! _filter.accept( dir, name );
	}
	
	private final FilenameFilter _filter;
	
	private static final long serialVersionUID = -7701213178694754367L;
}
