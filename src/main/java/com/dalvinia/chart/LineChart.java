package com.dalvinia.chart;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.BandwidthFormat;
import com.aldelix.util.DurationFormat;
import com.aldelix.util.DurationFormat2;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.NumericMetric;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.DecimalRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.util.SparseArrayList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.RangeType;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.LengthAdjustmentType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * A line chart template.
 */
public abstract class LineChart
  implements WpiChart
{

  protected ChartItemDescriptor[] _item;
  protected ChartDescriptor _chart_descriptor;

  public LineChart(ChartDescriptor chart_descriptor, ChartItemDescriptor[] items)
  {
    _chart_descriptor = chart_descriptor;
    _item = items;
  } // LineChart()


  public ChartDescriptor getChartDescriptor()
  {
    return _chart_descriptor;
  } // getChartDescriptor()


  public int getNumberChartItemDescriptors()
  {
    return _item.length;
  } // getNumberChartItemDescriptors()


  public ChartItemDescriptor getChartItemDescriptor(int index)
  {
    return _item[index];
  } // getChartItemDescriptor()


  /**
   * Returns the number of separate datasources this chart uses.  A line
   * chart always uses a single one.
   */
  public int getNumberDatasources() { return 1; } //getNumberDatasources()


  /**
   * Returns the number of decimal places to show on an axis.  This is the
   * max number of decimal places required by any item on this axis.
   */
  public int getNumberDecimalPlaces(int axis_num)
  {
    // Returns 0 when no item is on the axis.
    int num_places = 0;
    for (int i=0; i<_item.length; i++)
    {
      if (_item[i]._axis == axis_num &&
          _item[i]._decimal_places > num_places)
      {
        num_places = _item[i]._decimal_places;
      }
    }
    return num_places;
  } // getNumberDecimalPlaces()


  private TickUnitSource getTickUnits(int axis_num)
  {
    // Determine if all items on this axis are durations or bandwidths.  If
    // so, use the matching tick unit formatting.
    boolean is_duration = true;
    // Both flags start true, so an axis with no items gets duration tick units. An axis where
    // every item has a duration renderer gets them too. Duration is checked before bandwidth.
    boolean is_bandwidth = true;
    int number_decimal_places = 0;
    for (int i=0; i<_item.length; i++) {
      ChartItemDescriptor chart_item_descriptor = _item[i];
      if (chart_item_descriptor._axis == axis_num) {
        MetricRenderer renderer =
          chart_item_descriptor._metric_def.getRenderer();
        if (! (renderer instanceof DurationRenderer)) {
          is_duration = false;
        }
        if (! (renderer instanceof BandwidthRenderer)) {
          is_bandwidth = false;
        }
        // Decimal places come only from DecimalRenderer, not from the item's _decimal_places field
        // used by getNumberDecimalPlaces.
        if (renderer instanceof DecimalRenderer) {
          DecimalRenderer decimal_renderer = (DecimalRenderer) renderer;
          if (decimal_renderer.getNumberPlaces() > number_decimal_places) {
            number_decimal_places = decimal_renderer.getNumberPlaces();
          }
        }
      }
    }
    if (is_duration) {
      return createDurationTickUnits();
    } else if (is_bandwidth) {
      return createBandwidthTickUnits();
    } else if (number_decimal_places > 0) {
      return createDecimalTickUnits(number_decimal_places);
    }
    return NumberAxis.createIntegerTickUnits();
  } // getTickUnits()


  protected abstract String getAxisLabel(int axis_num);
  protected abstract XYItemRenderer createRenderer(int index);


  /**
   * Creates the chart with the given background paint.  Returns null if
   * there are no datasets.
   */
  public JFreeChart createChart(Color result_background)
  {
    // Get datasets
    XYDataset[] datasets = createDatasets();
    // An empty item list yields no datasets and so no chart.
    if (datasets.length == 0) {
      return null;
    }

    // Create the JFreeChart.  An elapsed time x axis uses a time series
    // chart, anything else an XY line chart.
    String xaxis_label;
    JFreeChart chart;
    // Time series charts get no x label; other x metrics use their name.
    if (_chart_descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME)) {
      chart = ChartFactory.createTimeSeriesChart(null, null, null,
                                                 datasets[0],
                                                 _chart_descriptor.isShowLegend(),
                                                 true, // generate tooltips
                                                 false // generate URLs
                                                 );
    } else {
      xaxis_label = _chart_descriptor.getXAxisMetric().getName();
      chart = ChartFactory.createXYLineChart(null, xaxis_label, null,
                                             datasets[0],
                                             PlotOrientation.VERTICAL,
                                             _chart_descriptor.isShowLegend(),
                                             true, // generate tooltips
                                             false // generate URLs
                                             );
    }
    chart.setBackgroundPaint(result_background);

    LegendTitle legend = chart.getLegend();
    if (legend != null) {
      legend.setItemPaint(FONT_COLOR);
      legend.setItemFont(BOLD_FONT);
      Color border_color = new Color(230, 230, 230);
      legend.setBorder(new BlockBorder(border_color));
      legend.setPadding(new RectangleInsets(8.0, 10.0, 8.0, 10.0));
    }
    XYPlot plot = (XYPlot) chart.getPlot();
    plot.setBackgroundPaint(Color.white);
    plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
    // Set gridlines color to sorta-greyish
    Color gridline_color = new Color(240, 240, 240);
    plot.setDomainGridlinePaint(gridline_color);
    plot.setRangeGridlinePaint(gridline_color);
    plot.setOutlinePaint(gridline_color);

    // Both factory methods create a NumberAxis as range axis 0, so this cast holds.
    NumberAxis axis0 = (NumberAxis) plot.getRangeAxis(0);
    if (_chart_descriptor.getAxes().size() > 0) {
      ChartAxisDescriptor axis_descriptor =
        _chart_descriptor.getAxes().get(0);
      if (axis_descriptor.isFixedRange()) {
        axis0.setAutoRange(false);
        axis0.setRange(axis_descriptor.getRangeMin(),
                       axis_descriptor.getRangeMax());
      } else {
        // POSITIVE keeps the auto range from going below zero.
        axis0.setRangeType(RangeType.POSITIVE);
        axis0.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
      }
    } else {
      axis0.setRangeType(RangeType.POSITIVE);
    }
    if (_chart_descriptor.isShowAxisLabels()) {
      axis0.setLabel(getAxisLabel(0));
    }
    axis0.setStandardTickUnits(getTickUnits(0));
    setAxisAppearance(axis0);

    // Add Marker elements
    for (MarkerDescriptor marker_descriptor : _chart_descriptor.getMarkers()) {

      // The marker value must be non-null.
      Marker marker = new ValueMarker(marker_descriptor._value.doubleValue());

      // Other settings
      marker.setLabelOffsetType(LengthAdjustmentType.EXPAND);
      marker.setPaint(marker_descriptor._color);
      marker.setLabel(marker_descriptor._description);
      // Range marker labels sit at top left; domain marker labels sit at top right with text
      // running right.
      if (marker_descriptor._y_axis) {
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
      } else {
        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
      }

      // Make the line dashed
      marker.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
                                          BasicStroke.JOIN_ROUND, 1.0f,
                                          new float[] {5.0f}, 0.0f));
      if (marker_descriptor._y_axis) {
        // The marker goes to the first dataset on the marker's axis.  That
        // index corresponds to the position in _item[].
        int dataset_index = 0;
        // If no item uses the marker's axis, the marker goes to dataset 0.
        for (int i=0; i<_item.length; i++) {
          if (_item[i]._axis == marker_descriptor._yaxis_index) {
            dataset_index = i;
            break;
          }
        }
        // A range marker is tied to a dataset index so it is drawn against that dataset's range
        // axis.
        plot.addRangeMarker(dataset_index, marker, Layer.FOREGROUND);
      } else {
        plot.addDomainMarker(marker);
      }
    }

    // Format the x axis as a duration for elapsed time charts, otherwise as
    // integers.
    ValueAxis x_axis = plot.getDomainAxis();
    // For elapsed time the x axis is normally a DateAxis from the time series factory. The
    // NumberAxis branch covers any other axis type.
    if (_chart_descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME)) {
      if (x_axis instanceof DateAxis) {
        DateAxis time_axis = (DateAxis) x_axis;
        time_axis.setDateFormatOverride(new DurationFormat(4));

      } else if (x_axis instanceof NumberAxis) {
        NumberAxis number_axis = (NumberAxis) x_axis;
        number_axis.setNumberFormatOverride(new DurationFormat2(4));

      }

    } else {
      x_axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    }
    setAxisAppearance(x_axis);

    // maintain an array of whether each axis is a percentage
    boolean[] axis_is_percentage = { true, true, true, true };

    // Turn off auto-range -- we will set it back on at the end.
    plot.getRangeAxis().setAutoRange(false);

    // Set datasets and renderers.
    for (int i=0; i<datasets.length; i++) {
      XYDataset dataset = datasets[i];
      // Dataset, renderer and _item share index i. Markers and axis mapping below rely on this.
      plot.setDataset(i, dataset);
      plot.setRenderer(i, createRenderer(i));
    }
    // set up any range axis (y-axis)
    for (int i=0; i<datasets.length; i++) {
      XYDataset dataset = datasets[i];
      int axis_num = _item[i]._axis;
      // Only the first item on an axis creates it, so later items reuse its range and label
      // settings. Axis 0 already exists from ChartFactory and is configured above.
      if (plot.getRangeAxis(axis_num) == null) {
        // Create the axis
        NumberAxis axis = new NumberAxis();
        axis.setAutoRange(false);
        axis.setStandardTickUnits(getTickUnits(axis_num));
        if (_chart_descriptor.getAxes().size() > axis_num) {
          ChartAxisDescriptor axis_descriptor =
            _chart_descriptor.getAxes().get(axis_num);
          if (axis_descriptor.isFixedRange()) {
            axis.setAutoRange(false);
            axis.setRange(axis_descriptor.getRangeMin(),
                          axis_descriptor.getRangeMax());
          } else {
            axis.setAutoRange(true);
            axis.setRangeType(RangeType.POSITIVE);
            axis.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
          }
        } else {
          // No axis descriptor: use auto ranging.
          axis.setAutoRange(true);
          axis.setRangeType(RangeType.POSITIVE);
        }
        // The trailing false suppresses the change event, since more settings follow.
        plot.setRangeAxis(axis_num, axis, false);
        // Odd axis numbers go on the right, even ones on the left.
        if (axis_num == 1 ||
            axis_num == 3) {
          plot.setRangeAxisLocation(axis_num, AxisLocation.BOTTOM_OR_RIGHT);
        } else {
          plot.setRangeAxisLocation(axis_num, AxisLocation.TOP_OR_LEFT);
        }
        if (_chart_descriptor.isShowAxisLabels()) {
          if (_chart_descriptor.getAxes() != null &&
              _chart_descriptor.getAxes().size() > axis_num &&
              _chart_descriptor.getAxes().get(axis_num) != null &&
              _chart_descriptor.getAxes().get(axis_num).getLabel() != null) {
            // Use the label of the axis descriptor.
            axis.setLabel(_chart_descriptor.getAxes().get(axis_num).getLabel());
          } else {
            // Fall back to the item name.
            axis.setLabel(_item[i]._name);
          }
        } else {
          // With axis labels turned off, a non-null label from the subclass is still applied.
          String label = getAxisLabel(axis_num);
          if (label != null) {
            axis.setLabel(label);
          }
        }
      }

      // An axis is only a percentage axis if all of its items are percentages.
      if (! _item[i]._percentage) {
        axis_is_percentage[axis_num] = false;
      }

      setAxisAppearance(plot.getRangeAxis(axis_num));

      plot.mapDatasetToRangeAxis(i, axis_num);
    }

    // Set percentage ranges
    for (int i=0; i<axis_is_percentage.length; i++) {
      if (axis_is_percentage[i]) {
        ValueAxis axis = plot.getRangeAxis(i);
        if (axis != null) {
          axis.setRange(0, 100);
        }
      }
    }

    // Turn auto range back on, unless axis 0 has a fixed or percentage range.
    if (! axis_is_percentage[0] &&
        ! (_chart_descriptor.getAxes().size() > 0 &&
           _chart_descriptor.getAxes().get(0).isFixedRange())) {
      plot.getRangeAxis().setAutoRange(true);
    }

    return chart;
  } // createChart()


  /**
   * Common method for use in coloring axis lines and text throughout the app
   * so that we ensure a consistent appearance.
   *
   * @param axis_color The color to make all axis text.
   */
  public static void setAxisAppearance(Axis axis, Color axis_color)
  {
    axis.setLabelPaint(axis_color); // top-level title
    axis.setLabelFont(BOLD_FONT);
    Color axis_line_color = new Color(200, 200, 200);
    axis.setAxisLinePaint(axis_line_color); // axis line
    axis.setTickLabelPaint(axis_color); // tick labels, e.g. "10, 20, 30"
    axis.setTickLabelFont(FONT);
    axis.setTickMarkPaint(axis_line_color); // tick marks
  } // setAxisAppearance()


  public static void setAxisAppearance(Axis axis)
  {
    setAxisAppearance(axis, FONT_COLOR);
  } // setAxisAppearance()


  /**
   * Creates one dataset per chart item, each holding a single series built
   * from the samples of the item's metric sets.  Rolling charts get a
   * listener attached to each series.
   *
   * @return One XYDataset per chart item.
   */
  private XYDataset[] createDatasets()
  {
    // There is one collection, holding one series, per item, so dataset indexes match _item
    // indexes.
    XYSeriesCollection[] datasets = new XYSeriesCollection[_item.length];

    for (int item_index=0; item_index<_item.length; item_index++) {
      datasets[item_index] = new XYSeriesCollection();
      XYSeries series = new XYSeries(_item[item_index]._name);
      // Rolling charts keep only a limited number of points.
      if (_chart_descriptor.isRollingChart()) {
        // Once the maximum is reached, each new point drops the oldest one.
        series.setMaximumItemCount(_chart_descriptor.getMaxRollingPoints());
      }
      // Add data, sample by sample, until no set has a sample left.
      int sample_num = 0;
      // Samples are interleaved by index: sample 0 of every set, then sample 1 of every set, and
      // so on. The loop stops at the first index that no set has. For example, sets holding 3 and
      // 5 samples run indexes 0 to 5, stop at 5 and add 8 points.
      for (; true; sample_num++) {
        int number_samples_processed = 0;
        for (IMetricSet set : _item[item_index]._set) {
          ISample sample;
          try {
            sample = set.getSampleList().get(sample_num);
            // The count rises before the sample is added, so a sample whose add throws still keeps
            // the loop going. Only a missing index in every set ends it.
            number_samples_processed ++;
            addSampleToChartSeries(this, sample, _item[item_index], series, true);
          } catch (Exception e) {
            // No such sample in this set, or it could not be added.
          }
        }
        if (number_samples_processed <= 0) {
          break;
        }
      }
      if (_chart_descriptor.isRollingChart()) {
        // The listener is attached after the initial fill, so it only sees later samples.
        attachListener(series, _item[item_index]);
      }
      datasets[item_index].addSeries(series);
    }

    return datasets;
  } // createDatasets()


  /**
   * Adds every detailed duration of the sample to the series.  Listeners are
   * notified only with the last one, if at all.
   */
  public static void addDetailedDurationsToChartSeries(ISample sample,
                                                       ChartItemDescriptor item,
                                                       XYSeries series,
                                                       boolean notify)
  {
    DurationDetailMetric details =
        (DurationDetailMetric) sample.getMetric(item._y_metric_index);
    // A sample without the detail metric adds nothing.
    if (details == null) {
      return;
    }

    // Add every duration
    int i = 0;
    boolean done = false;
    while (i < details.getNumberDetails()) {
      // Each detail's timestamp is its x and its duration its y. Range and percentage checks are
      // not applied to detail points.
      int timestamp = details.getTimestamp(i);
      int duration = details.getDuration(i);
      i++;
      // done is true only on the last detail, so listeners get one change event per sample rather
      // than one per point. With 3 details, notify is passed as false, false, notify.
      done |= i >= details.getNumberDetails();
      addValueToChartSeries(sample, item, series, timestamp, duration, (notify && done));
    }
  } // addDetailedDurationsToChartSeries()


  /**
   * Adds the value of the item's metric in the sample to the series.  A
   * fixed range axis that the value falls outside of is switched to auto
   * range, and an item whose value is outside 0-100 is no longer treated as
   * a percentage.
   */
  public static void addSampleToChartSeries(WpiChart chart,
                                            ISample sample,
                                            ChartItemDescriptor item,
                                            XYSeries series, boolean notify)
  {
    Object data = sample.getMetric(item._y_metric_index);
    if (data instanceof DurationDetailMetric) {
      addDetailedDurationsToChartSeries(sample, item, series, notify);
      return;
    }

    // A missing or non-numeric x metric throws IllegalArgumentException. Inside createDatasets
    // that exception is swallowed and the point is skipped.
    Object x_data = sample.getMetric(item._x_metric_index);
    Number x;
    if (x_data instanceof Number) {
      x = (Number) x_data;
    } else if (x_data instanceof NumericMetric) {
      x = ((NumericMetric) x_data).getValue();
    } else {
      throw new IllegalArgumentException("The x-axis metric values must be Number or NumericMetric objects.");
    }
    // The y metric must be a Number here. DurationDetailMetric is handled above; any other type
    // throws ClassCastException.
    Number y = (Number) data;
    if (x != null &&
        y != null) {
      try {
        ArrayList<ChartAxisDescriptor> axis_descriptors = chart.getChartDescriptor().getAxes();
        // Items on an axis with no descriptor leave the ranges alone.
        if (axis_descriptors.size() > item._axis) {
          ChartAxisDescriptor axis_descriptor = axis_descriptors.get(item._axis);
          if (axis_descriptor.isFixedRange() &&
              (y.doubleValue() > axis_descriptor.getRangeMax() ||
               y.doubleValue() < axis_descriptor.getRangeMin()))
          {
            // This changes the shared axis descriptor, not just this chart. After one out-of-range
            // value, later charts built from it auto-range too.
            axis_descriptor.setAutoRange();
          }
        }
      } catch (IndexOutOfBoundsException iob) {
        // No axis descriptor for this axis => ignore
      }

      // Clearing the flag changes the shared item for good. One value outside 0-100, such as 150,
      // stops the item from counting as a percentage for the rest of its life.
      if (item._percentage &&
          (y.doubleValue() < 0.0 || y.doubleValue() > 100.0)) {
        item._percentage = false;
      }

      addValueToChartSeries(sample, item, series, x, y, notify);
    }
  } // addSampleToChartSeries()


  private static void addValueToChartSeries(ISample sample,
                                            ChartItemDescriptor item,
                                            XYSeries series,
                                            Number x,
                                            Number y,
                                            boolean notify)
  {
    // A negative control index means no control metric. Otherwise a missing value or one at or
    // below zero drops the point.
    if (item._control_metric_index >= 0) {
      // Drop the point if the control metric is missing or not positive.
      Number control_sample_value = (Number) sample.getMetric(item._control_metric_index);
      if (control_sample_value == null) {
        return;
      }
      float control_value = control_sample_value.floatValue();
      if (control_value <= 0.0) {
        return;
      }
    }
    Number y_value = y;
    // Scaling goes through float, so the scaled y carries float precision. A scale of 0.001 turns
    // 2500 into 2.5.
    if (item._scale != 1.0F) {
      y_value = Float.valueOf(y.floatValue() * item._scale);
    }
    // Add it!
    series.add(x, y_value, notify);
  } // addValueToChartSeries()


  /**
   * Attaches a DataUpdater that keeps the series of a rolling chart current.
   */
  private void attachListener(XYSeries series, ChartItemDescriptor item)
  {
    // The list is created on the first rolling series.
    if (_listeners == null) {
      _listeners = new ArrayList<DataUpdater>();
    }
    synchronized (_listeners) {
      _listeners.add(new DataUpdater(this, series, item));
    }
  } // attachListener()


  public void destroy()
  {
    // This does nothing if no rolling series was ever attached.
    if (_listeners != null) {
      synchronized (_listeners) {
        for (DataUpdater updater : _listeners) {
          updater.destroy();
        }
      }
    }
  } // destroy()


  public Object getModificationLock()
  {
    return _modification_lock;
  } // getModificationLock()


  private Collection<DataUpdater> _listeners = null;

  /** Lock guarding modifications to this chart. */
  private final Object _modification_lock = new Object();

  /** Chart fonts, size 12 */
  private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
  private static final Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 12);

  /** Font color to use for chart text. */
  private static final Color FONT_COLOR = new Color(51, 51, 51);

  /**
   * Cache of decimal tick units, indexed by the number of decimal places.
   */
  private static SparseArrayList<TickUnits> DECIMAL_TICK_UNITS = new SparseArrayList<TickUnits>();


  /**
   * Results are cached per number of places in a static list shared by all charts, hence
   * synchronized. The leading-zero setting is read only when a count is first built.
   */
  private static synchronized TickUnitSource createDecimalTickUnits(int places)
  {
    // Check and retrieve from the local cache
    TickUnits tick_units;
    try {
      // A count never cached may throw here; that is treated as not cached.
      tick_units = DECIMAL_TICK_UNITS.get(places);
    } catch (Exception e) {
      // Invalid index
      tick_units = null;
    }
    if (tick_units != null) {
      return tick_units;
    }

    // Create a custom TickUnits
    tick_units = new TickUnits();
    DecimalFormat decimal_format_8 = new DecimalFormat("#,##0");
    DecimalFormat decimal_format_9 = new DecimalFormat("#,###,##0");
    DecimalFormat decimal_format_10 = new DecimalFormat("#,###,###,##0");
    // Integers
    tick_units.add(new NumberTickUnit(1, decimal_format_8));
    tick_units.add(new NumberTickUnit(10, decimal_format_8));
    tick_units.add(new NumberTickUnit(100, decimal_format_8));
    tick_units.add(new NumberTickUnit(1000, decimal_format_8));
    tick_units.add(new NumberTickUnit(10000, decimal_format_8));
    tick_units.add(new NumberTickUnit(100000, decimal_format_8));
    tick_units.add(new NumberTickUnit(1000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(10000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(100000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(1000000000, decimal_format_10));
    tick_units.add(new NumberTickUnit(10000000000.0, decimal_format_10));
    tick_units.add(new NumberTickUnit(100000000000.0, decimal_format_10));
    // Add 25, 250, 2500, etc.
    tick_units.add(new NumberTickUnit(25, decimal_format_8));
    tick_units.add(new NumberTickUnit(250, decimal_format_8));
    tick_units.add(new NumberTickUnit(2500, decimal_format_8));
    tick_units.add(new NumberTickUnit(25000, decimal_format_8));
    tick_units.add(new NumberTickUnit(250000, decimal_format_8));
    tick_units.add(new NumberTickUnit(2500000, decimal_format_9));
    tick_units.add(new NumberTickUnit(25000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(250000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(2500000000.0, decimal_format_10));
    tick_units.add(new NumberTickUnit(25000000000.0, decimal_format_10));
    tick_units.add(new NumberTickUnit(250000000000.0, decimal_format_10));
    // Add 5, 50, 500, etc.
    tick_units.add(new NumberTickUnit(5, decimal_format_8));
    tick_units.add(new NumberTickUnit(50, decimal_format_8));
    tick_units.add(new NumberTickUnit(500, decimal_format_8));
    tick_units.add(new NumberTickUnit(5000, decimal_format_8));
    tick_units.add(new NumberTickUnit(50000, decimal_format_8));
    tick_units.add(new NumberTickUnit(500000, decimal_format_8));
    tick_units.add(new NumberTickUnit(5000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(50000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(500000000, decimal_format_9));
    tick_units.add(new NumberTickUnit(5000000000.0, decimal_format_10));
    tick_units.add(new NumberTickUnit(50000000000.0, decimal_format_10));
    tick_units.add(new NumberTickUnit(500000000000.0, decimal_format_10));
    // Decimal places
    String format_string;
    // With leading zeroes 0.5 shows as "0.5", without as ".5".
    if (SystemProperties.getInstance().isShowLeadingZeroesEnabled()) {
      format_string = "0.";
    } else {
      format_string = "#.";
    }
    float dec_value_1 = 1;
    float dec_value_25 = 25;
    float dec_value_5 = 5;
    // Each pass adds one more place. For places=2 the units are 0.1, 2.5 and 0.5 with "#.0", then
    // 0.01, 0.25 and 0.05 with "#.00".
    for (int n=1; n<=places; n++) {
      format_string += "0";
      DecimalFormat decimal_format = new DecimalFormat(format_string);
      dec_value_1 /= 10;
      dec_value_25 /= 10;
      dec_value_5 /= 10;
      tick_units.add(new NumberTickUnit(dec_value_1, decimal_format));
      tick_units.add(new NumberTickUnit(dec_value_25, decimal_format));
      tick_units.add(new NumberTickUnit(dec_value_5, decimal_format));
    }
    DECIMAL_TICK_UNITS.set(places, tick_units);
    return tick_units;
  } // createDecimalTickUnits()


  /** Cached tick units for duration axes. */
  private static TickUnits DURATION_TICK_UNITS = null;
  /**
   * Built once and cached, so a later change to the leading-zero setting does not affect duration
   * axes.
   */
  private static synchronized TickUnitSource createDurationTickUnits()
  {
    if (DURATION_TICK_UNITS != null) {
      return DURATION_TICK_UNITS;
    }

    TickUnits tick_units = new TickUnits();
    // Millisecond values; without leading zeroes the format changes with
    // the size of the unit.
    DurationFormat2 duration_format = new DurationFormat2(2);
    tick_units.add(new NumberTickUnit(1, duration_format));
    tick_units.add(new NumberTickUnit(2, duration_format));
    tick_units.add(new NumberTickUnit(5, duration_format));
    if (! SystemProperties.getInstance().isShowLeadingZeroesEnabled()) {
      duration_format = new DurationFormat2(0);
    }
    tick_units.add(new NumberTickUnit(10, duration_format));
    tick_units.add(new NumberTickUnit(20, duration_format));
    tick_units.add(new NumberTickUnit(50, duration_format));
    if (! SystemProperties.getInstance().isShowLeadingZeroesEnabled()) {
      duration_format = new DurationFormat2(5);
    }
    tick_units.add(new NumberTickUnit(100, duration_format));
    tick_units.add(new NumberTickUnit(200, duration_format));
    tick_units.add(new NumberTickUnit(500, duration_format));
    if (! SystemProperties.getInstance().isShowLeadingZeroesEnabled()) {
      duration_format = new DurationFormat2(3);
    }
    tick_units.add(new NumberTickUnit(1000, duration_format));
    tick_units.add(new NumberTickUnit(2000, duration_format));
    tick_units.add(new NumberTickUnit(5000, duration_format));
    tick_units.add(new NumberTickUnit(10000, duration_format));
    tick_units.add(new NumberTickUnit(20000, duration_format));
    tick_units.add(new NumberTickUnit(30000, duration_format));
    if (! SystemProperties.getInstance().isShowLeadingZeroesEnabled()) {
      duration_format = new DurationFormat2(4);
    }
    tick_units.add(new NumberTickUnit(60000, duration_format));
    tick_units.add(new NumberTickUnit(120000, duration_format));
    tick_units.add(new NumberTickUnit(360000, duration_format));
    tick_units.add(new NumberTickUnit(600000, duration_format));
    if (! SystemProperties.getInstance().isShowLeadingZeroesEnabled()) {
      duration_format = new DurationFormat2(1);
    }
    tick_units.add(new NumberTickUnit(3600000, duration_format));
    tick_units.add(new NumberTickUnit(12000000, duration_format));
    tick_units.add(new NumberTickUnit(36000000, duration_format));
    tick_units.add(new NumberTickUnit(60000000, duration_format));

    DURATION_TICK_UNITS = tick_units;
    return DURATION_TICK_UNITS;
  } // createDurationTickUnits()


  /** Cached tick units for bandwidth axes. */
  private static TickUnits BANDWIDTH_TICK_UNITS = null;
  /**
   * Built once and cached, so the bits setting in force at first use applies for the life of the
   * class.
   */
  private static synchronized TickUnitSource createBandwidthTickUnits()
  {
    if (BANDWIDTH_TICK_UNITS != null) {
      return BANDWIDTH_TICK_UNITS;
    }

    TickUnits tick_units = new TickUnits();

    // Bits are shown with a base of 1000, bytes with a base of 1024.
    boolean show_in_kbps = SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled();
    BandwidthFormat bandwidth_format = new BandwidthFormat(! show_in_kbps);

    long vt_power = 1;
    long bw_power = 1;
    // There are 4 bands of 3 decimal steps, each starting at a power of the base. For bytes that
    // gives 1, 10, 100, 1024, 10240, 102400, 1048576 and so on, 12 units in all.
    for (int f=0; f<=3; f++) {
      bw_power = vt_power;
      for (int i=0; i<=2; i++) {
        tick_units.add(new NumberTickUnit(bw_power, bandwidth_format));
        bw_power *=    10;
      }
      if (show_in_kbps) {
        vt_power *= 1000;
      } else {
        vt_power *= 1024;
      }
    }

    BANDWIDTH_TICK_UNITS = tick_units;
    return BANDWIDTH_TICK_UNITS;
  } // createBandwidthTickUnits()

}
