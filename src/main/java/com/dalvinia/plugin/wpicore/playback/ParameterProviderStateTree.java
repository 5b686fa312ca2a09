package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.param.MissingParameterException;
import com.aldelix.param.ParamID;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterProviderListener;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Serves as a view onto the state of a ParameterProvider. It registers as a
 * ParameterProviderListener and maintains a mapping of datasets to fields to
 * their current values.
 */
public class ParameterProviderStateTree implements ParameterProviderListener,
		Runnable {
	/** Creates the read-only text control that shows the provider state. */
	public ParameterProviderStateTree(Composite parent) {
		_text = new Text(parent, 
				SWT.MULTI | SWT.BORDER);
		_text.setEditable(false);
	}

	public synchronized void clear() {
		AsyncUpdater.getInstance().updateText(_text,
				TextFactory.getText("ParameterProvider.empty.message"));
		_datasets.clear();
		_released.clear();
	}

	/** Sets the provider and shows the values it currently holds. */
	public synchronized void setProvider(ParameterProvider pp) {
		// Returning early keeps the listener from being registered twice and keeps the cached
		// values.
		if (_provider == pp)
			return;
		// Detach from the old provider first so its later events no longer change this view.
		if (_provider != null)
			_provider.removeListener(this);
		_provider = pp;
		_datasets.clear();
		_released.clear();
		requestUpdate();
		if (_provider != null) {
			_provider.addListener(this);
			// The provider returns untyped sets, so they are cast to String sets.
			for (String dn : (Set<String>) (Set) _provider.getDatasetNames()) {
				for (String fn : (Set<String>) (Set) _provider.getDatasetFieldNames(dn)) {
					ParamID paramId = new ParamID(dn, fn);
					try {
						// Existing values are routed through valueRetrieved, so loading a provider
						// schedules at most one redraw.
						byte[] value = _provider.peekValue(new ParamID(dn, fn));
						if (value != null)
							valueRetrieved(paramId, value);
					} catch (MissingParameterException e) {
						// A field that cannot be peeked is logged and skipped, and the remaining
						// fields still load.
						Debug.log
								.out(
										"ParameterProviderStateTree - unable to peek value for parameter identified by provider",
										e);
					}
				}
			}
		}
	}

	/** Gets the top-level control that implements this view. */
	public Control getControl() {
		return _text;
	}

	@Override
	public synchronized void valueRetrieved(ParamID paramID, byte[] value) {
		// A new value for a released dataset clears its released mark, and that alone counts as a
		// change.
		boolean changed = _released.remove(paramID.getDataset());
		Map<String, String> dataset = _datasets.get(paramID.getDataset());
		if (dataset == null) {
			dataset = new TreeMap<>();
			_datasets.put(paramID.getDataset(), dataset);
		}
		// Decoded with the platform default charset.
		String vs = new String(value);
		// put returns the previous value. Storing "a" over "a" is no change, but a new field or a
		// different value is.
		changed |= !vs.equals(dataset.put(paramID.getField(), vs));
		if (changed)
			requestUpdate();
	}

	@Override
	public synchronized void rowReleased(String dataset) {
		// add returns false if the dataset was already marked, so repeated releases do not redraw.
		if (_released.add(dataset))
			requestUpdate();
	}

	/** Enqueue a change and an asynchronous update if not already enqueued. */
	private void requestUpdate() {
		// This coalesces bursts of changes into one pending run. It is called only from
		// synchronized methods, and run() clears the flag.
		if (_update_scheduled)
			return;
		AsyncUpdater.asyncIfNotDisposed(_text, this);
		_update_scheduled = true;
	}

	@Override
	public synchronized void run() {
		// Cleared first, under the same lock, so any change after this run schedules another one.
		_update_scheduled = false;
		if (_datasets.isEmpty()) {
			_text.setText(TextFactory.getText("ParameterProvider.empty.message"));
			return;
		}
		StringBuilder b = new StringBuilder(1024);
		// The TreeMaps give datasets and fields in name order. For example, dataset "d" with field
		// f=1 renders as "d\n  f=1\n".
		for (Entry<String, Map<String, String>> ds : _datasets.entrySet()) {
			String dsName = ds.getKey();
			if (_released.contains(dsName))
				dsName = TextFactory.getText("ParameterProvider.released", new Object[] { dsName });
			b.append(dsName);
			b.append('\n');
			for (Entry<String, String> f : ds.getValue().entrySet()) {
				b.append("  ");
				b.append(f.getKey());
				b.append('=');
				b.append(f.getValue());
				b.append('\n');
			}
		}
		_text.setText(b.toString());
	}

	private final Text _text;
	/** Maps dataset name to map of field name to value */
	private final Map<String, Map<String, String>> _datasets = new TreeMap<>();
	/**
	 * Datasets whose row was released and that have had no value since.
	 */
	private final Set<String> _released = new HashSet<>();
	/**
	 * True while a run() is queued. It is guarded by this object's lock.
	 */
	private boolean _update_scheduled = false;
	private ParameterProvider _provider;
}
