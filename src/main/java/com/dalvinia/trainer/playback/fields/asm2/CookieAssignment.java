/*
 * Assigns a field a fixed cookie data source. It goes through the context's one-argument
 * setFieldSource, which passes false for override_encoding.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

public class CookieAssignment
	extends Assignment
{
	public CookieAssignment(DataSource<Http> cookievalue)
	{
		// Null is rejected at construction, so equals, hashCode and configureField can dereference
		// the source without checks.
		if (cookievalue == null)
		{
			throw new NullPointerException("cookie");
		}
		_cookie_source = cookievalue;
	}

	@Override
	public void configureField(AssignmentContext context)
	{
		context.setFieldSource(_cookie_source);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!super.equals(obj))
		{
			return false;
		}
		
		CookieAssignment that = (CookieAssignment)obj;
		return this._cookie_source.equals(that._cookie_source);
	}

	@Override
	public int hashCode()
	{
		// The hash combines the superclass hash with the source's hash, matching the source
		// comparison in equals.
		return super.hashCode() ^ _cookie_source.hashCode();
	}

	/**
	 * Source of the cookie value assigned to the field.
	 */
	private final DataSource<Http> _cookie_source;
}
