package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * General-purpose GUI VUStateDataSource source selector
 *
 */
public class DataFieldSelector
{
    final DataFieldOption[] _options;

    public DataFieldSelector(DataFieldOption... options)
    {
        if (options.length < 1)
        {
            throw new IllegalArgumentException();
        }
        _options = options;
    }

    public void addListener(DataFieldListener listener)
    {
        _listener_target.addTarget(listener);
    }

    public void removeListener(DataFieldListener listener)
    {
        _listener_target.removeTarget(listener);
    }

    public void setDefaultSelection(VUStateDataSource data_source)
    {
        for (DataFieldOption option : _options)
        {
            if (option.suggestDefaultSelection(data_source))
            {
                break;
            }
        }
        for (DataFieldOption opt : _options)
        {
            opt._selection_control.setEnabled(opt.isSelected());
        }
    }

    public void createControl(final Composite parent)
    {
        parent.setLayout(new GridLayout(2, false));
        for (DataFieldOption option : _options)
        {
            option.createControls(this, parent);
            createdOption(option);
        }
    }

    public void createControl(final Composite parent, FormToolkit toolkit)
    {
        parent.setLayout(new GridLayout(2, false));
        for (DataFieldOption option : _options)
        {
            option.createControls(this, parent, toolkit);
            createdOption(option);
        }
    }

    /**
     * @return the option object for the type of data source that is currently selected, or null
     * if no option is currently selected
     */
    public DataFieldOption getSelectedOption()
    {
        for (DataFieldOption option : _options)
        {
            if (option.isSelected())
            {
                return option;
            }
        }
        return null;
    }

    /**
     * @return a properly initialized data source to supply the data field that is currently indicated
     * by the user settings, or null if no data source selection is currently valid
     */
    public VUStateDataSource getSelectedField()
    {
        DataFieldOption option = getSelectedOption();
        return option == null ? null : option.getSelection();
    }

    /**
     * @return true if there appears to be a valid selection (according to the current user settings)
     * that this object can return with getSelectedField
     */
    public boolean appearsValid()
    {
        DataFieldOption option = getSelectedOption();
        return option != null && option.appearsValid();
    }

    private void createdOption(DataFieldOption option)
    {
        boolean is_default = option == _options[0];
        option._radio_button.setSelection(is_default);
        option._selection_control.setEnabled(is_default);
        option._radio_button.addSelectionListener(_enabler);
    }

    void notifyListeners()
    {
        _listeners.fieldSelectionChanged(this);
    }

    private final MethodDispatcher _listener_target = new MethodDispatcher(DataFieldListener.class);
    private final DataFieldListener _listeners = (DataFieldListener) MethodDispatcher.getImplementation(_listener_target);

    private final SelectionListener _enabler = new SelectionAdapter()
    {

        public void widgetSelected(SelectionEvent e)
        {
            for (DataFieldOption opt : _options)
            {
                opt._selection_control.setEnabled(opt.isSelected());
            }
            notifyListeners();
        }

    };

}
