/*
 * Records, for each original data source object, what replaces it while a tree of data sources is
 * rewritten: another source, or null to delete it. replaceValue asks the replacement filter once
 * per source and remembers any change. finishReplacement lets a PostChildReplacementFilter adjust
 * a compound source after its children were handled, then records the result.
 * substitueReplacement, suggestReplacement and suggestReplacements all write into the same
 * identity-keyed map, but each settles conflicts by its own rule. The conflict handler and removal
 * context are only stored here and handed back through the getters.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.Map;

public class DataSourceReplacementContext<Implementation> {
	public interface ReplacementFilter<Implementation> {
		/**
		 * Returns the source to use in place of orig: orig itself for no change, another source to
		 * substitute it, or null to delete it.
		 */
		public DataSource<Implementation> map(DataSource<Implementation> orig,DataSourceReplacementContext<Implementation> context);
	}
	
	public interface PostChildReplacementFilter<Implementation> extends ReplacementFilter<Implementation> {
		/**
		 * Called once orig's children have been handled, with childrenreplaced as the rebuilt
		 * source; whatever it returns is recorded as orig's replacement when it differs from orig.
		 */
		public DataSource<Implementation> finishReplacement(CompoundDataSource<Implementation> orig,DataSource<Implementation> childrenreplaced,DataSourceReplacementContext<Implementation> context);
	}
	
	/**
	 * Returns a replacement filter that removes any data source whose owner's local id
	 * is a strict prefix of the given field facade local id
	 */
	public static final ReplacementFilter removeIfOwnedByParent(final String field_facade_local_id) {
		return new ReplacementFilter() {
			@Override
			public DataSource map(DataSource orig,DataSourceReplacementContext context) {
				String ds_owner = DataSourceAnalyzer.getOwner(orig);
				// Example: owner "a.b" with field id "a.b.c" passes both the length test (5 > 3)
				// and the prefix test, so the source is deleted; an owner equal to the id fails
				// the length test and is kept, as is a source with no owner.
				if(ds_owner != null && field_facade_local_id.length() > ds_owner.length() && field_facade_local_id.startsWith(ds_owner)) {
					return null; // delete this
				}
				else {
					return orig; // no change
				}
			}
		};
	}
	
	private final ReplacementFilter<Implementation> _replacement_rule;
	private final DataSourceReplacementConflictHandler _conflict_handler;
	private final DataSourceRemovalContext _removal_context;
	
	public DataSourceReplacementContext() {
		this(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
	}
	
	public DataSourceReplacementContext(DataSourceReplacementConflictHandler handler) {
		// Uses the pass-through filter and no removal context, so getRemovalContext throws for
		// contexts built through either shorter constructor.
		this(NO_FILTRATION,handler,null);
	}
	
	public DataSourceReplacementContext(ReplacementFilter<Implementation> replacementrule,DataSourceReplacementConflictHandler handler,DataSourceRemovalContext removalcontext) {
		if(replacementrule == null)
			throw new NullPointerException("replacement filter");
		_replacement_rule = replacementrule;
		if(handler == null)
			throw new NullPointerException("handler");
		_conflict_handler = handler;
		_removal_context = removalcontext;
	}
	
	/**
	 * Keyed by object identity, so two distinct sources that are equal() still get separate
	 * entries; a null value records a deletion.
	 */
	private final IdentityHashMap<DataSource<Implementation>,DataSource<Implementation>> _replacement_map = new IdentityHashMap<DataSource<Implementation>, DataSource<Implementation>>();
	public DataSource<Implementation> lookupReplacedValue(DataSource<Implementation> oldsource) {
		DataSource<Implementation> sub = _replacement_map.get(oldsource);
		// A null from get means either no entry or a recorded deletion, so a deleted source comes
		// back from here as itself.
		if(sub == null) {
			sub = oldsource;
		}
		return sub;
	}
	
	protected DataSource<Implementation> replaceValue(DataSource<Implementation> oldsource) {
		DataSource<Implementation> lastreplacement = _replacement_map.get(oldsource);
		// First visit, so the filter is asked; a key that is present with a null value is a
		// remembered deletion, which takes the else branch and returns null without asking the
		// filter again.
		if(lastreplacement == null && !_replacement_map.containsKey(oldsource)) {
			DataSource<Implementation> filtered = _replacement_rule.map(oldsource,this);
			// Only changes are stored, so an unchanged source stays out of the map,
			// hasReplacementFor keeps reporting false for it, and the filter is asked again on the
			// next call.
			if(filtered != oldsource) {
				_replacement_map.put(oldsource,filtered);
			}
			return filtered;
		}
		else return lastreplacement;
	}
	
	public boolean hasReplacementFor(DataSource<Implementation> source) {
		return _replacement_map.containsKey(source);
	}
	
	public boolean hasDeepReplacementsFor(CompoundDataSource<Implementation> source) {
		// Checks only the direct references returned by getReferences, not their descendants.
		for(DataSource<Implementation> s : source.getReferences()) {
			if(hasReplacementFor(s))
				return true;
		}
		return false;
	}
	
	/**
	 * Repeating the same replacement, or overwriting a deletion, is allowed. A different non-null
	 * replacement throws and leaves the earlier value in the map.
	 */
	public void substitueReplacement(DataSource<Implementation> oldsource,DataSource<Implementation> newsource) {
		if(oldsource == null) 
			throw new NullPointerException("old source");
		DataSource<Implementation> ds = _replacement_map.get(oldsource);
		if(ds != null && ds != newsource) {
			throw new DataSourceReplacementException("duplicate replacement configured for initial source " + oldsource);
		}
		_replacement_map.put(oldsource,newsource);
	}
	
	protected DataSource<Implementation> finishReplacement(CompoundDataSource<Implementation> orig,DataSource<Implementation> childrenreplaced) {
		DataSource<Implementation> finished = childrenreplaced;
		if(_replacement_rule instanceof PostChildReplacementFilter) {
			finished = ((PostChildReplacementFilter) _replacement_rule).finishReplacement(orig,childrenreplaced,this);
		}
		// Going through substitueReplacement makes a clash with a different, earlier non-null
		// replacement throw instead of silently overwriting it.
		if(finished != orig) {
			substitueReplacement(orig,finished);
		}
		return finished;
	}
	
	public boolean suggestReplacement(DataSource<Implementation> oldsource,DataSource<Implementation> newsource) {
		if(oldsource == null) 
			throw new NullPointerException("old source");
		// Put first, then undo: a null suggestion never wipes out an existing non-null replacement
		// and returns false, while any non-null suggestion overwrites whatever was there and
		// returns true.
		DataSource<Implementation> ds = _replacement_map.put(oldsource,newsource);
		if(ds != null && newsource == null) {
			_replacement_map.put(oldsource,ds);
			return false;
		}
		else return true;
	}
	
	public void suggestReplacements(DataSourceReplacementContext<Implementation> context) {
		// Entries are merged one by one under suggestReplacement's rule, so the other context's
		// deletions do not override replacements already held here.
		for(Map.Entry<DataSource<Implementation>,DataSource<Implementation>> me : context._replacement_map.entrySet()) {
			suggestReplacement(me.getKey(),me.getValue());
		}
	}
	
	public DataSourceReplacementConflictHandler getConflictHandler() {
		return _conflict_handler;
	}
	
	public DataSourceRemovalContext getRemovalContext() {
		if(_removal_context == null) {
			throw new DataSourceReplacementException("not removing sources");
		}
		return _removal_context;
	}
	
	/**
	 * Default filter that keeps every source, so replaceValue records nothing and only explicit
	 * substitutions or suggestions fill the map.
	 */
	public static final ReplacementFilter NO_FILTRATION = new ReplacementFilter() {
		public DataSource map(DataSource orig,DataSourceReplacementContext context) {
			return orig;
		}
	};
}
