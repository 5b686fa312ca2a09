/*
 * Runs a pattern over content once and caches each match's groups, so later code can replay
 * matches without running the regex again. Each match also records its occurrence number among the
 * matches that share its sticky group values. When decoders are given, the decoded form of every
 * non-sticky group under each decoder maps to the indexes of the matches holding it, and
 * IndexedCachedMatcher visits only those matches. If one match is too long or there are too many
 * matches, a warning is issued and all cached data is dropped.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores all the `groups` of every match of a Pattern and counts the matches per
 * combination of the specified `sticky` group values.
 * When decoders are given, the non-sticky groups are indexed per decoder, emulating ASSIGNMENT encoding normalization.
 * 
 *
 */

class StickyCachedMatchResult {
	

	public StickyCachedMatchResult(Pattern pattern,boolean[] sticky_groups,String content,Set<IVariableDecoder> decoders) {
		if(decoders!= null){
			_index = new HashMap<String, Set<Integer>>();
		}
		Matcher m = pattern.matcher(content);
		HashMap<List<String>,Integer> indexed_match_counts = new HashMap<List<String>,Integer>();
		String cap_reason = null;
		while(m.find()){
			// A single match longer than 524288 characters stops the scan.
			if(m.end()-m.start()>524288){
				cap_reason = "a single match spanned "+(m.end()-m.start())+" chars (limit "+524288+")";
				break;
			}
			List<String> groups = new ArrayList<String>(m.groupCount()+1);
			// This is the position the current match will take once it is appended to _groups
			// below.
			int index_number = _groups.size();
			for(int i =0;i<=m.groupCount();++i){
				groups.add(m.group(i));
				// index only the non-sticky groups
				if(decoders!=null && m.group(i)!=null && (sticky_groups.length<=i || !sticky_groups[i])  ){
					
					for(IVariableDecoder decoder:decoders){
						String index_key = decoder.toDecodedForm(CharBuffer.wrap(m.group(i))).toString();
						Set<Integer> indexed_index = _index.get(index_key);
						if(indexed_index == null){
							indexed_index = new HashSet<Integer>();
						}
						indexed_index.add(index_number);
						_index.put(index_key,indexed_index);
					}
				}	
			}	
			// For example, with sticky groups {false,true} and group 1 values "a", "b", "a", the
			// three matches get counts 1, 1 and 2.
			Integer match_count = increment(m, sticky_groups, indexed_match_counts);
			
			_groups.add(groups);
			_sticky_match_index.add(match_count);
			// The check runs after appending, so the scan stops once 100001 matches are stored.
			if(_groups.size()>100000){
				cap_reason = "match count exceeded limit "+100000;
				break;
			}
		}
		if(cap_reason != null){
			AsmCaptureLimits.warn(pattern, cap_reason);
			// Clearing leaves an empty cache, so matchers find nothing instead of a partial set.
			_groups.clear();
			_sticky_match_index.clear();
			if(_index != null){
				_index.clear();
			}
		}
	}

	/**
	 * The key lists the sticky groups' values in index order and may hold nulls.
	 */
	private static Integer increment(Matcher m, boolean[] sticky_groups,
			HashMap<List<String>,Integer> match_counts) {
		List<String> stickies = new ArrayList<String>();
		for(int i =0;i<sticky_groups.length;++i){
			if(sticky_groups[i]){
				stickies.add(m.group(i));
			}
		}
		Integer count = match_counts.get(stickies);
		if(count==null){
			count = new Integer(1);
		}
		else{
			count++;
		}
		match_counts.put(stickies, count);
		return count;
	}

	
	/**not perfect repro, just enough to implement algorithm
	 */

	class CachedMatcher {
		
		public boolean find() { 
			// Starts from -1, so the first call moves to match 0.
			_match_index++;
			if(_match_index < _groups.size()){
				return true;
			}
			return false;
		}

		public int getIndex() {
			return _sticky_match_index.get(_match_index);
		}
		
		public String group(int i) { 
			return _groups.get(_match_index).get(i);
		}
		
		protected int _match_index=-1;

	}
	/** A cached matcher that only hits the indexed items.
	 */
	class IndexedCachedMatcher extends CachedMatcher {
		private Iterator<Integer> _match_indexes;
		IndexedCachedMatcher(String key){
			super();
			// Usable only when the result was built with decoders, since otherwise _index is null.
			Set<Integer> match_indexes = _index.get(key);
			if(match_indexes != null){
				_match_indexes = match_indexes.iterator();
			}
		}
		@Override
		public boolean find() {
			if(_match_indexes == null){
				// nothing indexed for this key
				return false;
			}
			if(!_match_indexes.hasNext()){
				return false;
			}
			// Sets the inherited position, so group and getIndex read this indexed match.
			_match_index = _match_indexes.next();
			return true;
		}
	}

	private List<List<String>> _groups = new ArrayList<List<String>>();
	private List<Integer> _sticky_match_index = new ArrayList<Integer>();
	/**
	 * Stays null when no decoders are given.
	 */
	private HashMap<String,Set<Integer>> _index = null;

}
