/*
 * The first call returns an empty string, and every later call returns an HTML page-break-before
 * style attribute.
 */
package com.dalvinia.report.builder;

public class Paginator
{
	private boolean _break;
	
	public Paginator()
	{
		_break = false;
	}
	
	public String getPageBreak()
	{
		if( _break )
		{
			return " style=\"page-break-before:always;\"";
		}

		_break = true;
		return "";
	}
}
