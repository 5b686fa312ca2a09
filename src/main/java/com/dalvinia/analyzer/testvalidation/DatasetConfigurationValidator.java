package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Determines whether all {@link DatasetParameterSource dataset parameters}
 * reference existing datasets and fields, and whether datasets used by
 * response actors were previously used by a request within their lifespan.
 */
public class DatasetConfigurationValidator extends LoadProfileEnumerationAdapter {
    /**
     * Problems are reported to listener. With the default ReplayInvalidationListener, the first
     * report throws and ends validation.
     */
    public DatasetConfigurationValidator(Repository repo,
                                         ReplayInvalidationListener listener) {
        _repo = repo;
        _listener = listener;
    }
    @Override
    public void testCaseCompleted(HTTPTestCase testcase) {
        // A threshold of 0 drops every recorded dataset with a lifespan of 0 or more, so usage
        // never carries over from one testcase to the next.
        clearDatasetUsage(0);
        super.testCaseCompleted(testcase);
    }
    @Override
    public void webPageCompleted(WebPage page) {
        // At the end of a page, datasets with lifespan 1 or more are forgotten. Lifespan 0 usage
        // stays recorded until the testcase ends.
        clearDatasetUsage(1);
        super.webPageCompleted(page);
    }
    @Override
    public void transaction(HttpTransaction txn, int number) {
        // Usage with lifespan 2 or more is forgotten before each transaction. The request is
        // examined before the response, so a dataset the request uses counts as prior usage for
        // this transaction's validators, extractors and post-processors.
        clearDatasetUsage(2);
        // validate request
        if (SystemProperties.getInstance().
                getVirtualUserRunWithDatasources()) {
            // validate filters
            examineDatasetUsagesInRequest(txn.getRequestDataSource());
        } else {
            // validate filters
            examineDatasetUsagesInRequest(txn.getFilters());
        }
        // validate response
        examineDatasetUsagesInResponse(txn.getValidators());
        // The lists are checked one after another, and usage is recorded as it goes. A dataset
        // first reported for a validator is therefore not reported again for an extractor.
        examineDatasetUsagesInResponse(txn.getExtractors());
        examineDatasetUsagesInResponse(txn.getPostProcessors());
    }
    
    @SuppressWarnings("deprecation")
    private DataSet verifyParam(ParamID param) {
        String dsname = param.getDataset();
        DataSet ds = _repo.getDataset(dsname);
        // The default listener throws here. If an overriding listener returns instead, null comes
        // back and callers skip the usage checks.
        if (ds == null) {
            _listener.replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.no_dataset", new Object[] {_current_testcase.getName(), dsname})); 
        } else if (ds.getFieldIndex(param.getField()) < 0) {
            _listener.replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.no_field", new Object[] {_current_testcase.getName(), dsname, param.getField()}));
        }
        // A dataset is returned even when its field is missing, so its usage is still recorded.
        return ds;
    }
    
    @SuppressWarnings("deprecation")
    private void examineDatasetUsagesInRequest(HttpFilterList filters) {
        // Null filters and filters without dependencies are skipped.
        for (int idx = filters.size()-1; idx >= 0; idx--) {
            HttpFilter flt = filters.getFilter(idx);
            if (flt == null) {
                continue;
            }
            // make sure each source pulls from a defined dataset and field
            Set<DataSource<Http>> dependencies = flt.getDependencies();
            if (dependencies == null) {
                continue;
            }
            for (DataSource<Http> ds : dependencies) {
                // all the parameter sources
                examineDatasetUsagesInRequest(ds);
            }
        }
    }

    /**
     * Every DatasetParameterSource reachable from source is checked, and each dataset that exists
     * is recorded as used.
     */
    private void examineDatasetUsagesInRequest(DataSource source) {
        // all the parameter sources
        for (DatasetParameterSource dps :
                DataSourceAnalyzer.
                    findReferencedDataSourcesOfType(source,
                                                    DatasetParameterSource.class)) {
            // make sure it's a valid reference
            DataSet ds = verifyParam(dps.getParamID());
            if (ds != null) {
                referenceDataset(ds);
            }
        }
    }
    /**
     * <p>Records {@code ds} in the set of datasets used so far.</p>
     * @param ds must not be {@code null}
     * @return {@code true} if {@code ds} had no prior usage, or if its
     * lifespan is 3 (such datasets are never recorded)
     * @throws NullPointerException if {@code ds} is {@code null}
     */
    private boolean referenceDataset(DataSet ds) {
        /*
         * Datasets with lifespan 3 are not tracked.
         */
        if (ds.getLifespan() == 3) {
            // Lifespan 3 datasets are never recorded, so any response reference to one is always
            // reported as having no prior usage.
            return true;
        }
        /*
         * Returns false if the dataset was already used.
         */
        return _used_datasets.add(ds);
    }
    /**
     * {@linkplain #referenceDataset(DataSet) Registers} each dataset reference
     * of the given actors and reports a failure for each dataset that was not
     * used before.
     * @param actors
     */
    @SuppressWarnings("unchecked")
    private void examineDatasetUsagesInResponse(ActorList<?> actors) {
        int idx = actors.size();
        if (idx == 0) {
            // Nothing to do
            return;
        }
        // Sources from all actors are gathered into one set first. A source shared by several
        // actors is therefore verified and reported only once.
        Set<DatasetParameterSource> found =
                new HashSet<DatasetParameterSource>();
        // Walks the actors from last to first. The empty case returned above, so idx starts at 1
        // or more.
        do {
            idx -= 1;
            Actor actor = (Actor)actors.get(idx);
            if (actor == null) {
                continue;
            }
            // collect the dataset sources referenced by the actor's dependencies
            Set<DataSource<Http>> dependencies = actor.getDependencies();
            if (dependencies == null) {
                continue;
            }
            for (DataSource<Http> ds : dependencies) {
                DataSourceAnalyzer.
                    findReferencedDataSourcesOfType(ds,
                                                    DatasetParameterSource.class,
                                                    found);
            }
        } while (idx > 0);
        // verify each dataset found
        for (DatasetParameterSource dps : found) {
            DataSet ds = verifyParam(dps.getParamID());
            if (ds == null) {
                // already complained about it
                continue;
            }
            // Recording and checking happen in one call. A true result means the dataset was not
            // yet in use, and it is now recorded for later checks.
            if (referenceDataset(ds)) {
                // Invalidate testcase replay; dataset has no prior usage
                _listener.
                        replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.no_prior_usage", new Object[] {ds.getName()})); 
            }
        }
    }
    /**
     * <p>Discards all recorded datasets whose lifespan is greater than or
     * equal to {@code lifespan}.</p>
     * @param lifespan the lifespan threshold
     */
    private void clearDatasetUsage(int lifespan) {
        // Removing through the iterator lets the set be pruned while iterating without a
        // ConcurrentModificationException.
        for (Iterator<DataSet> it = _used_datasets.iterator();
                it.hasNext(); ) {
            DataSet ds = it.next();
            if (ds.getLifespan() >= lifespan) {
                it.remove();
            }
        }
    }
    private final Set<DataSet> _used_datasets =
            new HashSet<DataSet>();
    private final ReplayInvalidationListener _listener;
    private final Repository _repo;
}
