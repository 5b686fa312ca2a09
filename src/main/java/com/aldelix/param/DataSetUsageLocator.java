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
 * Locates usage of a given collection of DataSets within test cases and load
 * profiles, and provides the ability to rewrite references to them.
 */

public final class DataSetUsageLocator
    extends LoadProfileEnumerationAdapter
{

   /**
    * Used to configure behavior of DataSetUsageLocator.  An instance of this
    * class is fed with locations of test steps which reference a requested
    * DataSet.
    */

   public interface DatasetUsageProcessor
   {
      /**
       * Invoked when an usage of one of the monitored datasets is found in an
       * actor (a validator, et. al.).
       */

      public void foundActorUsage(Collection<DataSet> datasets,
                                  ActorAssignment<? extends Actor> user);

      /**
       * Invoked when usage for one of monitored dataset is found in a
       * <code>DatasetParameterSource</code>.
       */

      public void foundDataSourceUsages
         (Collection<DataSet> datasets, HttpTransaction txn,
          Collection<DatasetParameterSource> datasources);
   }


   /**
    * Creates a new dataset-usage locator.
    *
    * @param sought_datasets only locates usage for datasets in this
    *        collection
    * @param find_once If true, will discontinue searching for a given dataset
    *        once it has located its first usage of it; if false, will search
    *        for all usages of the datasets.
    * @param processor for consuming the usage and making rewrites.
    */

   private DataSetUsageLocator(Set<DataSet> sought_datasets,
                               boolean find_once,
                               DatasetUsageProcessor processor)
   {
      // Copied, because find_once removes found datasets from this set; the caller's set is never
      // changed.
      _datasets = new HashSet<DataSet>(sought_datasets);
      _find_once = find_once;
      _processor = processor;
   }


   // ------------------------------------------------------------
   // LoadProfileEnumerationAdapter interface


   @Override
   public void testCase(HTTPTestCase testcase, int number)
   {
      super.testCase(testcase, number);

      // Identity data sources have no transaction, so for them the processor receives a null txn.
      for (Identity id : testcase.getIdentities().values())
      {
         analyzeIdentity(id);
      }
   }


   @Override
   public void transaction(HttpTransaction txn, int number)
      throws RuntimeException
   {
      // With find_once, every sought dataset may already have been found, and nothing further can
      // be reported.
      if (_datasets.isEmpty())
         return;

      // The request data source is analyzed before the actors. With find_once, a dataset found
      // there is not reported again for an actor of the same transaction.
      analyzeDataSource(txn, txn.getRequestDataSource());

      // check if any validator, extractor, processor uses one of the sought
      // datasets

      analyzeActors(txn.getValidators());
      analyzeActors(txn.getExtractors());
      analyzeActors(txn.getPostProcessors());
   }


   // ------------------------------------------------------------
   // implementation


   private void analyzeIdentity(Identity id)
   {
      // Null entries in the identity map are skipped.
      if (id == null)
         return;

      for (DataSource source : IdentityField.mapFields(id).values())
      {
         analyzeDataSource(null, source);
      }
   }


   /**
    * Returns the distinct dataset names referenced. Empty input yields the shared immutable empty
    * set, so callers must not modify the result.
    */
   private static Set<String> getDatasetNames
      (Collection<DatasetParameterSource> datasetusages)
   {
      if (datasetusages.isEmpty())
         return Collections.emptySet();

      Set<String> datasetnames
         = new HashSet<String>(datasetusages.size());

      for (DatasetParameterSource dps : datasetusages)
         datasetnames.add(dps.getParamID().getDataset());

      return datasetnames;
   }


   /**
    * Reports the sought datasets this data source references, together with the matching
    * references. Matching is by dataset name only. txn is null for identity sources.
    */
   private void analyzeDataSource(HttpTransaction txn, DataSource datasource)
   {
      // collect the dataset references made by the DataSource in question

      Collection<DatasetParameterSource> dataset_references
         = DataSourceAnalyzer.findReferencedDataSourcesOfType
            (datasource, DatasetParameterSource.class);

      // names of the datasets still being searched for

      Collection<String> sought_dataset_names
         = new HashSet<String>();
      for (DataSet ds : _datasets)
         sought_dataset_names.add(ds.getName());

      Collection<String> found_dataset_names
         = new HashSet<String>();
      // After this loop dataset_references holds only references to sought datasets, and that is
      // what the processor receives.
      for (Iterator<DatasetParameterSource> i
              = dataset_references.iterator(); i.hasNext(); )
      {
         String reference = i.next().getParamID().getDataset();
         if (sought_dataset_names.contains(reference))
         {
            found_dataset_names.add(reference);
         }
         else
         {
            // drop references to datasets that are not being sought
            i.remove();
         }
      }

      // Narrows a copy of the sought datasets to those found. For example, sought {A, B, C} with
      // references to B and X leaves {B}, with only the B references kept.
      Collection<DataSet> datasets = new HashSet<DataSet>(_datasets);
      for (Iterator<DataSet> j = datasets.iterator(); j.hasNext(); )
      {
         if (!found_dataset_names.contains(j.next().getName()))
            j.remove();
      }

      // datasets that have been found are no longer searched for

      if (_find_once)
         _datasets.removeAll(datasets);

      // no more datasets to rewrite at this point?

      if (datasets.size() == 0)
         return;

      // no more datasetsources to rewrite at this point??

      if (dataset_references.size() == 0)
         return;

      // Reached at most once per data source, and only when at least one sought dataset is
      // referenced.
      _processor.foundDataSourceUsages(datasets, txn, dataset_references);
   }


   /**
    * Reports each actor in the list whose dependencies reference a sought dataset, passing its
    * position as an ActorAssignment.
    */
   private <A extends Actor> void analyzeActors(ActorList<A> actors)
   {
      if (actors == null)
         return;
      // Walks from the end, so removing the actor at idx in the processor leaves the lower
      // positions still to be visited unchanged.
      for (int idx = actors.size() - 1; idx >= 0; --idx)
      {
         Actor a = actors.get(idx);
         if (a == null)
            continue;

         // An actor without dependencies cannot reference a dataset.
         Set<DataSource<Http>> sources = a.getDependencies();
         if (sources == null || sources.isEmpty())
            continue;

         Set<String> dataset_names
            = getDatasetNames
               (DataSourceAnalyzer.findReferencedDataSourcesOfType
                (sources, DatasetParameterSource.class));

         if (dataset_names.isEmpty())
            continue;

         Set<DataSet> used_sets = new HashSet<DataSet>();
         // Iterates the live set so that find_once can drop found datasets through the iterator
         // while looping.
         for (Iterator<DataSet> it = _datasets.iterator(); it.hasNext(); )
         {
            DataSet ds = it.next();

            if (!dataset_names.contains(ds.getName()))
               continue;

            used_sets.add(ds);

            if (_find_once)
            {
               // we're done looking for this dataset
               it.remove();
            }
         }

         // With find_once, a dataset already reported by an earlier actor or source is gone from
         // _datasets and is not reported twice.
         if (!used_sets.isEmpty())
             _processor.foundActorUsage
               (used_sets, new ActorAssignment<A>(actors, idx));
      }
   }


   // ========================================================================
   // statics

   public static boolean isInUse(DataSet sought_dataset,
                                 List<HTTPTestCase> testcases,
                                 List<SteppedTestcase> browser_testcases)
   {
      // look for usage of the dataset in both datasources and actors
      final AtomicReference<Boolean> result
         = new AtomicReference<Boolean>(Boolean.FALSE);

      // find_once is true, so searching for the dataset stops after its first hit. result is only
      // ever set to true, never back.
      DataSetUsageLocator locator
         = new DataSetUsageLocator
            (Collections.singleton(sought_dataset), true,
             new DatasetUsageProcessor() {
                  public void foundActorUsage(Collection<DataSet> datasets,
                                              ActorAssignment<? extends Actor> user)
                  { result.set(Boolean.TRUE); }
                  public void foundDataSourceUsages
                     (Collection<DataSet> found_datasets, HttpTransaction txn,
                      Collection<DatasetParameterSource> oldsources)
                  { result.set(Boolean.TRUE); }
               });
      (new TestCaseEnumerator(testcases, locator)).enumerate();

      // Browser testcases are not seen by the locator. Their sources are matched here, recursing
      // through compound sources, using usesDataSet.
      for (BrowserTestcase btestcase : browser_testcases)
      {
         Collection<DataSource<RealBrowser>> sources
            = new HashSet<DataSource<RealBrowser>>();
         btestcase.getDatasources(sources);

         for (DataSource ds : sources)
         {
            if (usesDataSet(ds, sought_dataset))
               result.set(Boolean.TRUE);
         }
      }

      return result.get();
   }

   private static boolean usesDataSet(DataSource source, DataSet dataset)
   {
      if (source instanceof DatasetParameterSource)
         return ((DatasetParameterSource) source).getParamID().usesDataSet(dataset);
      if (source instanceof CompoundDataSource)
      {
         for (Object child : ((CompoundDataSource) source).getReferences())
         {
            if (usesDataSet((DataSource) child, dataset))
               return true;
         }
      }
      return false;
   }


   // ------------------------------------------------------------------------
   // rewrite rules

   public interface RewriteParamIDRule
   {
      /**
       * Maps the <tt>orig</tt> ParamID to a new ParamID.  Returns
       * <code>null</code> if the rule does not apply.
       */

      public ParamID map(ParamID orig);
   }

   /**
    * Matches on dataset name only and keeps the field. With ("a", "b"), a.x becomes b.x and c.x
    * gives null.
    */
   public static RewriteParamIDRule rewriteDatasetName
      (final String orig_name, final String new_name)
   {
      return new RewriteParamIDRule() {
            public ParamID map(ParamID orig_paramid)
            {
               if (!orig_paramid.getDataset().equals(orig_name))
                  return null;
               return new ParamID(new_name, orig_paramid.getField());
            }
         };
   }

   /**
    * Applies only when both dataset and field match. With ("a", "x", "y"), a.x becomes a.y, while
    * a.z and b.x give null.
    */
   public static RewriteParamIDRule rewriteFieldName
      (final String dataset_name, final String orig_name, final String new_name)
   {
      return new RewriteParamIDRule() {
            public ParamID map(ParamID orig_paramid)
            {
               if (!orig_paramid.getDataset().equals(dataset_name))
                  return null;
               if (!orig_paramid.getField().equals(orig_name))
                  return null;
               return new ParamID(dataset_name, new_name);
            }
         };
   }

   /**
    * Non-dataset sources are returned unchanged. So are sources whose rule result is null or the
    * identical ParamID instance, and the replacement then sees no change for them.
    */
   public static DataSourceReplacementContext.ReplacementFilter rewriteDatasourcesUsing
      (final RewriteParamIDRule rule)
   {
      return new DataSourceReplacementContext.ReplacementFilter() {
            public DataSource map(DataSource orig,
                                  DataSourceReplacementContext ignored_ctx)
            {
               if (!(orig instanceof DatasetParameterSource))
                  return orig;

               DatasetParameterSource dps
                  = (DatasetParameterSource) orig;
               ParamID orig_pid = dps.getParamID();
               ParamID new_pid = rule.map(orig_pid);

               if (new_pid == null || new_pid == orig_pid)
                  return orig;

               // A new source is created instead of altering dps, whose ParamID stays as it was.
               return new DatasetParameterSource
                  (DataSourceInitializer.createCopyContext(dps), new_pid);
            }
         };
   }


   // --------------------------------------------------------------------
   // rewrite using a repository

   /**
    * Rewrites references to all DataSets of the repository.
    * @see #rewriteReferencesToDataSet(Set, List, List, RewriteParamIDRule)
    */

   public static void rewriteReferencesToDataSet
      (Repository repo, RewriteParamIDRule rule)
   {
      // Every dataset in the repository is sought, so the rule alone decides which references
      // change.
      rewriteReferencesToDataSet
         (new HashSet<DataSet>(repo.getDatasetList()),
          repo.getTestcaseList(),
          repo.getBrowserTestcaseList(),
          rule);
   }

   public static void rewriteReferencesToDataSet
      (DataSet dataset, final List<HTTPTestCase> testcases,
       final List<SteppedTestcase> browser_testcases,
       RewriteParamIDRule rule)
   {
      rewriteReferencesToDataSet
         (Collections.singleton(dataset), testcases, browser_testcases, rule);
   }

   public static void rewriteReferencesToDataSet
      (Set<DataSet> datasets, final List<HTTPTestCase> testcases,
       final List<SteppedTestcase> browser_testcases,
       RewriteParamIDRule rule)
   {
      // One replacement context serves identities, request data sources, actors and browser
      // testcases alike.
      final DataSourceReplacementContext replacement_context
         = new DataSourceReplacementContext
         (rewriteDatasourcesUsing(rule),
          DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);

      // replace references in user identities

      for (HTTPTestCase testcase : testcases)
      {
         // Iterates a copy so that setIdentity can change the test case's identity map during the
         // loop.
         Map<String, Identity> map
            = new HashMap<String, Identity>(testcase.getIdentities());
         for (Map.Entry<String, Identity> me : map.entrySet())
         {
            String realm = me.getKey();
            Identity identity = me.getValue();
            Identity replaced = identity.replaceReferences(replacement_context);
            if (identity == replaced) // <- yes, this should be '=='
               continue;
            // Only identities that actually changed are written back.
            testcase.setIdentity(realm, replaced);
         }
      }

      // locate the datasources that depends on the dataset (i.e., use it)

      DatasetUsageProcessor processor = new DatasetUsageProcessor() {
            public void foundActorUsage(Collection<DataSet> found_datasets,
                                        ActorAssignment<? extends Actor> user)
            {
               // An actor returned unchanged stays in place. A changed one is deleted and its
               // replacement is added to the same list.
               Actor new_actor
                  = user._actor.replaceReferences(replacement_context);
               if (new_actor == user._actor)
                  return;
               user.delete();
               (new ActorAssignment(user._actors, new_actor)).create();
            }

            public void foundDataSourceUsages
               (Collection<DataSet> datasets, HttpTransaction txn,
                Collection<DatasetParameterSource> oldsources)
            {
               // Identity sources arrive with no transaction. Identities were already rewritten
               // above, so here they are only logged.
               if (txn == null)
               {
                  Debug.log.out
                     ("DataSetUsageLocator.rewriteReferencesToDataSet - "
                      + "Unable to rewrite reference to datasets "
                      + datasets + " - present in user identity?");
                  return;
               }

               // The whole request data source is passed through the context, not just oldsources.
               txn.setRequestDataSource
                  ((RequestDataSource) txn.getRequestDataSource()
                   .replaceReferences(replacement_context));
            }
         };

      // find_once is false, so every usage in every transaction is rewritten.
      DataSetUsageLocator locator
         = new DataSetUsageLocator(datasets, false, processor);
      (new TestCaseEnumerator(testcases, locator)).enumerate();

      // rewrite references from datasources used by the browser testcases

      for (BrowserTestcase btestcase : browser_testcases)
         btestcase.replaceDatasources(replacement_context);
   }


   // ------------------------------------------------------------------------

   /**
    * Returns a set of Datasets references by a given LoadProfile.
    *
    * @param profile defines LoadProfileEntries and their repeat counts.
    * @param repo repository containing the testcases and datasets.
    */

   public static Set<DataSet> findReferencedDatasets(Repository repo,
                                                     LoadProfile profile)
   {
      // With no datasets in the repository, an immutable empty set is returned. Otherwise the
      // result is the accumulator's mutable set.
      Collection<DataSet> available = repo.getDatasetList();
      if (available.isEmpty())
         return Collections.emptySet();

      DatasetUsageAccumulator accumulator
         = new DatasetUsageAccumulator();
      DataSetUsageLocator locator
         // no need to locate all usages of a dataset
         = new DataSetUsageLocator
         (new HashSet<DataSet>(available), true, accumulator);
      (new LoadProfileEnumerator(profile, locator)).enumerate();

      // Browser testcases in the profile are not visited by the locator. Their data sources are
      // walked here and added to the same set.
      Set<DataSet> sets = accumulator.getFoundSets();
      for (LoadProfileEntry entry : profile.getEntries())
      {
         if (!(entry.getITestcase() instanceof BrowserTestcase))
            continue;

         Collection<DataSource<RealBrowser>> sources
            = new HashSet<DataSource<RealBrowser>>();
         ((BrowserTestcase) entry.getITestcase()).getDatasources(sources);

         for (DataSource source : sources)
            findReferencedDatasets(repo, source, sets);
      }

      return sets;
   }


   /**
    * Adds the repository dataset named by source, descending recursively through compound sources.
    * Names the repository does not know are ignored.
    */
   private static <Implementation extends IDataSourceAssembler>
   void findReferencedDatasets(Repository repo,
                               DataSource<Implementation> source,
                               Set<DataSet> sets)
   {
      if (source instanceof DatasetParameterSource)
      {
         DatasetParameterSource dataset_source
            = (DatasetParameterSource) source;
         DataSet dataset = repo.getDataset
            (dataset_source.getParamID().getDataset());

         // only datasets defined in the repository are reported
         if (dataset != null)
            sets.add(dataset);
      }
      else if (source instanceof CompoundDataSource)
      {
         // descend into the contained datasources
         CompoundDataSource<Implementation> compound_source
            = (CompoundDataSource) source;
         for (DataSource<Implementation> child_source
                 : compound_source.getReferences())
            findReferencedDatasets(repo, child_source, sets);
      }
   }

   /**
    * Locates datasets used by a browser testcase
    */

   public static Set<DataSet> findReferencedDataset
      (Repository repo, BrowserTestcase testcase)
   {
      // Unlike the other overloads, this does not return early for an empty repository. Every
      // source is walked and unknown names are dropped.
      Set<DataSet> result = new HashSet<DataSet>();

      Set<DataSource<RealBrowser>> sources
         = new HashSet<DataSource<RealBrowser>>();
      testcase.getDatasources(sources);

      for (DataSource source : sources)
         findReferencedDatasets(repo, source, result);

      return result;
   }

   /**
    * Returns a set of Datasets references by the given HTTPTestCase.
    */

   public static Set<DataSet> findReferencedDatasets
      (Repository repo, HTTPTestCase testcase)
   {
      // An empty repository gives an immutable empty set. Otherwise each dataset is reported at
      // most once, because find_once is set.
      Collection<DataSet> available = repo.getDatasetList();
      if (available.isEmpty())
         return Collections.emptySet();

      DatasetUsageAccumulator accumulator
         = new DatasetUsageAccumulator();
      DataSetUsageLocator locator
         // no need to locate all usages of a dataset
         = new DataSetUsageLocator
         (new HashSet<DataSet>(available), true, accumulator);
      (new TestCaseEnumerator(testcase, locator)).enumerate();

      Set<DataSet> sets = accumulator.getFoundSets();

      return sets;
   }


   // ------------------------------------------------------------------------

   static class DatasetUsageAccumulator implements DatasetUsageProcessor
   {
      /**
       * Collects every reported dataset into one set, so repeated reports collapse.
       */
      public void foundActorUsage
         (Collection<DataSet> datasets, ActorAssignment<? extends Actor> user)
      { _found_sets.addAll(datasets); }

      public void foundDataSourceUsages(Collection<DataSet> datasets,
                                        HttpTransaction txn,
                                        Collection<DatasetParameterSource> srcs)
      { _found_sets.addAll(datasets); }

      /**
       * Returns the live set, not a copy.
       */
      public Set<DataSet> getFoundSets() { return _found_sets; }

      private final Set<DataSet> _found_sets = new HashSet<DataSet>();
   }


   // ========================================================================
   // member data
   // ========================================================================

   private final Collection<DataSet> _datasets;
   private final DatasetUsageProcessor _processor;
   private final boolean _find_once;
}
