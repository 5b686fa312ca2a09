/*
 * Shows two read-only combos in a two-column grid on a wrapping composite: dataset names from the
 * Repository, and the field names of the selected dataset. Picking a dataset refills the field
 * list, keeps the previously chosen field name when the new dataset has it, and then calls
 * fireParameterChanged; picking a field calls it directly. fireParameterChanged passes the current
 * ParamID, or null, to each listener added with addListener. setParameter and
 * selectFirstAvailableDataset change the selection in code and do not call fireParameterChanged.
 * Callers place the widget through getControl.
 */
package com.dalvinia.swt;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.StringUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DatasetParameterSelector2 {
    /** The source of the datasets offered. */
    private final Repository _repository;

    /** The combo used to select a dataset. */
    private final Combo _dataset;

    /**
     * The combo used to select a field of the selected dataset.
     */
    final Combo _field;

    /**
     * The composite used to wrap the two combos.
     */
    private final Composite _body;

    public DatasetParameterSelector2(Composite parent, Repository repository) {
        super();

        _repository = repository;
        _body = new Composite(parent, SWT.NULL);
        _body.setLayout(new GridLayout(2, false));
        
        final Label datasetLabel = new Label(_body, SWT.NONE);
        datasetLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_choice"));
        datasetLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
                false));

        _dataset = new Combo(_body, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        _dataset.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
                false));
        // Dataset names are added in the order the repository lists them, and the combo index of a
        // name is later matched to that order by selectFirstAvailableDataset.
        for (final DataSet dataset : (List<DataSet>) (List) repository.getDatasetList()) {
            _dataset.add(dataset.getName());
        }
        // This listener reads _field, which is only assigned further down; that works because it
        // runs on user selection, after the constructor has finished.
        _dataset.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
                // The old field text has to be read before updateFieldValues, because refilling
                // the items replaces the list it came from.
                final String oldSelectedField = _field.getText();

                final String[] fieldNames = updateFieldValues();

                final int indexOf = ArrayUtils.indexOf(fieldNames,
                        oldSelectedField);

                // A negative index means the old field name is missing from the new dataset, so
                // the first field is selected instead; with no fields at all, select(0) has no
                // item to pick.
                _field.select(indexOf < 0 ? 0 : indexOf);
                fireParameterChanged();
            }
        });

        final Label fieldLabel = new Label(_body, SWT.NONE);
        fieldLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_field"));
        fieldLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
                false));

        _field = new Combo(_body, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        _field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _field.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
                fireParameterChanged();
            }
        });

        // The initial selection is the first dataset that has at least one field, so the field
        // combo starts non-empty when any such dataset exists.
        selectFirstAvailableDataset();
    }

    /**
     * Returns null unless both combos show text, so a dataset with no fields yields null rather
     * than a ParamID with an empty field.
     */
    public ParamID getParameter() {
        final String dataset = _dataset.getText();
        if (isEmpty(dataset)) {
            return null;
        }

        final String field = _field.getText();
        if (isEmpty(field)) {
            return null;
        }

        return new ParamID(dataset, field);
    }

    /**
     * A null ParamID clears the dataset selection and empties the field list.
     */
    public void setParameter(ParamID newID) {
        _dataset.deselectAll();
        if (newID == null) {
            _field.removeAll();
        } else {
            // The dataset text must be set before updateFieldValues, which reads it to choose the
            // field names, and the field text is set only after the items exist.
            _dataset.setText(newID.getDataset());
            updateFieldValues();
            _field.setText(newID.getField());
        }
    }

    public void selectFirstAvailableDataset() {
        for (int i = 0; i < _dataset.getItemCount(); i += 1) {
            final String _text = _dataset.getItem(i);
            final DataSet dataset = _repository.getDataset(_text);
            if (dataset != null) {
                final String[] fieldNames = dataset.getFieldNames();
                if (fieldNames.length > 0) {
                    _dataset.select(i);
                    _field.setItems(fieldNames);
                    _field.select(0);
                    return;
                }
            }
        }
        // Fallback when no dataset has fields: index 0 is selected and the field list is emptied.
        _dataset.select(0);
        _field.removeAll();
    }

    public Control getControl() {
        return _body;
    }

    private static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Refills the field combo from the selected dataset and returns its field names.
     */
    String[] updateFieldValues() {
        final String datasetName = _dataset.getText();
        // An empty name skips the repository lookup and is treated like an unknown dataset.
        final DataSet dataset = (isEmpty(datasetName))
                                                      ? null
                                                      : _repository
                                                              .getDataset(datasetName);
        final String[] fieldNames;
        if (dataset == null) {
            _field.removeAll();
            // An empty array rather than null lets callers such as the dataset listener search the
            // result without a null check.
            fieldNames = StringUtils.EMPTY_STRING_ARRAY;
        } else {
            fieldNames = dataset.getFieldNames();
            _field.setItems(fieldNames);
        }
        return fieldNames;
    }

	/**
	 * Fire DatasetParameterSelectorListener.updateDataset() to notify
	 * listeners that a change in the parameter has occurred. 
	 */
    void fireParameterChanged() {
        // The parameter is computed once, so every listener gets the same value, which may be
        // null.
        final ParamID parameter = getParameter();
        for (final DatasetParameterSelectorListener listener : _listeners) {
            // A RuntimeException from one listener is logged and the loop continues, so later
            // listeners are still notified.
            try {
                listener.updateDataset(parameter, this);
            } catch (RuntimeException e) {
                Debug.log
                        .out(
                                "DatasetParameterSelector2.fireParameterChanged() - error dispatching listener",
                                e);
            }
        }
    }

    public void addListener(DatasetParameterSelectorListener listener) {
    	// Null is refused here so that fireParameterChanged never calls a null listener.
    	if (listener == null)
    		throw new NullPointerException("listener");
    	_listeners = ArrayUtils.addTo(_listeners, listener);
    }
    
    public void removeListener(DatasetParameterSelectorListener listener) {
    	_listeners = ArrayUtils.removeFrom(_listeners, listener);
    }

    /**
     * Starts as an empty array so fireParameterChanged can loop before any listener is added; add
     * and remove store the array that ArrayUtils returns.
     */
    private DatasetParameterSelectorListener[] _listeners = new DatasetParameterSelectorListener[0];
}
