/*
 * Tallies browser identification strings from session logs into fixed categories by substring
 * matching, and the counts build up over every processLog call on the same instance. processLog
 * takes one string list from the log and passes each entry to countBrowser. countBrowser tests
 * MATCH_STRINGS in order and increments the category given by the MATCH_RESULT entry at the same
 * position. Strings that match nothing go into the other bucket and are also counted one by one
 * under their exact text. Callers read totals with getBrowserCount and walk the unmatched strings
 * through getOtherBrowsers and getOtherBrowserCount.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Iterator;

public class BrowserStatsCalculator implements SessionLogCalculator
{

    //------------------------------------------------------------------------

    public BrowserStatsCalculator()
    {
        // nothing needed here
    }
    
    //------------------------------------------------------------------------   

    public void processLog(SessionLog log)
    {
    	// The list is looked up under the name held in SessionLog.LIST_NAME[0]; a log without it
    	// adds nothing.
    	String [] browsers = log.getList(SessionLog.LIST_NAME[0]);
    	if(browsers == null) {
    		return;
    	}
    	for(String browser: browsers) {
    		countBrowser(browser);        		  		
    	}
    }
    
    //------------------------------------------------------------------------   
    
    private void countBrowser(String browser) {
    	// The first matching substring wins, so a string holding both "Firefox" and "Mozilla" is
    	// counted only as Firefox.
    	for ( int i = 0; i < MATCH_STRINGS.length; i++ )
    	{   		
    		if ( browser.contains ( MATCH_STRINGS [ i ]  ) )
    		{
    			_count [ MATCH_RESULT [ i ] ] ++ ;
    			return;    			
    		}    		
    	}
    	
    	// counts others
    	_count [ BROWSER_OTHER ] ++ ;
    	// The map holds Integer counts keyed by the exact string, so two identical unmatched
    	// strings leave a count of 2.
    	Object other_count = _other_browsers.get ( browser ) ;
    	if ( other_count == null )
    	{
    		_other_browsers.put( browser, Integer.valueOf ( 1 ) ) ;    			
    	}
    	else
    	{
    		int other_n = ((Integer) other_count).intValue();
    		_other_browsers.put ( browser, Integer.valueOf( ++other_n ) ) ; 
    	}
    }
    
    //------------------------------------------------------------------------
    
    public int getBrowserCount ( int browser )
    {
    	// Valid indices are the BROWSER_ constants 0 to 4; any other index throws
    	// ArrayIndexOutOfBoundsException.
    	return _count [ browser ];
    }
    
    //------------------------------------------------------------------------
    
    public Iterator getOtherBrowsers ()
    {
    	return _other_browsers.keySet ().iterator (); 
    }
    
    //------------------------------------------------------------------------
    
    public int getOtherBrowserCount ( String browser )
    {
    	// Only keys returned by getOtherBrowsers are valid; for any other string get returns null
    	// and the unboxing throws NullPointerException.
    	return ((Integer) _other_browsers.get ( browser ) ).intValue ();
    }
    
    //------------------------------------------------------------------------

    public static final int BROWSER_MOZILLA = 0,
    			    	 	BROWSER_IE = 1,
							BROWSER_FIREFOX = 2,
							BROWSER_OPERA = 3,
							BROWSER_OTHER = 4;
    public static final String [] BROWSER_NAME = {"Mozilla/Netscape", "Internet Explorer", "Firefox", "Opera", "other" };    
    /**
     * Must keep the same length and order as MATCH_RESULT, whose entry at the same position names
     * the category counted for a match.
     */
    private static final String [] MATCH_STRINGS = { "MSIE",
    												 "Firefox",
    												 "Mozilla",
    												 "Opera" };
    private static final int [] MATCH_RESULT = { BROWSER_IE,
    											 BROWSER_FIREFOX,
    											 BROWSER_MOZILLA, // IMPORTANT: Matches both Mozilla and Netscape
    											 BROWSER_OPERA };     	
    
    private int [] _count = new int [ BROWSER_NAME.length ];
    
    private HashMap _other_browsers = new HashMap ();               
    
}
