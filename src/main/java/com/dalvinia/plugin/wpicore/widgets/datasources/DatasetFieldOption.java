/*
 * Offers a dataset-parameter choice inside a DataFieldSelector. Its selection control is a
 * DatasetParameterSelector built over the repository, and each dataset change there notifies the
 * selector's listeners. The chosen ParamID becomes a new DatasetParameterSource, and a default is
 * accepted only from an existing DatasetParameterSource. getParamId, setParamId and getSelection
 * cast _selection_control, so createControls must run before any of them.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.aldelix.param.ParamID;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.DatasetParameterSelector;
import com.dalvinia.swt.DatasetParameterSelectorListener;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Used to select a parameter from the specified dataset.
 */
public class DatasetFieldOption extends DataFieldOption
{
    /**
     * Passed to every DatasetParameterSelector this option creates.
     */
    protected final Repository _repository;

    /**
     * @param repository A non-null repository which is used to determine which dataset to draw parameter
     * suggestions from
     * @throws NullPointerException If repository is null
     */
    public DatasetFieldOption(Repository repository)
    {
        // Rejects null here, when the option is built, rather than later when the control is
        // created.
        if (repository == null)
        {
            throw new NullPointerException();
        }
        _repository = repository;
    }

    protected Control createSelectionControl(final DataFieldSelector selector, Composite container)
    {
        return new DatasetParameterSelector(container, _repository, new DatasetParameterSelectorListener()
        {

            public void updateDataset(ParamID id, Object newValue)
            {
                // Relays each dataset change so the form can recheck appearsValid.
                selector.notifyListeners();
            }

        });
    }


    protected Control createSelectionControl(DataFieldSelector selector, Composite container, FormToolkit toolkit)
    {
        // Builds the same plain control and then adapts it to the toolkit; the cast assumes that
        // control is a Composite.
        Control selection_control = createSelectionControl(selector, container);
        toolkit.adapt((Composite) selection_control);
        return selection_control;
    }

    public boolean appearsValid()
    {
        // Valid exactly when the selector reports a chosen parameter.
        return getParamId() != null;
    }

    public ParamID getParamId()
    {
        return ((DatasetParameterSelector) _selection_control).getSelectedParamID();
    }

    public void setParamId(ParamID paramId)
    {
        ((DatasetParameterSelector) _selection_control).setReplaceWith(paramId);
    }

    VUStateDataSource getSelection()
    {
        ParamID paramId = getParamId();
        DatasetParameterSource result = null;
        // With no parameter chosen this returns null. Otherwise each call builds a new source with
        // a fresh user-initiated context.
        if (paramId != null)
        {
            result = new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(), paramId);
        }
        return result;
    }

    @Override
    protected boolean applyDefaultSelection(VUStateDataSource selection)
    {
        // Returning true makes DataFieldSelector.setDefaultSelection stop at this option and
        // select its radio button. Any other source type, such as a FixedValueSource, returns
        // false so that the next option is tried.
        if (selection instanceof DatasetParameterSource)
        {
            setParamId(((DatasetParameterSource) selection).getParamID());
            return true;
        }
        return false;
    }

}
