/*
 * Runs a regex over a content string once, in the constructor, and stores the group texts of every
 * match so they can be replayed later without matching again. The inner CachedMatcher walks the
 * stored matches with a find/group cursor. Each CachedMatcher has its own cursor over the shared
 * list.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Store the results of a RegEx match against a content string
 * for quick lookup given the same content and pattern.
 */
class CachedMatchResult
{
	public CachedMatchResult(Pattern pattern, String content)
	{
		Matcher m = pattern.matcher(content);
		long begin_millis = System.currentTimeMillis(); 
		while (m.find())
		{
			List<String> groups = new ArrayList<String>(m.groupCount() + 1);
			// Each match stores groups 0 through groupCount, so group 0 is the whole match; a
			// pattern with two groups stores lists of three strings.
			for (int i = 0; i <= m.groupCount(); i++)
			{
				groups.add(m.group(i));
			}
			_groups.add(groups);
		}
		long duration = System.currentTimeMillis() - begin_millis;
		// A scan is logged only when it took more than 5 ms.
		if (duration > 5)
		{
			Debug.log.out("Needed " + duration + " milliseconds find " + _groups.size() + " matches for: " + pattern);
		}
	}
	
	class CachedMatcher
	{
		public boolean find()
		{
			// The cursor starts at -1, so the first find moves it to 0. group may only be called
			// after find has returned true; otherwise the list lookup throws
			// IndexOutOfBoundsException.
			return ++_match_index < _groups.size();
		}
		
		public String group(int i)
		{
			return _groups.get(_match_index).get(i);
		}
		
		private int _match_index = -1;
	}
	
	private List<List<String>> _groups = new ArrayList<List<String>>();
}
