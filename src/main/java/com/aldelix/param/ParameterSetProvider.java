/*
 * Turns a collection of data sets into the row machinery that ParameterProvider draws values from.
 * Each data set gets a coordinator and a row provider over its slice of rows. Data sets with
 * lifespan 3 become single-use rows shared by every ParameterProvider, and the others become
 * factories grouped by lifespan so that each ParameterProvider creates its own reusable rows
 * through createRowAccess. createProviders splits non-reusable or non-sharable data sets among
 * several instances, and createIndependantCopy clones the coordinators while keeping the row
 * providers.
 */
package com.aldelix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterSetProvider implements Serializable {

	public ParameterSetProvider(DataSet... datasets) {
		this(Arrays.asList(datasets), false);
	}
	
	/**
	 * @param keep_reusable_transform_cache Use a caching row provider for reusable data sets,
	 * 		so the transform is kept between users.
	 */
	public ParameterSetProvider(Collection<DataSet> datasets, boolean keep_reusable_transform_cache) {
		this(datasets, 0, 1, keep_reusable_transform_cache);
	}

	@SuppressWarnings("unchecked")
	private ParameterSetProvider(Collection<DataSet> datasets, int providerindex, int providers, 
			boolean keep_reusable_transform_cache) {
		// one slot per lifespan -1..2; lifespan 3 is kept as single use
		List<ParamRowFactory>[] lifespanfactories = new List[4];
		Map<String, ParameterRow> singleuse = null;
		for(DataSet ds : datasets) {
			int from = 0;
			int rows = ds.getNumberRows();
			// Reusable, sharable sets go whole to every instance, starting at row 0 with all rows,
			// while any other set is divided among the instances.
			if(!ds.isReusable() || !ds.isSharable()) { //then need to assign space to this provider
				//First providers always have more
				int odds = rows % providers;
				rows = rows/providers;
				if(providerindex < odds) {
					rows++; //first elements of array have extra (ie. first provider always assigned more data, second < first, etc...)				
				}
				// For example, 10 rows over 3 providers gives odds 1 and a base of 3, so index 0
				// gets 4 rows from 0, index 1 gets 3 from 4, and index 2 gets 3 from 7.
				from = providerindex * rows;
				if(providerindex >= odds) {
					from += odds;
				}				
			}
			DatasetRowCoordinater coordinater = DatasetRowCoordinater.createProvider(ds, 0, rows);
			DatasetRowProvider rowprovider;
			// The caching row provider is used only when the flag is set and the set is reusable.
			if(keep_reusable_transform_cache && ds.isReusable()) {
				rowprovider = new CachingDatasetRowProvider(ds, from, rows);	
			} else {
				rowprovider = new DatasetRowProvider(ds, from, rows);
			}
			if(ds.getLifespan() == 3) { //1 use assigned here so shared
				if(singleuse == null) singleuse = new HashMap<String,ParameterRow>(datasets.size());
				singleuse.put(ds.getName(), new ParameterRow(coordinater, rowprovider));
			} else {
				// Lifespans -1 to 2 land in slots 0 to 3, and a lifespan outside -1 to 3 indexes
				// outside the array and throws.
				List<ParamRowFactory> rowfactories = lifespanfactories[ds.getLifespan()+1];
				if(rowfactories == null) {
					rowfactories = new ArrayList<ParamRowFactory>();
					lifespanfactories[ds.getLifespan()+1] = rowfactories;
				}
				rowfactories.add(new ParamRowFactory(coordinater, rowprovider));
			}
		} //end for all datasets
		if(singleuse == null) {
			singleuse = Collections.emptyMap();
		} else {
			// Wrapped as unmodifiable because every ParameterProvider made from this instance
			// shares this map.
			singleuse = Collections.unmodifiableMap(singleuse);
		}
		_single_use_parameters = singleuse;

		_rowfactories = new ParamRowFactory[lifespanfactories.length][];
		// Empty lifespans get the shared empty array, so createRowAccess can test the length
		// instead of checking for null.
		for(int f=lifespanfactories.length-1 ; f >= 0; --f) {
			ParamRowFactory[] factories = NO_FACTORIES;
			List<ParamRowFactory> rowfactories = lifespanfactories[f];
			if(rowfactories != null) factories = rowfactories.toArray(factories);
			_rowfactories[f] = factories;
		}
	}
	
	private ParameterSetProvider(Map<String, ParameterRow> singleuse, ParamRowFactory[][] rowfactories) {
		if(singleuse == null) throw new NullPointerException("singleuse");
		_single_use_parameters = singleuse;
		// Exactly four slots are required because ParameterProvider indexes them by lifespan plus
		// one, from -1 to 2.
		if(rowfactories.length != 4) {
			throw new IllegalArgumentException("Invalid lifespan specification " + rowfactories.length);
		}
		_rowfactories = rowfactories;
	}
	
	ReusableParameterRow[][] createRowAccess() {
		ReusableParameterRow[][] access = new ReusableParameterRow[_rowfactories.length][];
		for(int lifespan=access.length-1; lifespan >= 0; --lifespan) {
			ParamRowFactory[] factories = _rowfactories[lifespan];
			if(factories.length != 0) {
				access[lifespan] = new ReusableParameterRow[factories.length];
				for(int row=factories.length-1; row >= 0; --row) {
					access[lifespan][row] = factories[row].createRow();
				}				
			} else {
				access[lifespan] = NO_PARAMETERS;
			}
		}
		return access;
	}
	
	public ParameterSetProvider createIndependantCopy() {
		Map<String, ParameterRow> singleuse;
		// The copy gets its own cloned coordinators for both single-use and reusable sets but
		// shares the row providers with this instance.
		if(!_single_use_parameters.isEmpty()) {
			singleuse = new HashMap<String, ParameterRow>(_single_use_parameters);
			for(Map.Entry<String, ParameterRow> me : singleuse.entrySet()) {
				ParameterRow mine = me.getValue();
				me.setValue(new ParameterRow((DatasetRowCoordinater)mine._coordinater.clone(), mine._provider));
			}
			singleuse = Collections.unmodifiableMap(singleuse);
		} else {
			singleuse = _single_use_parameters;
		}
		ParamRowFactory[][] lifefactories = new ParamRowFactory[_rowfactories.length][];
		for(int lifespan=lifefactories.length-1; lifespan >= 0; --lifespan) {
			ParamRowFactory[] factories = new ParamRowFactory[_rowfactories[lifespan].length];
			for(int factory=factories.length-1; factory >= 0; --factory) {
				ParamRowFactory mine = _rowfactories[lifespan][factory];
				factories[factory] = new ParamRowFactory((DatasetRowCoordinater)mine._coordinater.clone(), mine._provider);
			}
			lifefactories[lifespan] = factories;
		}
		return new ParameterSetProvider(singleuse, lifefactories);
	}

	public static ParameterSetProvider[] createProviders(Collection<DataSet> sets, int number) {
		ParameterSetProvider[] providers = new ParameterSetProvider[number];
		for(int psp=0; psp < providers.length; ++psp) {
			// Every instance made here uses the caching row provider for reusable sets.
			providers[psp] = new ParameterSetProvider(sets, psp, number, true);
		}
		return providers;
	}
	
	private static class ParamRowFactory implements Serializable {

		ParamRowFactory(DatasetRowCoordinater coordinater, DatasetRowProvider provider) {
			_coordinater = coordinater;
			_provider = provider;
		}
		
		ReusableParameterRow createRow() {
			// The row type is set by which row provider the constructor chose: a
			// CachingDatasetRowProvider gets a plain ReusableParameterRow, and any other provider
			// gets a CachingParameterRow.
			if(_provider instanceof CachingDatasetRowProvider) {
				return new ReusableParameterRow(_coordinater, _provider);
			} else {
				return new CachingParameterRow(_coordinater, _provider);				
			}
		}

		final DatasetRowCoordinater _coordinater;
		final DatasetRowProvider _provider;
		
		private static final long serialVersionUID = -6208385843313864659L;
	}	
	
	private static final ParamRowFactory[] NO_FACTORIES = new ParamRowFactory[0];
	private static final ReusableParameterRow[] NO_PARAMETERS = new ReusableParameterRow[0];
	
	final Map<String,ParameterRow> _single_use_parameters;
	private final ParamRowFactory[][] _rowfactories;

	private static final long serialVersionUID = 8937425642740500804L;

}
