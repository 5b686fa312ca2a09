package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

/**
 * A chart of a {@link TabularDatasource}: its names, titles and axis legends.
 */
public interface ChartModel
{
    String getShortName();

    String getLongName();

    String getTitle();

    String getSubtitle();

    String getDomainLegend();

    String getRangeLegend();

    void setDatasource(TabularDatasource datasource);

    TabularDatasource getDatasource();

    void saveProperties(PropertyMap props);
}
