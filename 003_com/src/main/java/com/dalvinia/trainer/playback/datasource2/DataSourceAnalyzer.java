package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Static helpers that walk a DataSource tree by descending through
 * CompoundDataSource.getReferences().
 */
public class DataSourceAnalyzer {

	public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType(
			DataSource source, Class<T> filter)
	{
		final HashSet<T> found = new HashSet<T>();
		findReferencedDataSourcesOfType(source, filter, found);
		return found;
	}

	public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType(
			Collection<? extends DataSource> root_sources, Class<T> filter)
	{
		final HashSet<T> found = new HashSet<T>();
		for (DataSource ds : root_sources) {
			findReferencedDataSourcesOfType(ds, filter, found);
		}
		return found;
	}

	public static <T extends DataSource> boolean findReferencedDataSourcesOfType(
			final DataSource source, Class<T> filter, Collection<? super T> results)
	{
		boolean added = false;
		if (filter.isInstance(source)) {
			// add() returns false for a source already collected, so a matching source shared by
			// several parents has its subtree walked only once.
			added = results.add(filter.cast(source));
			if (!added) {
				// we have already seen this source
				return false;
			}
		}
		if (source instanceof CompoundDataSource<?>) {
			for (DataSource child : ((CompoundDataSource<?>)source).getReferences()) {
				// The result is true if this source or any descendant was newly added to results.
				added |= findReferencedDataSourcesOfType(child, filter, results);
			}
		}
		// Note that even if *this* source is not an appropriate reference, one
		// of its children could be
		return added;
	}

	/**
	 * @return A read-only iterator that will iterate over all of {@code ds} and
	 * each of its {@link DataSource} children, in sequence.
	 */
	public static Iterable<DataSource> dataSourceIterator( final DataSource ds ) {
		return new Iterable<DataSource>() {

			public Iterator<DataSource> iterator() {
				final ArrayList<DataSource> sources = new ArrayList<DataSource>();
				if (ds != null) {
					sources.add(ds);
				}
				return new Iterator<DataSource>() {

					@Override
					public boolean hasNext() {
						return !sources.isEmpty();
					}

					@Override
					public DataSource next() {
						// Taking from the end makes this a depth-first walk that visits children
						// in reverse getReferences() order. Nothing is deduplicated, so a source
						// reachable through two parents is returned twice.
						final DataSource source = sources.remove(sources.size() - 1);
						if (source instanceof CompoundDataSource<?>) {
							sources.addAll(((CompoundDataSource<?>)source).getReferences());
						}
						return source;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException( "Tried to remove an element, but this "
								+ "is an immutable data structure.");
					}
				};
			}
		};
	}

	public static Set<String> findReferencedUserVariables( final DataSource source ) {
		HashSet<String> names = new HashSet<String>();
		findReferencedUserVariables(source, names);
		return names;
	}

	/**
	 * @return true if new user variable references were added to {@code
	 * variables}.
	 */
	public static boolean findReferencedUserVariables( final DataSource source, Set<String> variables )
	{
		boolean added = false;
		// A UserStateSource is treated as a leaf. Because of the else below, its references are
		// never searched.
		if (source instanceof UserStateSource) {
			added = variables.add(((UserStateSource)source).getVariableName());
		}
		else if (source instanceof CompoundDataSource<?>) {
			for (DataSource child : ((CompoundDataSource<?>) source).getReferences()) {
				added |= findReferencedUserVariables(child, variables);
			}
		}
		return added;
	}

	/**
	 * @return True iff the subtree rooted at {@code tree} is or contains a
	 * reference to {@code target}.
	 */
	public static boolean doesSourceDependOn(DataSource tree, DataSource target) {
		// This is an identity comparison, not equals(). An equal but distinct instance does not
		// count as a dependency.
		if (tree == target) {
			return true;
		}
		if (tree instanceof CompoundDataSource<?>) {
			for (DataSource child : ((CompoundDataSource<?>)tree).getReferences())
			{
				if (doesSourceDependOn(child, target)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the original author of {@code source}.
	 * 
	 * @param source Non-null source of data.  Typically the root
	 * {@link DataSource} of a transaction's request data.
	 * 
	 * @return Null if no original author can be deduced for {@code source}.
	 */
	public static DataSourceAuthor getAuthor( final DataSource source ) {
		DataSourceMetaData metadata = source.getMetaData();
		if (metadata == null) {
			return null;
		}
		return metadata.getAuthor();
	}

	private static DataSourceAuthor getDerivedAuthor(final DataSource source) {
		final DataSourceAuthor author = getAuthor(source);
		// The Automatic author counts as unknown here, so derivation from the children is
		// attempted instead.
		if (author != null && !AutomatedDataSourceAuthor.Automatic.equals(author))
		{
			// our own author is known
			return author;
		}

		if (!(source instanceof CompoundDataSource<?>)) {
			return null;
		}

		// if our already-known children all have the same author, we
		// inherit that
		DataSourceAuthor derived = null;
		for (DataSource src : ((CompoundDataSource<?>)source).getReferences()) {
			final DataSourceAuthor child_author = getDerivedAuthor(src);
			if (child_author == null) {
				// A single child with no derivable author makes the whole result null. A compound
				// with no references also yields null.
				return null;
			}
			if (derived == null) {
				derived = child_author;
			}
			else if (!derived.equals(child_author)) {
				return null;
			}
		}
		return derived;
	}

	/**
	 * @param source Non-null source of data.  Typically the root
	 * {@link DataSource} of a transaction's request data.
	 * 
	 * @return The most descriptive {@link DataSourceAuthor} instance that could
	 * be attached to {@code source}. May be a {@link DataSourceAuthor} that
	 * falls inside multiple meaningful subclasses.
	 */
	public static DataSourceAuthor getInitialAuthor( final DataSource source ) {
		DataSourceAuthor derived = getDerivedAuthor(source);
		if (derived == null) {
			// This falls back to the source's own author, which may be Automatic or null.
			derived = getAuthor(source);
		}
		return derived;
	}

	/**
	 * Return true if there is any dynamic data in {@code source} or any of its
	 * children that needs variable correlation.
	 * 
	 */
	public static boolean isDynamicContent(DataSource source) {
		// This stops at the first dynamic node in the depth-first walk.
		for (DataSource ds : dataSourceIterator(source)) {
			if (isSpecificallyDynamicContent(ds)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSpecificallyDynamicContent(DataSource source) {
		if (source == null) {
			return false;
		}
		final DataSourceAuthor author = getAuthor(source);
		if (author instanceof HumanDataSourceAuthor) {
			return true;
		}
		else if (AutomatedDataSourceAuthor.ASM.equals( author )) {
			return true;
		}
		else if (AutomatedDataSourceAuthor.AuthenticationWizard.equals( author ))
		{
			return true;
		}
		return false;
	}
}
