/*
 * Chart model for the performance trend of one HTTP testcase's pages, showing page duration or
 * page size according to a type code. The constructor sets the title and legends from localized
 * text, then builds a PerformanceTrendDatasource that holds the table. Saved chart properties go
 * only through that datasource. The type code also picks the settings group name.
 */
package com.dalvinia.datamodel.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

/**
 * Display the performance trend for duration or size.
 */
public class PerformanceTrendChart implements ChartModel {
  public PerformanceTrendChart (int type, PropertyMap properties, HTTPTestCase testcase) {
    _type = type;
    _testcase = testcase;
    // Must come after _type is set, because the switch in initializeProperties() reads it. With a
    // null map the title and legends stay null.
    initializeProperties(properties);
    _datasource = new PerformanceTrendDatasource(_type, properties, testcase);  
  }
  public String getShortName () {
    if (_type == TYPE_DURATION) {
      return _testcase.getName() + TextFactory.getText("PerformanceTrendChart.name.short.duration");
    }
    return _testcase.getName() + TextFactory.getText("PerformanceTrendChart.name.short.size");
  }
  public String getLongName () {
    if (_type == TYPE_DURATION) {
      return TextFactory.getText("PerformanceTrendChart.name.long.duration") + " " + _testcase.getName();
    }
    return TextFactory.getText("PerformanceTrendChart.name.long.size") + " " + _testcase.getName();
  }
  public String getTitle () {
    return _title;
  }
  public String getSubtitle () {
    // Built on first call and cached after that.
    if (_subtitle == null) {
      _subtitle = TextFactory.getText("Testcase:") + " " + _testcase.getName();
    }
    return _subtitle;
  }
  public String getDomainLegend () {
    return _domain_legend;
  }
  public String getRangeLegend () {
    return _range_legend;
  }
  public void setDatasource (TabularDatasource datasource) {
    // Any datasource other than a PerformanceTrendDatasource throws ClassCastException here.
    _datasource = (PerformanceTrendDatasource)datasource;
  }
  public TabularDatasource getDatasource () {
    return _datasource;
  }
  public void saveProperties (PropertyMap props) {
    _datasource.saveProperties(props);
  }
  public void initializeProperties (PropertyMap props) {
    // A null map skips all text setup. Call the no-argument form to fill in the title and legends
    // anyway.
    if (props == null) {
      return;
    }
    initializeProperties();
  }
  public void initializeProperties () {
    String title = TextFactory.getText("Performance_Trend");
    // Any other type code throws before _title or the legends are set.
    switch (_type) {
    case TYPE_DURATION :
      _title = title + ": " + TextFactory.getText("Page_Duration");
      _range_legend = TextFactory.getText("axis.range.label.duration");
      break;
    case TYPE_SIZE :
      _title = title + ": " + TextFactory.getText("Page_Size");
      _range_legend = TextFactory.getText("axis.range.label.size");
      break;
    default:
      throw new IllegalArgumentException("type must be TYPE_DURATION or TYPE_SIZE");
    }
    // Both DURATION and SIZE have the same domain legend.
    _domain_legend = TextFactory.getText("PerformanceTrendChart.axis.domain.label");
  }
  public String getSettingsGroupName() {
	  return getSettingsGroupName(_type);
  }
  public static String getSettingsGroupName(int type) {
	  // Indexes GROUP_TYPE_NAME by the type code. Example: TYPE_SIZE (2) gives
	  // "editor.chart.performance.size".
	  return "editor.chart.performance." + GROUP_TYPE_NAME[type];
  }
  private int _type;
  private HTTPTestCase _testcase;
  private PerformanceTrendDatasource _datasource;
  private String _title;
  private String _domain_legend;
  private String _range_legend;

  public static final int TYPE_DURATION = 1;
  public static final int TYPE_SIZE = 2;
  /**
   * Indexed by type code. Codes start at 1, so slot 0 holds null.
   */
  private static final String[] GROUP_TYPE_NAME = {null, "duration",  "size" };
  
  private String _subtitle;
  public static final String CHART_TYPE_DURATION = "perftrend.duration";
  public static final String CHART_TYPE_SIZE = "perftrend.size";
}
