package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Replacement context for a {@link DataSource} hierarchy. This object needs to
 * be shared among all members of a single hierarchy that wants to be updated.
 * Parents and children may use this context to query and record replacements
 * for various {@link DataSource} downstream references.
 * 
 */
public class DataSourceReplacementContext{

	public interface ReplacementFilter {
		/**
		 * Provide the replacement value for {@link DataSource} {@code src}.
		 *
		 * @param ctx Replacement context in which values of subclasses of {@link DataSource}
		 * can be queried and replaced.
		 */
		public DataSource map( DataSource src, DataSourceReplacementContext ctx );
	}

	public interface PostChildReplacementFilter extends ReplacementFilter {

		/**
		 *  Hook for parent data sources to react to replacements of their children.
		 *
		 * @return DataSource
		 */
		DataSource finishReplacement(CompoundDataSource old_parent_source,
				DataSource new_child_source,
				DataSourceReplacementContext replacement_context);
	}

	/**
	 * The identity filter makes replaceValue() return each child unchanged and record nothing.
	 */
	public static final ReplacementFilter NO_FILTRATION = new ReplacementFilter() {

		public DataSource map( DataSource src, DataSourceReplacementContext ctx ) {
			return src;
		}
	};

	@SuppressWarnings("javadoc")
	public DataSourceReplacementContext() {
		// The default policy accepts a conflicting region only when it exactly covers the
		// conflicts.
		this( DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH );
	}

	public DataSourceReplacementContext( DataSourceReplacementConflictHandler conflict_handler ) {
		this(NO_FILTRATION, conflict_handler, null);
	}

	public DataSourceReplacementContext( ReplacementFilter filter,
			DataSourceReplacementConflictHandler conflict_handler,
			DataSourceRemovalContext removal_context )
	{
		if (filter == null) {
			throw new NullPointerException("replacement filter");
		}
		_replacement_rule = filter;
		if (conflict_handler == null) {
			throw new NullPointerException("handler");
		}
		_conflict_handler = conflict_handler;
		_removal_context = removal_context;
	}

	/**
	 * Make this object return {@code replacement} wherever it would have
	 * to call {@link ReplacementFilter#map(DataSource, DataSourceReplacementContext)}
	 * on {@code old_src}.
	 * 
	 * @throws DataSourceReplacementException If a different non-null
	 * replacement was already configured for {@code old_src} in this context
	 * instance.
	 */
	public void substitueReplacement(DataSource old_src, DataSource replacement) {
		if (old_src == null) {
			throw new NullPointerException( "old source" );
		}
		// The same instance may be set again, and a null earlier value may be overwritten. The map
		// is updated only after the check, so after the exception the earlier replacement is kept.
		final DataSource old_replacement = _replacement_map.get( old_src );
		if (old_replacement != null
				&& old_replacement != replacement)
		{
			// It is an error to try replacing a source twice because
			// each source will make only one update to each
			// parent
			throw new DataSourceReplacementException("duplicate replacement configured for initial source " + old_src);
		}
		_replacement_map.put( old_src, replacement );
	}

	/**
	 * If this replacer uses a {@link PostChildReplacementFilter}, then this
	 * method will call
	 * {@link PostChildReplacementFilter#finishReplacement(CompoundDataSource, DataSource, DataSourceReplacementContext)}
	 * and use its result.  Otherwise, the second argument is used.  If the
	 * result differs from {@code src_parent}, it is recorded as its
	 * replacement.
	 */
	protected DataSource finishReplacement(CompoundDataSource src_parent, DataSource tentative_replacement) {
		final DataSource finished;
		if (_replacement_rule instanceof PostChildReplacementFilter) {
			finished = ((PostChildReplacementFilter)_replacement_rule)
					.finishReplacement(src_parent, tentative_replacement, this);
		}
		else {
			finished = tentative_replacement;
		}
		// This is an identity check. An unchanged parent is not recorded, so it leaves no entry
		// that a later substitueReplacement() could collide with.
		if (finished != src_parent) {
			substitueReplacement(src_parent, finished);
		}
		return finished;
	}

	/**
	 * Suppose that {@code src} has a new replacement.  If you do not know
	 * whether someone else may have called {@link DataSourceReplacementContext#substitueReplacement(DataSource, DataSource)}
	 * for {@code src} before (for example you have an edge in a DAG), just
	 * <em>suggest</em> the replacement.  A null suggestion does not override a
	 * previously known replacement.
	 * 
	 * @return False if a previous replacement was kept because
	 * {@code suggested_replacement} is null.
	 */
	public boolean suggestReplacement( DataSource src, DataSource suggested_replacement ) {
		if (src == null) {
			throw new NullPointerException( "old source" );
		}
		final DataSource old_replacement
				= _replacement_map.put( src, suggested_replacement );
		// A non-null suggestion always overwrites the previous value. A null suggestion is kept
		// only when nothing non-null was there.
		if (old_replacement == null || suggested_replacement != null) {
			return true;
		}
		// This puts back the earlier non-null replacement that the null suggestion displaced.
		_replacement_map.put(src, old_replacement);
		return false;
	}

	/**
	 * Convenience for {@link #suggestReplacement(DataSource, DataSource)} for
	 * the contents of {@code maps}.
	 */
	public void suggestReplacements( DataSourceReplacementContext maps ) {
		// Null entries from maps are suggested too, but they never override a non-null replacement
		// here.
		for (Map.Entry<DataSource,DataSource> pair : maps._replacement_map.entrySet()) {
			suggestReplacement( pair.getKey(), pair.getValue() );
		}
	}

	/**
	 * Subclasses should use this method to determine if their downstream
	 * parents/colleagues have requested replacements of their children. Note
	 * that {@link DataSource} is a hierarchical structure, so a particular
	 * node's value might be required in multiple locations up the hierarchy. To
	 * avoid thrashing, {@link DataSource} implementations should first call
	 * {@code lookupReplacedValue} and then pass the result to their own
	 * filter.
	 */
	public DataSource lookupReplacedValue( DataSource child ) {
		final DataSource replaced_value = _replacement_map.get(child);
		// A deliberate null replacement and an unmapped child both come back as the child itself.
		// hasReplacementFor() tells them apart.
		if (replaced_value == null) {
			// not mapped
			return child;
		}
		return replaced_value;
	}

	/**
	 * Subclasses must call this method to get replacements for their
	 * {@link DataSource} children. If (and only if) this is the first request,
	 * this method will call in turn to the replacement filter attached to this
	 * context instance.
	 */
	protected DataSource replaceValue( DataSource child ) {
		final DataSource replaced_value = _replacement_map.get(child);
		if (replaced_value != null) {
			// replacement stored before
			return replaced_value;
		}

		// At this point, we know that the child value does not have a replacement.
		// That may be because no one has configured one before, or because
		// any suggested replacement was null.
		if (_replacement_map.containsKey(child)) {
			// the replacement was deliberately set to null
			return replaced_value;
		}

		// build a new replacement instance
		final DataSource new_replacement = _replacement_rule.map(child, this);

		// An identity result is not recorded, so the filter may be asked again for the same child.
		// Any other result is cached and returned on later calls.
		if (new_replacement != child) {
			// record the fact that the child is someone else's child now
			_replacement_map.put(child, new_replacement);
		}

		return new_replacement;
	}

	/**
	 * @return True if you have replaced {@code src} in this context
	 * during the active traversal.
	 */
	public boolean hasReplacementFor( DataSource src ) {
		return _replacement_map.containsKey( src );
	}

	/**
	 * Conflict handler configured by the client who started this replacement
	 * context
	 * 
	 */
	public DataSourceReplacementConflictHandler getConflictHandler() {
		return _conflict_handler;
	}

	/**
	 * @throws DataSourceReplacementException If no context is available.
	 */
	public DataSourceRemovalContext getRemovalContext() {
		// A context built without a DataSourceRemovalContext cannot serve removals.
		if (_removal_context == null) {
			throw new DataSourceReplacementException("not removing sources");
		}
		return _removal_context;
	}

	/**
	 * Keys are compared by identity, so equal but distinct sources get separate replacements.
	 */
	private final IdentityHashMap<DataSource, DataSource> _replacement_map
			= new IdentityHashMap<DataSource, DataSource>();

	private final ReplacementFilter _replacement_rule;
	private final DataSourceReplacementConflictHandler _conflict_handler;
	private final DataSourceRemovalContext _removal_context;
}
