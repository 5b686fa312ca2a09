/*
 * Tallies web server identification strings from session logs into fixed vendor categories, and
 * the counts build up over processLog calls on one instance. Each non-null entry of one log list
 * goes to countServer. countServer checks MATCH_STRINGS in order and increments the category named
 * by the matching MATCH_RESULT entry. Strings that match nothing go into the other bucket and are
 * also counted by their exact text in a map. Totals come from getServerCount, and unmatched
 * strings from getOtherServers together with getOtherServerCount.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Iterator;

public class ServerStatsCalculator implements SessionLogCalculator
{

    //------------------------------------------------------------------------

    public ServerStatsCalculator()
    {
        // nothing needed here
    }
    
    //------------------------------------------------------------------------
       

    
    public void processLog(SessionLog log)
    {
    	// The list is looked up under the name in LIST_NAME[1]; a log without it adds nothing.
    	String [] servers = log.getList(SessionLog.LIST_NAME[1]);
    	if(servers == null) {
    		return;
    	}
    	for(String server: servers) {
    		// Null entries are skipped rather than counted as other.
    		if(server!=null) {
    			countServer(server);
    		}
    	}
    }
    
    //------------------------------------------------------------------------   
    
    private void countServer(String server) {
    	// Any exception is printed and dropped, so one bad entry leaves the counts for the other
    	// entries intact.
    	try {
	    	for ( int i = 0; i < MATCH_STRINGS.length; i++ )
	    	{   		
	    		// The first match wins and matching is case-sensitive: a string holding both
	    		// "Apache" and "GWS/" counts as Apache, because Apache is tested first.
	    		if ( server.contains ( MATCH_STRINGS [ i ]  ) )
	    		{
	    			_count [ MATCH_RESULT [ i ] ] ++ ;
	    			return;
	    		}    		
	    	}
	    	
	    	// counts others
	    	_count [ SERVER_OTHER ] ++ ;
	    	// Repeats of the same unmatched string raise its own count, so three identical strings
	    	// map to 3.
	    	Object other_count = _other_servers.get ( server ) ;
	    	if ( other_count == null )
	    	{
	    		_other_servers.put( server, Integer.valueOf(1) ) ;    			
	    	}
	    	else
	    	{
	    		int other_n = ((Integer) other_count).intValue();
	    		_other_servers.put ( server, Integer.valueOf(++other_n) ) ; 
	    	}
    	} catch(Exception e) {
    		System.out.println(e);
    	}
    }    

    
    //------------------------------------------------------------------------
    
    public int getServerCount ( int server )
    {
    	// Valid indices are the SERVER_ constants 0 to 12; any other index throws
    	// ArrayIndexOutOfBoundsException.
    	return _count [ server ];
    }
    
    //------------------------------------------------------------------------
    
    public Iterator getOtherServers ()
    {
    	return _other_servers.keySet ().iterator (); 
    }
    
    //------------------------------------------------------------------------
    
    public int getOtherServerCount ( String server )
    {
    	// Throws NullPointerException for any string not returned by getOtherServers.
    	return ((Integer) _other_servers.get ( server ) ).intValue ();
    }
    
    //------------------------------------------------------------------------

    public static final int SERVER_APACHE = 0,
							SERVER_IIS = 1,
							SERVER_ORACLE = 2,
							SERVER_WEBLOGIC = 3, 
							SERVER_WEBSPHERE = 4, 
							SERVER_SUNONE = 5,
							SERVER_RESIN = 6,
							SERVER_ORION = 7,
							SERVER_LOTUS = 8,
    			    	 	SERVER_NETSCAPE = 9,
							SERVER_AOL = 10,
							SERVER_GOOGLE = 11,
							SERVER_OTHER = 12;
    

    public static final String [] SERVER_NAME = {"Apache", "IIS", "Oracle", "WebLogic", 
    											 "WebSphere", "Sun ONE", "Resin", "Orion", 
												 "Lotus Domino", "Netscape", "AOL", 
												 "Google Web Server (Apache)", "other" };    
    
    /**
     * Parallel to MATCH_RESULT; both hold twelve entries, one fewer than SERVER_NAME, because the
     * other category has no match string.
     */
    private static final String [] MATCH_STRINGS = { "Apache",
    												 "IIS",
    												 "Oracle",
    												 "WebLogic",
    												 "WebSphere",
    												 "Sun-ONE",
    												 "Resin",
    												 "Orion",
    												 "Lotus-Domino",
    												 "Netscape-Enterprise", 
    												 "AOLserver",
    												 "GWS/" };
    
    private static final int [] MATCH_RESULT = {SERVER_APACHE,
												SERVER_IIS, 
												SERVER_ORACLE, 
												SERVER_WEBLOGIC, 
												SERVER_WEBSPHERE, 
												SERVER_SUNONE,
												SERVER_RESIN,
												SERVER_ORION, 
												SERVER_LOTUS,
												SERVER_NETSCAPE,
												SERVER_AOL,
												SERVER_GOOGLE };     	
    
    /**
     * Sized from SERVER_NAME, so every category, including other, has a slot.
     */
    private int [] _count = new int [ SERVER_NAME.length ];
    
    private HashMap _other_servers = new HashMap ();               
    
}
