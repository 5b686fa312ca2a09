package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.charset.Charset;

/**
 * A DataFieldOption representing data source field elements whose value is simply hard-coded by the user
 * of the form.
 *
 */
public class FixedValueOption extends TextFieldOption
{
    private final Charset _charset;

    /**
     * Creates a new FixedValueOption instance which uses the default platform charset to encode text
     */
    public FixedValueOption()
    {
        this(Charset.defaultCharset());
    }

    /**
     * @param charset The charset that should be used to encode text when creating new fixed value data sources
     */
    public FixedValueOption(Charset charset)
    {
        _charset = charset;
    }

    VUStateDataSource getSelection()
    {
        return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), getText(), _charset.name());
    }

    @Override
    protected boolean applyDefaultSelection(VUStateDataSource selection)
    {
        if (selection instanceof FixedValueSource)
        {
            setText(((FixedValueSource) selection).getContent());
            return true;
        }
        return false;
    }

}
