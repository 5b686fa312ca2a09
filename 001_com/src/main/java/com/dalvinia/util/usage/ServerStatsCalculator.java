/*
 * Tallies server names from session logs into fixed categories by substring match, with a count
 * for each unmatched name. processLog walks the log's second named list and skips null entries;
 * countServer adds to _count for the first match, or else to the other bucket and _other_servers;
 * the getters read the totals afterwards.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Iterator;

public class ServerStatsCalculator implements SessionLogCalculator
{

	@Override
	public void processLog(SessionLog log) 
	{
		String[] servers = log.getList(SessionLog.LIST_NAME[1]);
		if (servers == null) return;
		
		for (int i = 0; i < servers.length; i++)
		{
			if (servers[i] == null) continue;
			countServer(servers[i]);
		}		
	}
	
	private void countServer(String server)
	{
		// Any exception while counting is printed and only that entry is dropped, so the remaining
		// entries are still processed.
		try
		{
		for (int i = 0; i < MATCH_STRINGS.length; i++)
		{
			// The first matching substring wins, in MATCH_STRINGS order: a name containing both
			// "Apache" and "GWS/" counts as Apache, index 0.
			if (server.contains(MATCH_STRINGS[i]))
			{
				_count[MATCH_RESULT[i]]++;
				return;
			}
		}
		// Reached only when no match string occurs; the name is counted both in the other total
		// and in its own map entry, which starts at 1.
		_count[SERVER_OTHER]++;
		Object obj = _other_servers.get(server);
		if (obj == null)
		{
			_other_servers.put(server, 1);
		}
		else
		{
			int i = ((Integer)obj).intValue()+1;
			_other_servers.put(server, i);
		}		
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	public int getServerCount(int server)
	{
		return _count[server];
	}
	
	public Iterator getOtherServers()
	{
		return _other_servers.keySet().iterator();
	}

	public int getOtherServerCount(String server)
	{
		// Valid only for names from getOtherServers; an unknown name gives null, and unboxing it
		// throws a NullPointerException.
		return ((Integer)_other_servers.get(server)).intValue();
	}

	
	/**
	 * Display names, indexed by the SERVER_* constants; "other" is last, so SERVER_OTHER is 12 and
	 * _count gets 13 slots.
	 */
	public static final String[] SERVER_NAME = { "Apache", 
			"IIS",
			"Oracle",
			"WebLogic",
			"WebSphere",
			"Sun ONE",
			"Resin",
			"Orion",
			"Lotus Domino",
			"Netscape",
			"AOL",
			"Google Web Server (Apache)",
				
			"other"};
	
	
	public static final int SERVER_APACHE = 0;
	public static final int SERVER_IIS = 1;
	public static final int SERVER_ORACLE = 2;
	public static final int SERVER_WEBLOGIC = 3;
	public static final int SERVER_WEBSPHERE = 4;
	public static final int SERVER_SUNONE = 5;
	public static final int SERVER_RESIN = 6;
	public static final int SERVER_ORION = 7;
	public static final int SERVER_LOTUS = 8;
	public static final int SERVER_NETSCAPE = 9;
	public static final int SERVER_AOL = 10;
	public static final int SERVER_GOOGLE = 11;
	public static final int SERVER_OTHER = 12;
	
	//IMPORTANT - the match strings and result code arrays must be the same length!
	private static final String[] MATCH_STRINGS ={"Apache", "IIS", "Oracle", "WebLogic", "WebSphere", "Sun-ONE", "Resin", "Orion", "Lotus-Domino", "Netscape-Enterprise", "AOLserver", "GWS/"};			
	/**
	 * Gives the SERVER_* index for each match string by position; for example, "Lotus-Domino" at
	 * position 8 counts as SERVER_LOTUS.
	 */
	private static final int[] MATCH_RESULT = {SERVER_APACHE, SERVER_IIS, SERVER_ORACLE, SERVER_WEBLOGIC, SERVER_WEBSPHERE, SERVER_SUNONE, SERVER_RESIN, SERVER_ORION, SERVER_LOTUS, SERVER_NETSCAPE, SERVER_AOL, SERVER_GOOGLE};	
	
	private int[] _count;
	
	private HashMap _other_servers;
	
	public ServerStatsCalculator()
	{
		_other_servers = new HashMap();
		_count = new int[SERVER_NAME.length];
	}
}
