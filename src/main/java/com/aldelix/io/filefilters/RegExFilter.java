package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filename-filter that uses a regular expression to filter files.
 */
public class RegExFilter implements FilenameFilter, Serializable
{
	/**
	 * Filter accepting files whose whole name matches the specified regular
	 * expression.
	 * @param pattern The pattern defining acceptable filenames.
	 */
	public RegExFilter( Pattern pattern )
	{
		this( pattern, true );
	}
	
	/**
	 * File filter that accepts files whose name either matches
	 * or contains the specified regular expression.
	 * @param pattern The pattern defining acceptable filenames.
	 * @param match <code>true</code> to accept files whose whole name
	 *  matches the pattern, <code>false</code> to accept files whose
	 *  name contains a match of the pattern.
	 */
	public RegExFilter( Pattern pattern, boolean match )
	{
		if ( pattern == null )
			throw new NullPointerException( "pattern" );
		
		_pattern = pattern;
		_match = match;
	}
	
	
	/** Returns true if the filename matches the pattern in the way
	 * set by the <code>match</code> option. */
	public boolean accept( File dir, String name )
	{
		Matcher matcher = _pattern.matcher( name );
		if ( ! _match )
			return matcher.find();
		else
			return matcher.matches();
	}
	

	/**
	 * Compiled regular expression used for matching filenames.
	 */
	private final Pattern _pattern;
	
	/**
	 * If true, the whole filename must match the expression. If false,
	 * the filename only needs to contain a match of the expression.
	 */
	private final boolean _match;
	
	private static final long serialVersionUID = -4200836258070161035L;
}
