package com.aldelix.param;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  Parameter Provider
 *  Provides access to Parameter Sets by Id.
 */
public class ParameterProvider
{
	/**
	 * @return
	 * Parameter Provider backed by a new, empty {@link ParameterSetProvider}
	 */
	public static ParameterProvider newEmptyParameterProvider()
	{
		return new ParameterProvider(new ParameterSetProvider());
	}

	public ParameterProvider(ParameterSetProvider provider)
	{
		_provider = provider;

		// Rows are grouped by lifespan at index lifespan + 1, so lifespan -1 is index 0.
		_rows_by_lifespan = provider.createRowAccess();
		int row_count = 0;
		for (ReusableParameterRow[] group : _rows_by_lifespan)
			row_count += group.length;

		// Without reusable rows, the provider's own map is used directly instead of a merged copy.
		if (row_count == 0)
			_parameter_rows = provider._single_use_parameters;
		else
		{
			_parameter_rows = new HashMap<String, ParameterRow> (row_count + provider._single_use_parameters.size());
			_parameter_rows.putAll(provider._single_use_parameters);

			// These are added after the single-use entries, so a reusable row replaces a
			// single-use one with the same name.
			for (ReusableParameterRow[] group : _rows_by_lifespan)
				for (ReusableParameterRow row : group)
					_parameter_rows.put(row._provider._name, row);

		}
	}

	public String getValue(ParamID id)
	throws DatasetExhaustedError
	{
		// new String without a charset decodes with the platform default charset.
		return new String(getByteValue(id));
	}

	public byte[] getByteValue(ParamID id)
	throws DatasetExhaustedError
	{
		return getRow(id).getValue(id, _listeners);
	}

	public byte[] getEncodedValue(ParamID id, URLEncoder encoder)
	throws DatasetExhaustedError
	{
		return getRow(id).getValue(id, id.getUrlEncodedTransformation(encoder), _listeners);
	}

	/**
	 * @deprecated Superseded by
	 * {@link #getEncodedValue(ParamID, URLEncoder)}
	 */
	@Deprecated
	public byte[] getEncodedValue(ParamID id)
	throws DatasetExhaustedError
	{
		return getEncodedValue(id, URLEncoder.FORM_URL_ENCODER);
	}

	public byte[] getAuthorizationValue(ParamID id)
	throws DatasetExhaustedError
	{
		return getRow(id).getValue(id, id.getAuthorizationTransformer(), _listeners);
	}

	private ParameterRow getRow(ParamID id)
	throws MissingParameterException
	{
		// The lookup uses the Dataset name only. The row resolves the field.
		ParameterRow row = _parameter_rows.get(id._dataset);
		if (row == null)
			throw new MissingParameterException(id);

		return row;
	}

	/**
	 * Advance given Parameter Set
	 *
	 * @param name
	 * Name of the Parameter Set
	 *
	 * @return
	 * false if the Dataset/Cookie/User Variable is not reusable or the row
	 * was not released
	 *
	 * @throws IllegalArgumentException
	 * Unknown Parameter Set given
	 */
	public boolean advance(String name)
	{
		ParameterRow row = _parameter_rows.get(name);
		if (row == null)
			throw new IllegalArgumentException(name);

		// Non-reusable rows return false without any release.
		return (row instanceof ReusableParameterRow) && advance((ReusableParameterRow) row);
	}

	/**
	 * Release given {@link ReusableParameterRow} and notify the listeners
	 *
	 * @return
	 * whether the row was released
	 */
	private boolean advance(ReusableParameterRow row)
	{
		// Listeners are told only about a successful release. A failing listener is logged and
		// does not stop the rest.
		boolean advanced = row.release();

		if (advanced)
		{
			for (ParameterProviderListener listener : _listeners)
			{
				try
				{
					listener.rowReleased(row._provider._name);
				}
				catch (RuntimeException e)
				{
					Debug.log.out("ParameterProvider.advance - error dispatching listener ", e);
				}
			}
		}

		return advanced;
	}

	/**
	 * Remove/Advance all Dataset Parameters with given Lifespan
	 *
	 * @param lifespan
	 */
	private void removeParameters(int lifespan)
	{
		// lifespans start at -1
		for (ReusableParameterRow row : _rows_by_lifespan[lifespan - -1])
			advance(row);
	}

	public void finishURL()
	{
		// Lifespan 2 is URL, 1 is web page, 0 is test case and -1 is user. For example, 2 selects
		// group 3.
		removeParameters(2);
	}

	public void finishWebPage()
	{
		removeParameters(1);
	}

	public void finishTestCase()
	{
		removeParameters(0);
	}

	public void finishUser()
	{
		removeParameters(-1);
	}

	/**
	 * @return all valid Parameter Set Ids
	 */
	public Set<String> getDatasetNames()
	{
		// This is a read-only view of the map's keys.
		return Collections.unmodifiableSet(_parameter_rows.keySet());
	}

	/**
	 * @param dataset
	 * @return Set of Field Names for the given Dataset
	 */
	public Set<String> getDatasetFieldNames(String dataset)
	{
		// An unknown Dataset gives null here, while advance throws for an unknown name.
		Set<String> result = null;
		ParameterRow row = _parameter_rows.get(dataset);
		if (row != null)
			result = row._provider.getDatasetFields();

		return result;
	}

	/**
	 * Simulate a call to {@link #getValue(ParamID)} without updating state or
	 * exhausting the current row.
	 */
	public byte[] peekValue(ParamID id)
	throws MissingParameterException
	{
		return getRow(id).peekValue(id);
	}


	public ParameterSetProvider getParameterSetProvider()
	{
		return _provider;
	}

	/**
	 * @param listener must not be @code null
	 */
	public void addListener(ParameterProviderListener listener)
	{
		// Listeners are called in advance with no null check.
		if (listener == null)
			throw new NullPointerException("listener");

		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeListener(ParameterProviderListener listener)
	{
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}


	/**
	 * The empty array lets advance loop without a null check.
	 */
	private ParameterProviderListener[] _listeners = NO_LISTENERS;
	static final ParameterProviderListener[] NO_LISTENERS = new ParameterProviderListener[0];

	// Parameter Set name => row
	private final Map<String, ParameterRow> _parameter_rows;
	private final ReusableParameterRow[][] _rows_by_lifespan;

	private final ParameterSetProvider _provider;
}
