package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.dalvinia.net.http.UserState;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enumerates candidate values of a data source by walking every row combination of the datasets it
 * references.
 */
public class DataSourceValueEstimator {
	public static interface ValueEnumerationListener {
		public void tryValue(DataSourceAssembler assembler,DataSource source) throws OutOfDataError;
	}
	
	private final Repository _repo;
	
	public DataSourceValueEstimator(Repository repo) { 
		if(repo == null) {
			throw new NullPointerException("repo");
		}
		_repo = repo; 
	}
	
	/**
	 * Creates a new dataset which contains identical data to the one provided. This new
	 * dataset is both "shared" and "reusable". A shared dataset can be retrieved from the 
	 * repository as if it were the true dataset (in other words, the contents aren't copied across
	 * user state boundaries- it is exactly the same as the original).
	 * 
	 * The state of the dataset is not copied, so the target will not reflect the current row
	 * of the provided dataset.
	 * 
	 * A reusable dataset can be accessed with a cursor that isn't in phase with the 
	 * name/row specified in the parameters.
	 */
	private static DataSet replicateAsPermutable(DataSet ds) {
		DataSet copy = new DataSet(ds.getName(),ds.getFieldNames(),ds.peekValues());
		copy.setReusable(true);
		copy.setSharable(true);
		return copy;
	}
	
	private Collection<DataSet> getDataSets(Collection<DatasetParameterSource> sources) {
		// stop duplications
		Map<String,DataSet> sets = new HashMap<String, DataSet>();
		for(DatasetParameterSource source : sources) {
			String dsname = source.getParamID().getDataset();
			if(sets.containsKey(dsname)) {
				continue;
			}
			DataSet set = _repo.getDataset(dsname);
			if(set == null) {
				continue;
			}
			else {
				sets.put(dsname,set);
			}
		}
		return sets.values();
	}
	
	public void estimateValues(DataSource source,ValueEnumerationListener listener) throws OutOfDataError {
		Collection<DataSet> datasets = getDataSets(DataSourceAnalyzer.findReferencedDataSourcesOfType(source,DatasetParameterSource.class));
		List<DataSet> iterablesets = new ArrayList<DataSet>(datasets.size());
		for(DataSet ds : datasets) {
			// Empty datasets are left out of iteration. A zero-row set would make its loop run
			// zero times, so the listener would never be called at all.
			if(ds.getNumberRows() > 0) {
				iterablesets.add(replicateAsPermutable(ds));
			}
		}
		UserState state = UserState.createUnextractableState();  // only support datasets
		// The provider is built from the reusable shared copies, which also supply the names and
		// row counts that drive the loops.
		state.setParameterProvider(new ParameterProvider(new ParameterSetProvider(iterablesets,false)));
		DataSourceAssembler assembler = new DataSourceAssembler(state);
		estimate(assembler,source,iterablesets,listener);	
	}
	
	/**
	 * Recursion over the sets gives the product of their row counts. Sets of 3 and 2 rows mean 6
	 * listener calls. Each level recurses, resets the assembler, then advances its own dataset by
	 * name.
	 */
	private void estimate(DataSourceAssembler assembler,DataSource source,List<DataSet> sets,ValueEnumerationListener listener) throws OutOfDataError {
		if(sets.isEmpty()) {
			// base case
			// enumerate all rows in combinatorial fashion
			listener.tryValue(assembler,source);
			return;
		}
		DataSet set = sets.get(0);
		List<DataSet> subsets = sets.subList(1,sets.size());
		for(int i = set.getNumberRows();i > 0;i--) {
			estimate(assembler,source,subsets,listener);
			assembler.reset();
			boolean advanced = assembler.getContextualUserState().dubiousGetBackingUserState().getParameterProvider().advance(set.getName());
			// Iteration stops early if the provider cannot advance.
			if(!advanced) {
				// end of the collection (this would only ever be invoked if the 'shared'ness option for the DataSet doesn't work)
				break;
			}
		}
	}
}
