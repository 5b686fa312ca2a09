package com.aldelix.param;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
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
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
* LoadProfileEnumerationAdapter that locates usages of the given datasets in
* the user identities, request datasources and actors of HTTPTestCases and
* reports them to a DatasetUsageProcessor.  The static helpers additionally
* inspect the datasources of RealBrowser TestCases.
*/
public final class DataSetUsageLocator extends LoadProfileEnumerationAdapter
{
    /**
    * Rewriting rule to apply to the dataset usages.
    */
    public interface RewriteParamIDRule
    {
        /**
        * Map a valid parameter id to a new name.
        * @return Valid new value or null indicating the original <code>id</code> should
        * be used unchanged.
        */
        ParamID map(ParamID id);
    }

    /**
     * Callback interface that receives the dataset usages found by the search.
     */
    public interface DatasetUsageProcessor
    {
        /**
         * txn is null for usages found in a user identity. sets holds only the sought datasets
         * that are actually referenced, and found_usages holds only the references to them.
         */
        public void foundDataSourceUsages(Collection<DataSet> sets,
                                          HttpTransaction txn,
                                          Collection<DatasetParameterSource> found_usages);
        /**
         * usage names the actor by its list and index, so a processor can delete or replace it in
         * place.
         */
        public void foundActorUsage(Collection<DataSet> sets, ActorAssignment<? extends Actor> usage);
    }

    /**
    * Instances are only created by the static search methods.
    */
    private DataSetUsageLocator(Set<DataSet> datasets, boolean find_once, DatasetUsageProcessor processor)
    {
        // The set is copied so the removals made when _find_once is set never touch the caller's
        // set, which may be immutable, as the Collections.singleton passed by isInUse is.
        _datasets = new HashSet<DataSet>(datasets);
        _find_once = find_once;
        _processor = processor;
    }

    @Override
    public void testCase(HTTPTestCase testcase, int number)
    {
        super.testCase(testcase, number);
        // Identity usages are reported with a null transaction.
        for (Identity id : testcase.getIdentities().values())
        {
            analyzeIdentity(id);
        }
    }

    @Override
    public void transaction(HttpTransaction txn, int number)
    throws RuntimeException
    {
        // With _find_once set, every sought dataset may already have been found, so the rest of
        // the work is skipped.
        if (_datasets.isEmpty()) return;
        analyzeDataSource(txn, txn.getRequestDataSource());
        analyzeActors(txn.getValidators());
        analyzeActors(txn.getExtractors());
        analyzeActors(txn.getPostProcessors());
    }

    /**
    * Analyze each field datasource of the identity; usages are reported
    * without a transaction.
    */
    private void analyzeIdentity(Identity id)
    {
        if (id == null) return;
        for (DataSource source : IdentityField.mapFields(id).values())
        {
            analyzeDataSource(null, source);
        }
    }

    private static Set<String> getDatasetNames(Collection<DatasetParameterSource> datasetusages)
    {
        if (datasetusages.isEmpty()) return Collections.emptySet();
        Set<String> datasetnames = new HashSet<String>(datasetusages.size());
        for (DatasetParameterSource dps : datasetusages) datasetnames.add(dps.getParamID().getDataset());
        return datasetnames;
    }

    private void analyzeDataSource(HttpTransaction txn, DataSource datasource)
    {
        // This collection is pruned in place below, so it must support Iterator.remove().
        Collection<DatasetParameterSource> dataset_references =
            DataSourceAnalyzer.findReferencedDataSourcesOfType(datasource, DatasetParameterSource.class);

        /**
         * Filter down the usages to the ones we are interested in.
         */
        Collection<String> sought_dataset_names = new HashSet<String>();
        for (DataSet ds : _datasets) sought_dataset_names.add(ds.getName());

        Collection<String> found_dataset_names = new HashSet<String>();
        // Drop references to datasets not being sought, so the processor only receives the
        // relevant ones.
        for (Iterator<DatasetParameterSource> i = dataset_references.iterator(); i.hasNext();)
        {
            String reference = i.next().getParamID().getDataset();
            if (sought_dataset_names.contains(reference))
            {
                found_dataset_names.add(reference);
            }
            else
            {
                i.remove();
            }
        }

        // Datasets are matched to references by name only. Keep just the DataSet objects whose
        // name was referenced.
        Collection<DataSet> datasets = new HashSet<DataSet>(_datasets);
        for (Iterator<DataSet> j = datasets.iterator(); j.hasNext();)
        {
            if (!found_dataset_names.contains(j.next().getName()))
            {
                j.remove();
            }
        }

        // Found datasets are dropped before the callback, so later usages of them are not reported
        // again.
        if (_find_once)
        {
            _datasets.removeAll(datasets);
        }

        /**
         * No matches - exit the callback routine.
         */
        if (datasets.size() == 0 || dataset_references.size() == 0) return;

        // Reached only when at least one sought dataset is referenced.
        _processor.foundDataSourceUsages(datasets, txn, dataset_references);
    }

    private <A extends Actor> void analyzeActors(ActorList<A> actors)
    {
        if (actors == null) return;
        // Walk from the end so that deleting the actor at idx, as the rewrite processor does, does
        // not shift the indexes still to be visited.
        for (int idx = actors.size() - 1; idx >= 0; idx--)
        {
            Actor a = actors.get(idx);
            if (a == null) continue;
            Set<DataSource<Http>> sources = a.getDependencies();
            if (sources == null || sources.isEmpty()) continue;

            Set<String> dataset_names = getDatasetNames(
                    DataSourceAnalyzer.findReferencedDataSourcesOfType(sources, DatasetParameterSource.class));

            // The actor depends on no dataset at all.
            if (dataset_names.isEmpty()) continue;

            Set<DataSet> used_sets = new HashSet<DataSet>();

            // As in analyzeDataSource, matching is by dataset name, and with _find_once a match is
            // removed so it is reported only once.
            for (Iterator<DataSet> it = _datasets.iterator(); it.hasNext();)
            {
                DataSet ds = it.next();
                if (!dataset_names.contains(ds.getName())) continue;
                used_sets.add(ds);
                if (_find_once)
                {
                    it.remove();
                }
            }

            if (!used_sets.isEmpty())
            {
                _processor.foundActorUsage(used_sets, new ActorAssignment<A>(actors, idx));
            }
        }
    }

    private final Collection<DataSet> _datasets;
    private final DatasetUsageProcessor _processor;
    private final boolean _find_once;

    /**
    * Scan the given testcases and check whether <code>dataset</code> is used.
    * This searches HTTPTestCases and RBTs.
    * @return <code>true</code> if any of the testcases use the <code>
    * dataset</code>.
    */
    public static boolean isInUse(final DataSet sought_dataset, List<HTTPTestCase> testcases,
                                  List<SteppedTestcase> browser_testcases)
    {
        // This is a mutable holder that the anonymous processor can set, since captured locals
        // must be effectively final.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>(false);
        DataSetUsageLocator locator = new DataSetUsageLocator(Collections.singleton(sought_dataset), true,
                                                              new DatasetUsageProcessor()
        {
            public void foundActorUsage(Collection<DataSet> sets, ActorAssignment<? extends Actor> usage)
            {
                result.set(true);
            }
            public void foundDataSourceUsages(Collection<DataSet> datasets, HttpTransaction txn, Collection<DatasetParameterSource> datasources)
            {
                result.set(true);
            }
        });

        // With find_once, each dataset is reported at most once. Any report sets the result.
        new TestCaseEnumerator(testcases, locator).enumerate();

        // Browser testcases are checked here for DatasetParameterSources, recursing through
        // compound sources, and the loop keeps scanning after a match.
        for (BrowserTestcase testcase : browser_testcases)
        {
            Collection<DataSource<RealBrowser>> sources = new HashSet<DataSource<RealBrowser>>();
            testcase.getDatasources(sources);
            for (DataSource source : sources)
            {
                if (usesDataSet(source, sought_dataset))
                {
                    result.set(true);
                }
            }
        }

        return result.get();
    }

    private static boolean usesDataSet(DataSource source, DataSet dataset)
    {
        if (source instanceof DatasetParameterSource)
        {
            return ((DatasetParameterSource)source).getParamID().usesDataSet(dataset);
        }
        if (source instanceof CompoundDataSource)
        {
            for (Object child : ((CompoundDataSource)source).getReferences())
            {
                if (usesDataSet((DataSource)child, dataset)) return true;
            }
        }
        return false;
    }

    /**
    * Returns a RewriteParamIDRule that rewrites references to a dataset from <code>
    * orig_name</code> to <code>new_name</code>.
    */
    public static RewriteParamIDRule rewriteDatasetName(final String orig_name, final String new_name)
    {
        return new RewriteParamIDRule()
        {
            public ParamID map(ParamID orig)
            {
                // Only the dataset part changes and the field is kept, so ("users", "login") with
                // orig "users" and new "accounts" becomes ("accounts", "login"). Returning null
                // leaves the id unchanged.
                if (orig.getDataset().equals(orig_name)) return new ParamID(new_name, orig.getField());
                return null;
            }
        };
    }

    /**
    * Returns a RewriteParamIDRule that rewrites references to a field
    * within the dataset <code>dataset_name</code> from <code>orig_name</code>
    * to <code>new_name</code>.
    */
    public static RewriteParamIDRule rewriteFieldName(final String dataset_name,
                                                      final String orig_name,
                                                      final String new_name)
    {
        return new RewriteParamIDRule()
        {
            public ParamID map(ParamID orig)
            {
                // Both the dataset and the field must match. The dataset name is kept.
                if (orig.getDataset().equals(dataset_name) &&
                    orig.getField().equals(orig_name)) return new ParamID(dataset_name, new_name);
                return null;
            }
        };
    }

    /**
    * Returns a ReplacementFilter that replaces each DatasetParameterSource
    * whose ParamID is rewritten by <code>rule</code> with a copy using the
    * new ParamID:
    *<pre>
    *  new DatasetParameterSource(DataSourceInitializer.createCopyContext(orig),
    *                             new_pid);
    *</pre>
    * @param rule Rewrite rule to apply to the datasources that are checked.
    * @return A filter that returns <code>orig</code> unchanged if <code>rule</code>
    * does not match the original source.
    */
    public static DataSourceReplacementContext.ReplacementFilter rewriteDatasourcesUsing(final RewriteParamIDRule rule)
    {
        return new DataSourceReplacementContext.ReplacementFilter()
        {
            public DataSource map(DataSource orig, DataSourceReplacementContext ignored)
            {
                if (orig instanceof DatasetParameterSource)
                {
                    DatasetParameterSource dps = (DatasetParameterSource)orig;
                    ParamID new_pid = rule.map(dps.getParamID());
                    // Null, or the same ParamID instance, returns orig itself, so the replacement
                    // context sees no change.
                    if (new_pid == null || new_pid == dps.getParamID()) return orig;
                    // The copy context carries the original source's other settings into the new
                    // source.
                    return new DatasetParameterSource(DataSourceInitializer.createCopyContext(dps), new_pid);
                }
                return orig;
            }
        };
    }

    /**
    * Convenience API that receives a DataSetRepository and rewrite rule.
    */
    public static void rewriteReferencesToDataSet(Repository repo, RewriteParamIDRule rule)
    {
        // Every dataset in the repository is a candidate. The rule decides what is actually
        // rewritten.
        rewriteReferencesToDataSet(new HashSet<DataSet>(repo.getDatasetList()),
                                   repo.getTestcaseList(), repo.getBrowserTestcaseList(), rule);
    }

    /**
    * Convenience API that receives a single dataset and rewrite rule.
    */
    public static void rewriteReferencesToDataSet(DataSet dataset, List<HTTPTestCase> testcases,
                                                  List<SteppedTestcase> browser_testcases,
                                                  RewriteParamIDRule rule)
    {
        rewriteReferencesToDataSet(Collections.singleton(dataset), testcases, browser_testcases, rule);
    }

    /**
    * Rewrite reference to datasets in the set <code>datasets</code> that match
    * <code>rule</code> in the user identities, transactions and actors contained
    * in <code>testcases</code> and the datasources of <code>browser_testcases</code>.
    * For each identity, transaction and actor, the dependency
    * is replaced by a new DataSource as specified by the RewriteParamIDRule.
    * Browser testcase dependencies are handled directly - the dependency is
    * simply mapped to the renamed version returned by the rule.
    * @see #rewriteDatasourcesUsing(RewriteParamIDRule)
    */
    public static void rewriteReferencesToDataSet(Set<DataSet> datasets, List<HTTPTestCase> testcases,
                                                  List<SteppedTestcase> browser_testcases,
                                                  RewriteParamIDRule rule)
    {
        // One context is shared by identities, actors, request datasources and browser testcases,
        // so all of them are rewritten by the same rule.
        final DataSourceReplacementContext replacement_context =
            new DataSourceReplacementContext<>(rewriteDatasourcesUsing(rule),
                                               DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
                                               null);
        for (HTTPTestCase testcase : testcases)
        {
             // Iterate over a copy because setIdentity may change the identity map while it is
             // being walked.
             for (Map.Entry<String, Identity> me : new HashMap<String,Identity>(testcase.getIdentities()).entrySet())
             {
                 String realm = me.getKey();
                 Identity identity = me.getValue();
                 Identity replaced = identity.replaceReferences(replacement_context);
                 // replaceReferences returns the same instance when nothing changed, so only
                 // changed identities are stored back.
                 if (identity != replaced) testcase.setIdentity(realm, replaced);
             }
        }

        // find_once is false because every usage must be rewritten, not just the first.
        DataSetUsageLocator locator =
            new DataSetUsageLocator(datasets, false, new DatasetUsageProcessor()
        {
            public void foundActorUsage(Collection<DataSet> sets, ActorAssignment<? extends Actor> usage)
            {
                // The actor is rewritten as a whole. An unchanged instance means nothing matched
                // the rule.
                Actor orig = usage._actor;
                Actor new_actor = orig.replaceReferences(replacement_context);
                if (new_actor == orig) return;

                /**
                 * Replace the original actor in its list with the rewritten one.
                 */
                usage.delete();
                // The replacement is added to the same list the original was deleted from.
                new ActorAssignment<>(usage._actors, new_actor).create();
            }

            public void foundDataSourceUsages(Collection<DataSet> datasets,
                                              HttpTransaction txn,
                                              Collection<DatasetParameterSource> oldsources)
            {
                // Identity usages arrive with no transaction. Identities were already rewritten by
                // the loop above, so they are only logged here.
                if (txn == null)
                {
                    Debug.log.out("DataSetUsageLocator.rewriteReferencesToDataSet - Unable to rewrite reference to datasets "+datasets+" - present in user identity?");
                    return;
                }

                // The whole request datasource is rewritten, not only the references passed in
                // oldsources.
                txn.setRequestDataSource(
                    (RequestDataSource)txn.getRequestDataSource().replaceReferences(replacement_context));

            }
        });

        new TestCaseEnumerator(testcases, locator).enumerate();

        // Browser testcases apply the context directly without going through the locator.
        for (BrowserTestcase browser_testcase : browser_testcases)
        {
            browser_testcase.replaceDatasources(replacement_context);
        }
    }

    /**
    * Create a set of all datasets referenced by any part of the <code>profile
    * </code>.
    */
    public static Set<DataSet> findReferencedDatasets(Repository repo, LoadProfile profile)
    {
        Collection<DataSet> available = repo.getDatasetList();
        // An empty repository yields an immutable empty set. Otherwise the result set is mutable.
        if (available.isEmpty()) return Collections.emptySet();
        DatasetUsageAccumulator accumulator = new DatasetUsageAccumulator();
        DataSetUsageLocator locator = new DataSetUsageLocator(new HashSet<DataSet>(available), true, accumulator);
        new LoadProfileEnumerator(profile, locator).enumerate();
        Set<DataSet> sets = accumulator.getFoundSets();

        // Browser testcase entries are scanned separately, recursing through compound sources, and
        // their datasets are added to the same set.
        for (LoadProfileEntry entry : profile.getEntries())
        {
            if (!(entry.getITestcase() instanceof BrowserTestcase)) continue;

            Collection<DataSource<RealBrowser>> sources = new HashSet<DataSource<RealBrowser>>();
            ((BrowserTestcase)entry.getITestcase()).getDatasources(sources);
            for (DataSource source : sources) findReferencedDatasets(repo, source, sets);
        }

        return sets;
    }

    private static <Implementation extends IDataSourceAssembler> void findReferencedDatasets(Repository repo,
                                                                                             DataSource<Implementation> source,
                                                                                             Set<DataSet> sets)
    {
        if (source instanceof DatasetParameterSource)
        {
            DatasetParameterSource dataset_source = (DatasetParameterSource)source;
            // The dataset is looked up by name. Names with no dataset in the repository are
            // skipped.
            DataSet dataset = repo.getDataset(dataset_source.getParamID().getDataset());
            if (dataset != null) sets.add(dataset);
        }
        else if (source instanceof CompoundDataSource)
        {
            // Compound sources are descended into recursively, so nested dataset references are
            // found at any depth.
            CompoundDataSource<Implementation> compound_source = (CompoundDataSource)source;
            for (DataSource<Implementation> child_source : compound_source.getReferences())
            {
                findReferencedDatasets(repo, child_source, sets);
            }
        }
    }

    /**
    * Return the referenced datasets by the referenced RealBrowser
    * <code>testcase</code>.
    */
    public static Set<DataSet> findReferencedDataset(Repository repo, BrowserTestcase testcase)
    {
        // No check for an empty repository is made here, and the set returned is always mutable.
        Set<DataSet> result = new HashSet<DataSet>();
        Set<DataSource<RealBrowser>> sources = new HashSet<DataSource<RealBrowser>>();
        testcase.getDatasources(sources);
        for (DataSource source : sources) findReferencedDatasets(repo, source, result);
        return result;
    }

    /**
    * Create a set of all datasets referenced by any part of the <code>testcase
    * </code>.
    */
    public static Set<DataSet> findReferencedDatasets(Repository repo, HTTPTestCase testcase)
    {
        Collection<DataSet> available = repo.getDatasetList();
        // An empty repository yields an immutable empty set.
        if (available.isEmpty()) return Collections.emptySet();
        DatasetUsageAccumulator accumulator = new DatasetUsageAccumulator();
        DataSetUsageLocator locator = new DataSetUsageLocator(new HashSet<DataSet>(available), true, accumulator);
        new TestCaseEnumerator(testcase, locator).enumerate();
        return accumulator.getFoundSets();
    }

    /**
     * Collects the union of every dataset reported by either callback.
     */
    static class DatasetUsageAccumulator implements DatasetUsageProcessor
    {
        public void foundActorUsage(Collection<DataSet> sets, ActorAssignment<? extends Actor> user)
        {
            _found_sets.addAll(sets);
        }

        public void foundDataSourceUsages(Collection<DataSet> datasets,
                                          HttpTransaction txn,
                                          Collection<DatasetParameterSource> datasources)
        {
            _found_sets.addAll(datasets);
        }

        public Set<DataSet> getFoundSets()
        {
            return _found_sets;
        }

        private final Set<DataSet> _found_sets = new HashSet<DataSet>();
    }
}
