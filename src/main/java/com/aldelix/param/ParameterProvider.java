/*
 * Gives one consumer access to data set values. The constructor takes a fresh set of reusable
 * rows, grouped by lifespan, from a ParameterSetProvider and merges them with that provider's
 * single-use rows into one map keyed by data set name. Value lookups resolve a ParamID's data set
 * through this map and ask the row for the value, optionally through a transformation cached on
 * the ParamID, passing along the current listeners. Each finish method releases all reusable rows
 * of one lifespan and tells the listeners about each row that was released.
 */
package com.aldelix.param;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ParameterProvider {

	public static ParameterProvider newEmptyParameterProvider() {
		return new ParameterProvider(new ParameterSetProvider());
	}
	
	public ParameterProvider(ParameterSetProvider provider) {
		_provider = provider;
		// createRowAccess builds new rows on every call, so these reusable rows belong to this
		// instance alone, while the single-use rows in the set provider's map are the same objects
		// in every provider made from it.
		_rows_by_lifespan = provider.createRowAccess();
		int datasets = 0;
		for(ParameterRow[] lifespan : _rows_by_lifespan) {
			datasets += lifespan.length;
		}
		if(datasets != 0) {
			// The capacity covers every reusable row plus the single-use entries, and a reusable
			// row put afterwards replaces any single-use entry with the same data set name.
			_parameter_rows = new HashMap<String,ParameterRow>(datasets+provider._single_use_parameters.size());
			_parameter_rows.putAll(provider._single_use_parameters);
			for(ReusableParameterRow[] lifespan : _rows_by_lifespan) {
				for(ParameterRow row : lifespan) {
					_parameter_rows.put(row._provider._name, row);
				}
			}
		} else {
			// With no reusable rows, the set provider's single-use map is used directly rather
			// than copied.
			_parameter_rows = provider._single_use_parameters;
		}
	}

	public String getValue(ParamID param_id) throws DatasetExhaustedError {
		// Decodes the bytes with the platform default charset.
		return new String(getByteValue(param_id));
	}

	public byte[] getByteValue(ParamID param_id) throws DatasetExhaustedError {
		return getRow(param_id).getValue(param_id, _listeners);
	}

	public byte[] getEncodedValue(ParamID param_id, URLEncoder encoder) throws DatasetExhaustedError {
		return getRow(param_id).getValue(param_id, param_id.getUrlEncodedTransformation(encoder), _listeners);
	}
	
	/**
	 * @deprecated Always uses the form URL encoder; pass the encoder explicitly instead.
	 */
	@Deprecated
	public byte[] getEncodedValue(ParamID param_id) throws DatasetExhaustedError {
		return getEncodedValue(param_id, URLEncoder.FORM_URL_ENCODER);
	}

	@Deprecated
	public byte[] getAuthorizationValue(ParamID param_id) throws DatasetExhaustedError {
		return getRow(param_id).getValue(param_id, param_id.getAuthorizationTransformer(), _listeners);
	}

	private ParameterRow getRow(ParamID param_id) throws MissingParameterException {
		ParameterRow row = _parameter_rows.get(param_id.getDataset());
		if(row == null) {
			throw new MissingParameterException(param_id);
		}
		return row;
	}
	
	public int countAvailableRows(String dataset_name) throws MissingParameterException {
		ParameterRow row = _parameter_rows.get(dataset_name);
		if(row == null) {
			// The exception takes a ParamID, so one is built with an empty field name.
			throw new MissingParameterException(new ParamID(dataset_name, ""));
		} else {
			return row._coordinater.countRemainingRows();
		}
	}
	
	/**
	 * Skips a row in the given data set. Returns whether a reusable row was released.
	 */
	public boolean advance(String dataset_name) {
		ParameterRow row = _parameter_rows.get(dataset_name); 
		if(row == null) throw new IllegalArgumentException(dataset_name);
		// Only reusable rows can be released, so for a single-use row this returns false and does
		// nothing else.
		if(row instanceof ReusableParameterRow && advance((ReusableParameterRow)row)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean advance(ReusableParameterRow row) {
		// Listeners run only when release reports success, and a listener that throws a runtime
		// exception is logged so that the remaining listeners still run.
		boolean result = row.release();
		if(result) {
			for(ParameterProviderListener ppl : _listeners) {
				try {
					ppl.rowReleased(row._provider._name);
				} catch(RuntimeException re) {
					Debug.log.out("ParameterProvider.advance - error dispatching listener ", re);
				}
			}
		}
		return result;
	}
	
	private void removeParameters(int lifespan) {
		// lifespans start at -1, so shift by one to index the array
		for(ReusableParameterRow row : _rows_by_lifespan[lifespan + 1]) {
			advance(row);
		}
	}
	
	public void finishURL() {
		removeParameters(2);
	}
	
	public void finishWebPage() {
		removeParameters(1);
	}
	
	public void finishTestCase() {
		removeParameters(0);
	}
	
	public void finishUser() {
		removeParameters(-1);
	}
	
	/**
	 * Get set of DataSet names
	 */
	public Set<String> getDatasetNames() {
		return Collections.unmodifiableSet(_parameter_rows.keySet());
	}

	/**
	 * Get set of parameter names of the given data set, or null if it is unknown
	 */
	public Set<String> getDatasetFieldNames(String dataset_name) {
		Set<String> names = null;
		ParameterRow row = _parameter_rows.get(dataset_name);
		if(row != null) {
			names = row._provider.getDatasetFields();
		}
		return names;
	}
	
	/**
	 * Peeks at the next row without changing the parameter provider pointer.
	 */
	public byte[] peekValue(ParamID id) throws MissingParameterException {
		return getRow(id).peekValue(id);
	}
	
	public ParameterSetProvider getParameterSetProvider() {
		return _provider; 
	}
	
	public void addListener(ParameterProviderListener listener) {
		// Rejecting null here matters because advance calls each listener without checking for
		// null.
		if(listener == null) throw new NullPointerException("listener");
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	
	public void removeListener(ParameterProviderListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	/**
	 * Starts as the shared empty array so the dispatch loop in advance needs no null check.
	 */
	private ParameterProviderListener[] _listeners = NO_LISTENERS;
	
	final static ParameterProviderListener[] NO_LISTENERS = new ParameterProviderListener[0];

	private final Map<String,ParameterRow> _parameter_rows;
	/**
	 * The outer index is lifespan plus one, so lifespans -1 to 2 map to slots 0 to 3, and each
	 * inner array holds this instance's own reusable rows.
	 */
	private final ReusableParameterRow[][] _rows_by_lifespan;

	private final ParameterSetProvider _provider;

}
