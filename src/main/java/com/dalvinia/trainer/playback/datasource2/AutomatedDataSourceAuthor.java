/*
 * Fixed set of automated authors of data sources. Each name is looked up as localized text; e.g.
 * Recorded uses the key AutomatedDataSourceAuthor.name.Recorded and falls back to the constant
 * name when that text is absent.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;

public enum AutomatedDataSourceAuthor implements DataSourceAuthor
{
    Automatic,
    ASM,
    AuthenticationWizard,
    Authenticator,
    Recorded,
    Redirector,
    DynaTrace,
    DatasetOnDemandAssistant,
    Preconfigured,
    Proxifier;

    @Override
    public String getName()
    {
        if (TextFactory.isTextExists("AutomatedDataSourceAuthor.name." + name()))
        {
            return TextFactory.getText("AutomatedDataSourceAuthor.name." + name());
        }
        return name();
    }

    @Override
    public String toString()
    {
        return "AutomatedDataSourceAuthor: " + getName();
    }
}
