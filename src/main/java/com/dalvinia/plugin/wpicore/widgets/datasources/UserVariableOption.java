package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * A DataFieldOption representing the value of a user variable, named by the user of the form.
 */
public class UserVariableOption extends TextFieldOption
{
    VUStateDataSource getSelection()
    {
        return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), getText());
    }

    @Override
    protected boolean applyDefaultSelection(VUStateDataSource selection)
    {
        if (selection instanceof UserStateSource)
        {
            setText(((UserStateSource) selection).getVariableName());
            return true;
        }
        return false;
    }
}
