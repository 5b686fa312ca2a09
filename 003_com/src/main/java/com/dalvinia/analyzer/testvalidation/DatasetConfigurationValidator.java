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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Validates the dataset references of a testcase: each referenced dataset must
 * exist in the repository and contain the referenced field, and datasets that
 * responses depend on must already have been used by a request within their
 * lifespan (testcase, page or transaction).  Problems are reported to the
 * {@link ReplayInvalidationListener}.
 */
public class DatasetConfigurationValidator extends LoadProfileEnumerationAdapter {
    public DatasetConfigurationValidator(Repository repo, ReplayInvalidationListener listener) {
        _repo = repo;
        _listener = listener;
    }
    
    @Override
    public void testCaseCompleted(HTTPTestCase testcase) {
        // Lifespan levels are 0 for testcase, 1 for page and 2 for transaction. Ending the
        // testcase drops every tracked dataset, since every tracked lifespan is at least 0.
        clearDatasetUsage(0);
        super.testCaseCompleted(testcase);
    }
    
    @Override
    public void webPageCompleted(WebPage page) {
        // Ending a page drops page- and transaction-scoped datasets and keeps testcase-scoped
        // ones.
        clearDatasetUsage(1);
        super.webPageCompleted(page);
    }

    @Override
    public void transaction(HttpTransaction txn, int webpageTransactionIndex) {
        // Transaction-scoped usage from the previous transaction does not count for this one.
        clearDatasetUsage(2);
        
        // The request is examined before the responses. A dataset used by this transaction's own
        // request therefore counts as prior usage for its validators, extractors and
        // post-processors.
        if ( SystemProperties.getInstance().getVirtualUserRunWithDatasources() ) {
            DataSource src = txn.getRequestDataSource();
            examineDatasetUsagesInRequest(src);
        } else {
            HttpFilterList filters = txn.getFilters();
            examineDatasetUsagesInRequest(filters);
        }
        ActorList vals = txn.getValidators();
        examineDatasetUsagesInResponse(vals);
        vals = txn.getExtractors();
        examineDatasetUsagesInResponse(vals);
        vals = txn.getPostProcessors();
        examineDatasetUsagesInResponse(vals);
    }
    
    /**
     * Reports a missing dataset or a missing field. The dataset is returned even when only the
     * field is missing; null means the dataset itself is absent.
     */
    private DataSet verifyParam(ParamID id) {
        String dsname = id.getDataset();
        DataSet ds = _repo.getDataset( dsname );
        if ( ds == null ) {
            String str = TextFactory.getText("DatasetConfigurationValidator.no_dataset", _current_testcase.getName(), dsname);
            _listener.replayConditionFailed(str);
        } else {
            String field_name = id.getField();
            int idx = ds.getFieldIndex(field_name);
            if ( idx < 0 ) {
                String str = TextFactory.getText("DatasetConfigurationValidator.no_field", _current_testcase.getName(), dsname, field_name);
                _listener.replayConditionFailed(str);
            }
        }
        // Null is OK because this invalid dataset condition is messaged.
        return ds;
    }

    private void examineDatasetUsagesInRequest(HttpFilterList filters) {
        for(int i=filters.size()-1; i>=0; --i) {
            HttpFilter filter = filters.getFilter(i);
            if ( filter == null ) {
                continue;
            }
            
            Set<DataSource> deps = filter.getDependencies();
            if ( deps != null ) {
                for (DataSource src : deps) {
                    examineDatasetUsagesInRequest(src);
                }
            }
        }
    }
    
    private void examineDatasetUsagesInRequest(DataSource src) {
        for (Iterator<?> itr = DataSourceAnalyzer.findReferencedDataSourcesOfType(src, DatasetParameterSource.class).iterator(); itr.hasNext();) {
            DatasetParameterSource ds_var = (DatasetParameterSource) itr.next();
            DataSet ds = verifyParam(ds_var.getParamID());
            if ( ds != null ) {
                referenceDataset(ds);
            }
        }
    }

    
    /**
     * 
     * @param ds
     * @return <code>true</code> if the dataset is constant or was not yet tracked as used.
     */
    private boolean referenceDataset(DataSet ds) {
        if ( ds.getLifespan() == 3 ) {
            // hits constant data values all the time, so it doesn't
            // go onto the dataset tracking list.
            return true;
        }

        // Set.add returns false for a dataset already used within its lifespan.
        return _used_datasets.add(ds);
    }
    
    // TODO: This lifecycle handling could be cleaner by checking the dataset's
    // lifespan and attaching it either to the dataset or a global keeper, in 
    // case there's a circular dependency that should notify the user of a lifespan issue
    // in their script.
    private void examineDatasetUsagesInResponse(ActorList<?> actors) {
        int num = actors.size();
        if ( num == 0 ) {
            return;
        }
        
        // References are collected into a set first, so a dataset variable referenced by several
        // actors is verified and reported once.
        Set<DatasetParameterSource> ds_vars = new HashSet<DatasetParameterSource>();
        for (int i=num-1; i>=0; --i) {
            Actor actor = actors.get(i);
            if ( actor == null ) {
                continue;
            }
            
            Set<DataSource> deps = actor.getDependencies();
            if ( deps != null ) {
                for (DataSource src : deps) {
                    // This pulls out all datasets that could be referenced later on and then
                    // determines of it has been used yet at this point in the lifecycle.
                    DataSourceAnalyzer.findReferencedDataSourcesOfType(src, DatasetParameterSource.class, ds_vars);
                }
            }
        }

        for (DatasetParameterSource ds_var : ds_vars) {
            DataSet ds = verifyParam(ds_var.getParamID());
            // A true result means no request had used the dataset in its current lifespan. Since
            // it is tracked from here, later references in the same scope are not reported again.
            if ( ds != null && referenceDataset(ds) ) {
                String str = TextFactory.getText("DatasetConfigurationValidator.no_prior_usage", ds.getName());
                _listener.replayConditionFailed(str);
            }
        }
    }
    
    private void clearDatasetUsage(int lifespan) {
        Iterator<DataSet> itr = _used_datasets.iterator();
        while( itr.hasNext() ) {
            DataSet ds = itr.next();
            int ds_lifespan = ds.getLifespan();
            if ( ds_lifespan >= lifespan ) {  // datasets scoped at this level or narrower go out of scope
                itr.remove();
            }
        }
    }

    
    private final ReplayInvalidationListener    _listener;
    private final Repository                    _repo;
    private final Set<DataSet>                   _used_datasets = new HashSet<DataSet>();

}
