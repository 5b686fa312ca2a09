/*
 * Pairs a revision id with a time and converts to and from the text form id|time.
 */
package com.peltanor.portal.common.webservice;

import java.util.StringTokenizer;

/****************************************************************************
The class contains information about revisions.

*****************************************************************************/

public class RevisionInfo
{
	private long _time;
	private long _id;

	public RevisionInfo(long time, long id)
	{
		_time = time;
		_id = id;
	}

	public RevisionInfo(String string)
	{
		// Tokens are read id first, then time, so "42|1000" gives id 42 and time 1000, matching
		// toString.
		StringTokenizer tokenizer = new StringTokenizer(string, "|");
		_id = Long.parseLong(tokenizer.nextToken());
		_time = Long.parseLong(tokenizer.nextToken());
	}

	@Override
	public String toString()
	{
		return "" + _id + "|" + _time;
	}
}
