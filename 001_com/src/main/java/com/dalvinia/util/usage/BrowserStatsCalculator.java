/*
 * Tallies browser names from session logs into fixed categories, plus a count for each unmatched
 * name. processLog passes each entry of the log's first named list to countBrowser, which adds to
 * _count for the first substring match or, failing all, to the other bucket and _other_browsers;
 * the getters read the totals after processing.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Iterator;

public class BrowserStatsCalculator implements SessionLogCalculator
{

	@Override
	public void processLog(SessionLog log) 
	{
		String[] browsers = log.getList(SessionLog.LIST_NAME[0]);
		if (browsers == null) return;
		for (String browser : browsers)
		{
			countBrowser(browser);
		}
		
	}
	
	private void countBrowser(String browser)
	{
		for (int i = 0; i < MATCH_STRINGS.length; i++)
		{
			// The first matching substring wins, so "MSIE" and "Firefox" are tested before
			// "Mozilla": a string containing both "Mozilla" and "MSIE" counts as Internet
			// Explorer.
			if (browser.contains(MATCH_STRINGS[i]))
			{
				_count[MATCH_RESULT[i]]++;
				return;
			}
		}
		_count[BROWSER_OTHER]++;
		Object obj = _other_browsers.get(browser);
		if (obj == null)
		{
			_other_browsers.put(browser, 1);
		}
		else
		{
			int i = ((Integer)obj).intValue()+1;
			_other_browsers.put(browser, i);
		}		
		
	}

	public int getBrowserCount(int browser)
	{
		return _count[browser];
	}
	
	public Iterator getOtherBrowsers()
	{
		return _other_browsers.keySet().iterator();
	}

	/**
	 * Only names returned by getOtherBrowsers are valid here; for any other name the map returns
	 * null, and unboxing it throws a NullPointerException.
	 */
	public int getOtherBrowserCount(String browser)
	{
		return ((Integer)_other_browsers.get(browser)).intValue();
	}

	
	public static final String[] BROWSER_NAME = { "Mozilla/Netscape",
			"Internet Explorer",
			"Firefox",
			"Opera",
			"other"};
	
	public static final int BROWSER_MOZILLA = 0;
	public static final int BROWSER_IE = 1;
	public static final int BROWSER_FIREFOX = 2;
	public static final int BROWSER_OPERA = 3;
	public static final int BROWSER_OTHER = 4;

	

	private static final String[] MATCH_STRINGS = {"MSIE", "Firefox", "Mozilla", "Opera"};
	/**
	 * MATCH_RESULT[i] is the BROWSER_* index for MATCH_STRINGS[i], so the two arrays must keep the
	 * same length and order.
	 */
	private static final int[] MATCH_RESULT = {BROWSER_IE, BROWSER_FIREFOX, BROWSER_MOZILLA, BROWSER_OPERA};
	
	private int[] _count;
	
	private HashMap _other_browsers;
	
	public BrowserStatsCalculator()
	{
		_other_browsers = new HashMap();
		_count = new int[BROWSER_NAME.length];
	}
}
