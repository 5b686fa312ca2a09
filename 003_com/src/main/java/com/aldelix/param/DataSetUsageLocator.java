package com.aldelix.param;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.management.RememberedDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Locate Datasets referenced within a Test Case or Load Profile.
 *
 * The following places are searched:
 *
 * * User - the Test Case's User Identities
 * * RequestDataSource - the {@link RequestDataSource} of HTTP transactions
 * * Filter - {@link HttpFilter HttpFilters} using a {@link DataSet} or
 *   depending on {@link DatasetParameterSource}s
 * * Validator, Extractor and PostProcessor - dependencies of the
 *   transaction's Actors
 *
 * Only {@link DatasetParameterSource references} into {@link DataSet
 * Datasets} are detected.
 *
 * References to Datasets that are not being searched for are silently
 * ignored.
 */
public final class DataSetUsageLocator
extends LoadProfileEnumerationAdapter
{
	/**
	 * The Datasets still being searched for. With _find_once, a Dataset is removed once found, so
	 * this set can shrink during enumeration.
	 */
	private final Collection<DataSet> _datasets;
	private final DatasetUsageProcessor _processor;
	private final boolean _find_once;

	/**
	 * @param datasets
	 * @param find_once
	 * If {@code true}, once a usage of a Dataset is found, that
	 * Dataset will no longer be considered for further
	 * match-detection. If a single match is all that is required, this
	 * flag may be set to {@code true} to shorten processing (find once,
	 * and stop looking)
	 * @param processor
	 */
	private DataSetUsageLocator(Set<DataSet> datasets, boolean find_once, DatasetUsageProcessor processor) {
		// This copy is what shrinks. The callers pass Collections.singleton, which is immutable,
		// so removing from the caller's set would throw.
		_datasets = new HashSet<DataSet> (datasets);
		_find_once = find_once;
		_processor = processor;
	}

	@Override
	public void testCase(HTTPTestCase test_case, int ith)
	{
		super.testCase(test_case, ith);

		for (Identity identity : test_case.getIdentities().values())
			analyzeIdentity(identity);
	}

	@Override
	public void transaction(HttpTransaction transaction, int ith)
	throws RuntimeException
	{
		// Under _find_once, an empty set means every Dataset has been found, so later transactions
		// are skipped.
		if (_datasets.isEmpty())
			return;

		// The transaction is passed so a processor can rewrite its request data source. Identities
		// pass null instead.
		analyzeDataSource(transaction, transaction.getRequestDataSource());
		analyzeFilters(transaction.getFilters());
		analyzeActors(transaction.getValidators());
		analyzeActors(transaction.getExtractors());
		analyzeActors(transaction.getPostProcessors());
	}

	private void analyzeIdentity(Identity identity)
	{
		if (identity == null)
			return;

		for (DataSource source : IdentityField.mapFields(identity).values())
			analyzeDataSource(null, source);
	}

	/**
	 * Locate Dataset usage reference in the given {@link HttpFilterList}
	 *
	 * @param filters
	 * {@link HttpFilterList} to analyze
	 */
	private void analyzeFilters(HttpFilterList filters)
	{
		if (filters == null)
			return;

		// Locate Datasets referenced by the filters' dependencies
		analyzeActors(filters);

		// This walks from the last index down. Deleting the entry at ith or appending entries does
		// not shift the indices still to visit.
		for (int ith = filters.size()-1; ith >= 0; ith--)
		{
			HttpFilter filter = filters.get(ith);
			if (filter == null)
				continue;

			// Every Dataset still searched is tested, so one filter can report several.
			for (DataSet dataset : _datasets)
			{
				if (filter.isUsing(dataset))
					_processor.foundActorUsage(dataset, new ActorAssignment<HttpFilter> (filters, ith));
			}
		}
	}

	/**
	 * @param referenced_sources
	 * @return set of unique Dataset names referenced
	 */
	private static Set<String> getDatasetNames(Collection<DatasetParameterSource> referenced_sources)
	{
		// The empty set is immutable. analyzeActors skips an empty result before calling remove,
		// so it is never modified.
		if (referenced_sources.isEmpty())
			return Collections.emptySet();

		Set<String> datasets = new HashSet<String> (referenced_sources.size());

		for (DatasetParameterSource source : referenced_sources)
			datasets.add(source.getParamID().getDataset());

		return datasets;
	}

	/**
	 * Locate Dataset usage references in the given {@link DataSource}
	 *
	 * @param transaction
	 * {@link HttpTransaction} to analyze or {@code null} if analyzing a
	 * User Identity
	 *
	 * @param source
	 * {@link DataSource} to analyze
	 */
	private void analyzeDataSource(HttpTransaction transaction, DataSource source)
	{
		// Collect referenced Datasets from the {@link DatasetParameterSource}s.
		Collection<DatasetParameterSource> referenced_sources =
		DataSourceAnalyzer.findReferencedDataSourcesOfType(source, DatasetParameterSource.class);

		// The names are rebuilt on each call because _find_once may have removed Datasets since
		// the last one.
		Collection<String> our_datasets = new HashSet<String> ();

		for (DataSet dataset : _datasets)
			our_datasets.add(dataset.getName());

		Collection<String> found_datasets = new HashSet<String> ();

		// References to Datasets not being searched for are dropped, so the processor only sees
		// matching sources. The collection must support removal through its iterator.
		for (Iterator<DatasetParameterSource> iter = referenced_sources.iterator(); iter.hasNext();)
		{
			// This may be an unknown Dataset
			String name = iter.next().getParamID().getDataset();
			if (our_datasets.contains(name))
				found_datasets.add(name);
			else
				iter.remove();
		}

		// Names are mapped back to DataSet objects. Matching is by name, so Datasets sharing a
		// name all match here.
		Collection<DataSet> datasets = new HashSet<DataSet> (_datasets);

		for (Iterator<DataSet> iterator = datasets.iterator(); iterator.hasNext();)
		{
			if (!found_datasets.contains(iterator.next().getName()))
				iterator.remove();
		}

		if (_find_once)
			_datasets.removeAll(datasets);

		// Nothing is reported when no searched Dataset is referenced.
		if (datasets.size() == 0 || referenced_sources.size() == 0)
			return;

		_processor.foundDataSourceUsages(datasets, transaction, referenced_sources);
	}

	/**
	 * Each actor reports a given name at most once. names.remove succeeds only for the first
	 * Dataset with that name.
	 */
	private <A extends Actor> void analyzeActors(ActorList<A> actors) {
		if (actors == null)
			return;

		for (int ith = actors.size()-1; ith >= 0; ith--) {

			A actor = actors.get(ith);
			if (actor == null)
				continue;

			// Collect the data sources the Actor depends on
			Set<?> dependencies = actor.getDependencies();
			if (dependencies == null || dependencies.isEmpty())
				continue;

			// Get the set of unique Dataset names
			Set<String> names = getDatasetNames(
			DataSourceAnalyzer.findReferencedDataSourcesOfType
			(dependencies, DatasetParameterSource.class));

			if (names.isEmpty())
				continue;

			// Under _find_once, a reported Dataset is dropped so later actors and transactions no
			// longer test it.
			for (Iterator<DataSet> iter2 = _datasets.iterator(); iter2.hasNext();) {

				DataSet dataset = iter2.next();

				if (names.remove(dataset.getName())) {

					_processor.foundActorUsage(dataset, new ActorAssignment<A> (actors, ith));

					if (_find_once)
						iter2.remove();
				}
			}
		}
	}

	public static final class RememberedRemovals
	{
		public final Collection<ActorAssignment<? extends Actor>> _removed_actors =
		new LinkedList<ActorAssignment<? extends Actor> > ();
		public final Collection<RememberedDataSource> _remembered_data_sources =
		new ArrayList<RememberedDataSource> ();
	}

	/**
	 * Determine if the given {@link DataSet} is {@link
	 * DatasetParameterSource referenced} from any of the given {@link
	 * HTTPTestCase}s' User Identities, any {@link HttpTransaction}'s
	 * {@link RequestDataSource}, {@link HttpFilter}s, validators,
	 * extractors or post-processors.
	 *
	 * @param dataset
	 * {@link DataSet} to look for
	 *
	 * @param test_case
	 * {@link HTTPTestCase}s to search
	 */
	public static boolean isInUse(DataSet dataset, List<HTTPTestCase> test_case) {

		// This is a mutable holder the anonymous processor can set, since captured locals must be
		// final.
		final AtomicReference<Boolean> result = new AtomicReference<Boolean> (Boolean.FALSE);

		// With find_once the set empties after the first hit, and later transactions return at
		// once.
		DataSetUsageLocator locator =
		new DataSetUsageLocator(Collections.singleton(dataset), true,
		new DatasetUsageProcessor() {

			public void foundActorUsage(DataSet usedSet, ActorAssignment<? extends Actor> assignment) {
				result.set(Boolean.TRUE);
			}

			public void foundDataSourceUsages(Collection<DataSet> used_set, HttpTransaction matchingTransaction, Collection<DatasetParameterSource> sources) {
				result.set(Boolean.TRUE);
			}

		});

		new TestCaseEnumerator(test_case, locator).enumerate();

		return result.get();
	}

	/**
	 * This rule returns null for ids it leaves alone. For example, rewriteDatasetName("A", "B")
	 * maps A.x to B.x and leaves C.x unchanged.
	 */
	public static final RewriteParamIDRule rewriteDatasetName(final String orig_name, final String new_name) {
		return new RewriteParamIDRule() {
			@Override
			public ParamID map(ParamID id) {
				if (id.getDataset().equals(orig_name))
					return new ParamID(new_name, id.getField());
				else
					return null;
			}
		};
	}

	/**
	 * This renames one field of one Dataset only. For example, ("A", "x", "y") maps A.x to A.y.
	 */
	public static final RewriteParamIDRule rewriteFieldName(final String dataset_name, final String orig_name, final String new_name) {
		return new RewriteParamIDRule() {
			@Override
			public ParamID map(ParamID id) {
				if (id.getDataset().equals(dataset_name) && id.getField().equals(orig_name))
					return new ParamID(dataset_name, new_name);
				else
					return null;
			}
		};
	}

	public static DataSourceReplacementContext.ReplacementFilter
	rewriteDatasourcesUsing(final RewriteParamIDRule rule) {
		return new DataSourceReplacementContext.ReplacementFilter() {
			@Override
			public DataSource map(DataSource source, DataSourceReplacementContext ctx) {
				if (source instanceof DatasetParameterSource) {
					DatasetParameterSource dps = (DatasetParameterSource) source;
					ParamID new_paramid = rule.map(dps.getParamID());
					// A null result, or the very same ParamID instance, keeps the original source.
					// Otherwise a copy is built with the new id.
					return (new_paramid == null || new_paramid == dps.getParamID()) ?
							source : new DatasetParameterSource(DataSourceInitializer.createCopyContext(dps), new_paramid);
				}
				else
					return source;
			}
		};
	}

	/**
	 * Identities are rewritten here for every test case. The locator reports identity usages with
	 * a null transaction, which the processor below cannot rewrite.
	 */
	public static void rewriteReferencesToDataSet(DataSet dataset, List<HTTPTestCase> test_case, RewriteParamIDRule rule) {

		final DataSourceReplacementContext replacement_context =
		new DataSourceReplacementContext(
		rewriteDatasourcesUsing(rule),
		DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
		null);

		for (HTTPTestCase tc : test_case) {
			for (String name : tc.getIdentities().keySet()) {
				Identity orig = tc.getIdentity(name);
				Identity dup = orig.replaceReferences(replacement_context);
				tc.setIdentity(name, dup);
			}
		}

		DatasetUsageProcessor processor =
		new DatasetUsageProcessor() {
			public void foundActorUsage(DataSet dataset, ActorAssignment<? extends Actor> assignment) {

				Actor actor = assignment._actor;
				Actor dupacs = actor.replaceReferences(replacement_context);

				// A different instance means references were rewritten. The old assignment is
				// deleted and the copy is added to the same list.
				if (dupacs != actor) {
					assignment.delete();
					(new ActorAssignment<> (assignment._actors, dupacs)).create();
				}
			}
			public void foundDataSourceUsages(
				Collection<DataSet> datasets,
				HttpTransaction transaction,
				Collection<DatasetParameterSource> datasources) {

				// A null transaction means an identity usage. Identities were already rewritten
				// above, so this only logs.
				if (transaction == null) {
					Debug.log.out("DataSetUsageLocator.rewriteReferencesToDataSet - " +
						"Unable to rewrite reference to datasets " + datasets + " - present in user identity?");
					return;
				}

				// The whole request data source is replaced by its rewritten copy.
				transaction.setRequestDataSource(
				(RequestDataSource) transaction.getRequestDataSource().replaceReferences(replacement_context));
			}
		};

		// find_once is false so every reference in every transaction is rewritten, not only the
		// first.
		TestCaseEnumerator tce = new TestCaseEnumerator(test_case, new DataSetUsageLocator(Collections.singleton(dataset), false, processor));
		tce.enumerate();
	}

	/**
	 * These are callbacks made during enumeration. The transaction is null for identity usages,
	 * and sources contain only references to searched Datasets.
	 */
	public static interface DatasetUsageProcessor
	{
		void foundActorUsage(DataSet dataset, ActorAssignment<? extends Actor> assignment);
		void foundDataSourceUsages(Collection<DataSet> datasets, HttpTransaction transaction, Collection<DatasetParameterSource> sources);
	}

	/**
	 * Return null to leave the id unchanged.
	 */
	public static interface RewriteParamIDRule { ParamID map(ParamID orig); }

	/**
	 * The set drops duplicate reports of the same Dataset.
	 */
	static class DatasetUsageAccumulator implements DatasetUsageProcessor
	{
		public void
		foundActorUsage(DataSet dataset, ActorAssignment<? extends Actor> assignment) {
			_found_sets.add(dataset);
		}
		public void
		foundDataSourceUsages(Collection<DataSet> datasets, HttpTransaction transaction, Collection<DatasetParameterSource> sources) {
			_found_sets.addAll(datasets);
		}
		public Set<DataSet> getFoundSets() { return _found_sets; }
		private final Set<DataSet> _found_sets = new HashSet<DataSet> ();
	}

	/**
	 * This returns the repository's Datasets referenced anywhere in the profile. find_once drops
	 * each one after its first hit, and an empty repository gives an immutable empty set.
	 */
	public static Set<DataSet> findReferencedDatasets(Repository repository, LoadProfile profile) {

		Collection<DataSet> datasets = repository.getDatasetList();
		if (datasets.isEmpty())
			return Collections.emptySet();

		DatasetUsageAccumulator accumulator = new DatasetUsageAccumulator();
		DataSetUsageLocator locator = new DataSetUsageLocator(
		new HashSet<DataSet> (datasets), true, accumulator);

		LoadProfileEnumerator dummy = new LoadProfileEnumerator(profile, locator);
		dummy.enumerate();
		return accumulator.getFoundSets();
	}

	/**
	 * This is the same search over a single test case.
	 */
	public static Set<DataSet> findReferencedDatasets(Repository repository, HTTPTestCase httptc) {

		Collection<DataSet> datasets = repository.getDatasetList();
		if (datasets.isEmpty())
			return Collections.emptySet();

		DatasetUsageAccumulator accumulator = new DatasetUsageAccumulator();
		DataSetUsageLocator locator = new DataSetUsageLocator(
		new HashSet<DataSet> (datasets), true, accumulator);

		TestCaseEnumerator dummy = new TestCaseEnumerator(httptc, locator);
		dummy.enumerate();
		return accumulator.getFoundSets();
	}
}
