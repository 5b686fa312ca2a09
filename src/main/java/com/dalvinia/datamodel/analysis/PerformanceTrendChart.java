/*
 * Models one performance trend chart, either page duration or page size, for a single HTTP test
 * case. The constructor stores the type and test case, builds localized title and legends, then
 * creates a PerformanceTrendDatasource of the same type that holds the chart data; saving
 * properties is handed to that datasource. Names and labels come from TextFactory keys chosen by
 * type.
 */
package com.dalvinia.datamodel.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

/** PerformanceTrendChart models one of two performance trend
    charts: duration or size.  The data for these charts comes from
    the PerformanceTrendDatasource, which contains all the chart state data. */
public class PerformanceTrendChart implements ChartModel
{
    public static final int TYPE_DURATION = 1;
    public static final int TYPE_SIZE = 2;


    /** Constructor. */
    public PerformanceTrendChart(int type, PropertyMap properties, HTTPTestCase testcase)
    {
        _type = type;
        _testcase = testcase;
        // With null properties the title and legends stay null, and an unknown type is not
        // rejected here.
        initializeProperties(properties);
        _datasource = new PerformanceTrendDatasource(_type, properties, testcase);
    }

    public String getShortName() {
        // Any type other than TYPE_DURATION gets the size text.
        if (_type == TYPE_DURATION) {
            // The short name appends its label straight after the test case name, whereas the long
            // name puts its label first with a space.
            return _testcase.getName() + TextFactory.getText("PerformanceTrendChart.name.short.duration");
        }
        else {
            return _testcase.getName() + TextFactory.getText("PerformanceTrendChart.name.short.size");
        }
    }

    public String getLongName() {
        if (_type == TYPE_DURATION) {
            return TextFactory.getText("PerformanceTrendChart.name.long.duration") + " " +_testcase.getName();
        }
        else {
            return TextFactory.getText("PerformanceTrendChart.name.long.size") + " " +_testcase.getName();
        }
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        // Built on first call and cached for later calls.
        if (_subtitle == null) {
            _subtitle = TextFactory.getText("Testcase:") + " " + _testcase.getName();
        }
        return _subtitle;
    }

    public String getDomainLegend() {
        return _domain_legend;
    }

    public String getRangeLegend() {
        return _range_legend;
    }

    public void setDatasource(TabularDatasource datasource) {
        // A datasource that is not a PerformanceTrendDatasource makes this cast throw
        // ClassCastException.
        _datasource = (PerformanceTrendDatasource) datasource;
    }

    public TabularDatasource getDatasource() {
        return _datasource;
    }

    public void saveProperties(PropertyMap props)
    {
        _datasource.saveProperties(props);
    }

    public void initializeProperties(PropertyMap props)
    {
        // No values are read from props; the title and legends depend only on the chart type.
        if (props == null) {
            return;
        }
        initializeProperties();
    }


    public void initializeProperties()
    {
        String base_title = TextFactory.getText("Performance_Trend");

        switch (_type) {
        case TYPE_DURATION:
            _title = base_title + ": " + TextFactory.getText("Page_Duration");
            _range_legend = TextFactory.getText("axis.range.label.duration");
            break;
        case TYPE_SIZE:

            _title = base_title + ": " + TextFactory.getText("Page_Size");
            _range_legend = TextFactory.getText("axis.range.label.size");
            break;
        default:
            // Only TYPE_DURATION (1) and TYPE_SIZE (2) are accepted.
            throw new IllegalArgumentException("type must be TYPE_DURATION or TYPE_SIZE");
        }
        _domain_legend = TextFactory.getText("PerformanceTrendChart.axis.domain.label");
    }

    public String getSettingsGroupName() {
        return getSettingsGroupName(_type);
    }

    public static String getSettingsGroupName(int type) {
        // The type indexes GROUP_TYPE_NAME directly, so TYPE_DURATION gives
        // editor.chart.performance.duration and TYPE_SIZE gives editor.chart.performance.size.
        return "editor.chart.performance." + GROUP_TYPE_NAME[type];
    }

    /**
     * Slot 0 holds null so that the type constants 1 and 2 line up with their names.
     */
    private static final String[] GROUP_TYPE_NAME = {null, "duration", "size"};
    public static final String CHART_TYPE_DURATION = "perftrend.duration";
    public static final String CHART_TYPE_SIZE     = "perftrend.size";
    private int _type;
    private HTTPTestCase _testcase;
    private PerformanceTrendDatasource _datasource;
    private String _title;
    private String _domain_legend;
    private String _range_legend;
    private String _subtitle;
}
