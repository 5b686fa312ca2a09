package com.dalvinia.swt;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/*
 * A pair of labelled combos: a dataset on the first row and one of its fields
 * on the second. Selection changes are reported to a DatasetParameterSelectorListener.
 * The datasets are read from the Repository passed in.
 * It is intended to be used as a sort of 'type getter' inside other dialogs. 
 */

public class DatasetParameterSelector extends Composite implements Listener, SelectionListener {

	/**
	 * Reads the "DatasetSelection.progress" debug key, not the class name.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("DatasetSelection.progress");

	private Repository	_repo;
	
	private Label			_datasetLabel;
	private Label			_fieldLabel;
	private CCombo		_dataset;
	private CCombo		_field;

	/**
	 * The dataset last reported to the listener. A dataset FocusOut or selection only refills
	 * fields and notifies when the name differs from this. It is reset to null on disable.
	 */
	private String		_origDataset;

	private DatasetParameterSelectorListener _listener;

	public DatasetParameterSelector(Composite parent, Repository repo, DatasetParameterSelectorListener listener) {
		super (parent, SWT.NONE);
		this._repo = repo;
		_listener = listener;

		this.setLayout(new GridLayout(2, false));
		
		_datasetLabel = new Label(this, SWT.NONE);
		_datasetLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_choice"));
		_datasetLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_dataset = new CCombo(this, SWT.BORDER | SWT.READ_ONLY);
		_dataset.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_dataset.addSelectionListener(this);

		_fieldLabel = new Label(this, SWT.NONE);
		_fieldLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_field"));
		_fieldLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_field = new CCombo(this, SWT.BORDER | SWT.READ_ONLY);
		_field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_field.addSelectionListener(this);

		//Fill in dataset
        for (DataSet set : (List<DataSet>) (List) repo.getDatasetList()) {
        	_dataset.add(set.getName());
		}
		// Selects the first dataset if there is one. With an empty list the index stays -1, and
		// fillInField leaves the field combo empty.
		_dataset.select(0);

		//Fill in field
		fillInField();
		
		// Starts disabled, so no FocusOut listener is attached until setEnabled(true) is called.
		setEnabled(false);
		this.layout();
	}
	
	/*
	 * Override here for default implementation to both
	 * enable/disable the widget and add remove the listeners
	 */
	
	@Override
	public void setEnabled(boolean flag) {
		_dataset.setEnabled(flag);
		_field.setEnabled(flag);
		_datasetLabel.setEnabled(flag);
		_fieldLabel.setEnabled(flag);
		
		// The FocusOut listener is added on enable and removed on disable. Focus changes therefore
		// trigger updateSelection only while enabled.
		if (flag)
			addComboListener (SWT.FocusOut, this);
		else {
			removeComboListener (SWT.FocusOut, this);
			_origDataset = null;
		}
	}
	
	/*
	 * Let other methods properly register, remove objects as listeners to the two combo choices.
	 */
	public void addComboListener (int type, Listener listener) {
		_dataset.addListener(type, listener);
		_field.addListener(type, listener);
	}
	
	public void removeComboListener (int type, Listener listener) {
		_dataset.removeListener(type, listener);
		_field.removeListener(type, listener);
	}
	
	/*
	 * Populate the field pull down from the selected dataset
	 */
	
	private void fillInField() {

		// Redraw is suspended while the items change. Every early return below turns it back on,
		// so the combo never stays frozen.
		_field.setRedraw(false);
		_field.removeAll();
		_field.select(-1);

		int sel = _dataset.getSelectionIndex();
		if (sel < 0) {
			_field.setRedraw(true); return;
		}
		String ds = _dataset.getItem(sel);
		if (ds == null) {
			_field.setRedraw(true); return;
		}
		DataSet d = _repo.getDataset(ds);
		if (d == null) {
			_field.setRedraw(true); return;
		}
		_field.setItems(d.getFieldNames());
		_field.deselectAll();
		_field.redraw();
		this.layout();
		this.redraw();
		_field.setRedraw(true);
		// Preselects the first field, so a freshly filled dataset always has a field chosen when
		// it has any fields.
		_field.select(0);
	}

	/*
	 * Set with passed in ParamID object
	 */
	
	public void setReplaceWith(ParamID paramid) {
		// Enables the widgets directly instead of calling setEnabled. The FocusOut listener is not
		// added here.
		if (_debug_progress) Debug.log.out("DatasetParameterSelector.setReplaceWith(ParamID) - " + paramid.toString());
		int i;
		String[] items = _dataset.getItems();
		_dataset.setEnabled(true);
		_field.setEnabled(true);
		_datasetLabel.setEnabled(true);
		_fieldLabel.setEnabled(true);
		
		//Dataset selector
		for (i= 0; i<items.length; i++) if (items[i].equals(paramid.getDataset())) {
			_dataset.select(i);
			// Records the matched dataset so a later FocusOut on the same dataset does not refill
			// fields or notify again.
			_origDataset = _dataset.getItem(i);
		}

		//Fill and select field
		fillInField();
		items = _field.getItems();
		for (i= 0; i<items.length; i++) if (items[i].equals(paramid.getField())) {
			_field.select(i);
		}
	}
	
	/**
	 * After this, getSelectedParamID and validDatasetSelected report nothing selected.
	 */
	public void clearSelection() {
		_field.removeAll();
		_dataset.deselectAll();
		_origDataset = null;
	}

	/*
	 * Updates the selection when one of the combos loses focus (FocusOut events).
	 */
	@Override
	public void handleEvent(Event event) {
		if (event.type == SWT.FocusOut) {
			if (_debug_progress) Debug.log.out ("DatasetSelection.handleEvent() - FocusOut, widget: " + event.widget.toString());
			if (event.widget == _dataset || event.widget == _field) {
				updateSelection ((CCombo)event.widget );
			}
		}
	}

	/*
	 * Notifies the listener when the user selects a different dataset or field.
	 */

	private void updateSelection (CCombo field) {
		if (_debug_progress) Debug.log.out("DatasetParameterSelector.updateSelection() -");

		if (field == _dataset) {
			// if dataset has changed
			if (_dataset.getSelectionIndex() >= 0) {
				String ds = _dataset.getItem(_dataset.getSelectionIndex());
				if (ds.equals(_origDataset) == false) {
					fillInField();
					_origDataset = ds;
					
					// Send the listeners the new dataset information
					if (_debug_progress) Debug.log.out("DatasetParameterSelector.updateSelection() - _origDataset = " + ds);
					ParamID paramid = new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), 
							_field.getSelectionIndex() >= 0 ? _field.getItem(_field.getSelectionIndex()) : null);
					if (_listener != null) _listener.updateDataset(paramid, this);
				}
			}

		} else if (field == _field) {
			// if field has changed
			if (_field.getSelectionIndex() >= 0) {
				String calculation = _field.getItem(_field.getSelectionIndex());
				
				if (_dataset.getSelectionIndex() >=0) {
					if (_debug_progress) Debug.log.out("DatasetParameterSelector.updateSelection() - update selected dataset, field = " + calculation);
					ParamID paramid = new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), calculation);
					if (_listener != null) _listener.updateDataset(paramid, this);
				}
			}
		}
	}

	/*
	 * Returns the selected dataset and field, or null if either is not selected.
	 */

	public ParamID getSelectedParamID ()  {

		if (_dataset.getSelectionIndex() < 0) return null;
		if (_field.getSelectionIndex() < 0) return null;
		String field = _field.getItem(_field.getSelectionIndex());
		return new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), field);
	}

	/*
	 * Below are the listener methods
	 */

    @Override
	public void widgetSelected(SelectionEvent se) {
    	if (se.widget == _dataset) {
    		if (_debug_progress) Debug.log.out("DatasetParameterSelector.widgetSelected() - dataset");
    		updateSelection ((CCombo)se.widget);
    	} else if (se.widget == _field) {
    		if (_debug_progress) Debug.log.out("DatasetParameterSelector.widgetSelected() - field");
    		updateSelection ((CCombo)se.widget);
    	}
    }

    /**
     * Default selection (Enter in a combo) is ignored, so only ordinary selection and FocusOut
     * update the parameter.
     */
    @Override
	public void widgetDefaultSelected(SelectionEvent event) {
    }
	
	public boolean validDatasetSelected () {
		if (_dataset.getSelectionIndex() < 0) return false;
		if (_field.getSelectionIndex() < 0) return false;
		return true;
	}
}
