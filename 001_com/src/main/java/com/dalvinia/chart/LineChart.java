/*
 * Builds a JFreeChart line chart with one dataset per chart item and up to four range axes,
 * numbered 0 to 3. createChart first fills the datasets by reading every item's metric sets sample
 * by sample. It then chooses a time-series or XY chart from the x metric and sets up axis 0 and
 * the markers. Extra range axes are created the first time an item refers to them, and each
 * dataset is mapped to its axis. Tick units depend on the renderers of the items on each axis and
 * are built once, then cached in synchronized static fields. The static addSampleToChartSeries may
 * change the item's _percentage flag and the axis descriptor, and those changes affect how axes
 * are later ranged.
 */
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
 * Subclasses supply the axis labels and per-dataset renderers; item index i is also dataset index
 * i and renderer index i throughout createChart.
 */
public abstract class LineChart implements WpiChart
{
   /**
    * The items array is kept as passed in, and its order fixes the dataset and renderer indexes.
    */
   public LineChart(ChartDescriptor chart_descriptor, ChartItemDescriptor[] items)
   {
      _chart_descriptor = chart_descriptor;
      _item = items;
   }

   @Override
   public ChartDescriptor getChartDescriptor()
   {
      return _chart_descriptor;
   }

   @Override
   public int getNumberChartItemDescriptors()
   {
      return _item.length;
   }

   @Override
   public ChartItemDescriptor getChartItemDescriptor(int index)
   {
      return _item[index];
   }

   public int getNumberDatasources()
   {
      return 1;
   }

   /**
    * Returns the largest _decimal_places among items whose _axis matches, or 0 when no item uses
    * that axis; for example, items on axis 1 with 2 and 3 places give 3.
    */
   public int getNumberDecimalPlaces(int axis_num)
   {
      int num_places = 0;
      for (int i=0; i<_item.length; i++)
      {
         if (_item[i]._axis == axis_num && _item[i]._decimal_places > num_places)
            num_places = _item[i]._decimal_places;
      }
      return num_places;
   }

   /**
    * An axis gets duration or bandwidth ticks only if every item on it uses that renderer type.
    * Otherwise it gets decimal ticks with the most places any DecimalRenderer on it asks for, or
    * integer ticks. Example: one DurationRenderer plus a DecimalRenderer with 2 places gives
    * decimal ticks with 2 places.
    */
   private TickUnitSource getTickUnits(int axis_num)
   {
      boolean is_duration = true;
      boolean is_bandwidth = true;
      int number_decimal_places = 0;
      for (int i=0; i<_item.length; i++)
      {
         ChartItemDescriptor chart_item_descriptor = _item[i];
         if (chart_item_descriptor._axis == axis_num)
         {
            MetricRenderer renderer = chart_item_descriptor._metric_def.getRenderer();
            if (!(renderer instanceof DurationRenderer))
               is_duration = false;
            if (!(renderer instanceof BandwidthRenderer))
               is_bandwidth = false;

            if (renderer instanceof DecimalRenderer)
            {
               DecimalRenderer decimal_renderer = (DecimalRenderer)renderer;
               if (decimal_renderer.getNumberPlaces() > number_decimal_places)
                  number_decimal_places = decimal_renderer.getNumberPlaces();
            }
         }
      }
      // Duration is tested before bandwidth, so an axis with no items, where both flags stay true,
      // gets duration ticks.
      if (is_duration)
         return(createDurationTickUnits());
      else if (is_bandwidth)
         return(createBandwidthTickUnits());
      else if (number_decimal_places > 0)
         return(createDecimalTickUnits(number_decimal_places));
      else
         return(NumberAxis.createIntegerTickUnits());
   }

   /** This should be overridden in the subclass to return the appropriate labels for the different
    value axes. */
   protected abstract String getAxisLabel(int axis_num);

   /** This should be overridden in the subclass to return the appropriate XYItemRenderer for the
    dataset at index. It should set all of the necessary renderer options, including the paint. */
   protected abstract XYItemRenderer createRenderer(int index);

   /**
    * Returns null when there are no items, because datasets[0] is needed to build the chart.
    * Datasets are filled before any axis is configured, so fixed-range descriptors may already
    * have been switched to auto range by out-of-range samples.
    */
   @Override
   public JFreeChart createChart(Color background)
   {
      // Create the datasets
      XYDataset[] datasets = createDatasets();

      if (datasets.length == 0)
         return null;

      // Create the chart
      JFreeChart chart;
      // An ELAPSED_TIME x metric gives a time-series chart without axis titles; any other metric
      // gives a vertical XY line chart whose x title is the metric's name.
      if (_chart_descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME))
      {
         chart = ChartFactory.createTimeSeriesChart(
            null,
            null,
            null,
            datasets[0],
            _chart_descriptor.isShowLegend(),               // include legend
            true,                    // tooltips
            false                    // URLs
         );
      }
      else
      {
         String xaxis_label = _chart_descriptor.getXAxisMetric().getName();
         chart = ChartFactory.createXYLineChart(
            null,
            xaxis_label,
            null,
            datasets[0],
            PlotOrientation.VERTICAL,
            _chart_descriptor.isShowLegend(),
            true,                    // tooltips
            false                    // URLs
         );
      }

      // Set general chart properties
      chart.setBackgroundPaint(background);

      // Set legend properties
      LegendTitle legend = chart.getLegend();
      // The legend is null when the descriptor turns it off, so styling is skipped.
      if (legend != null)
      {
         legend.setItemPaint(FONT_COLOR);
         legend.setItemFont(BOLD_FONT);
         legend.setBorder(new BlockBorder(FONT_COLOR));
      }

      // Set plot properties
      XYPlot plot = (XYPlot)chart.getPlot();
      plot.setBackgroundPaint(Color.white);
      plot.setAxisOffset(new RectangleInsets(5, 5, 5, 5));
      plot.setDomainGridlinePaint(Color.lightGray);
      plot.setRangeGridlinePaint(Color.lightGray);

      // Set the axis properties
      NumberAxis axis0 = (NumberAxis)plot.getRangeAxis(0);
      // Axis 0 is created by the factory. A fixed-range descriptor pins it to min and max;
      // otherwise it is limited to positive values and may include zero.
      if (_chart_descriptor.getAxes().size() > 0)
      {
         ChartAxisDescriptor axis_descriptor = _chart_descriptor.getAxes().get(0);
         if (axis_descriptor.isFixedRange())
         {
            axis0.setAutoRange(false);
            axis0.setRange(axis_descriptor.getRangeMin(), axis_descriptor.getRangeMax());
         }
         else
         {
            axis0.setRangeType(RangeType.POSITIVE);
            axis0.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
         }
      }
      else
      {
         axis0.setRangeType(RangeType.POSITIVE);
      }
      if (_chart_descriptor.isShowAxisLabels())
         axis0.setLabel(getAxisLabel(0));
      // Tick units are chosen from the renderers of the items on axis 0.
      axis0.setStandardTickUnits(getTickUnits(0));
      setAxisAppearance(axis0);

      // Add the marks
      for (MarkerDescriptor marker_descriptor : _chart_descriptor.getMarkers())
      {
         // The marker's label is offset outward so it sits outside the marker line.
         Marker marker = new ValueMarker(marker_descriptor._value.doubleValue());
         marker.setLabelOffsetType(LengthAdjustmentType.EXPAND);
         marker.setPaint(marker_descriptor._color);
         marker.setLabel(marker_descriptor._description);
         // Range-marker labels anchor at the top left with text rising above; domain-marker labels
         // anchor at the top right with text hanging below.
         if (marker_descriptor._y_axis)
         {
            marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
         }
         else
         {
            marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
            marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
         }
         // Dashed stroke: 5-unit dashes and gaps, width 1, round caps and joins.
         marker.setStroke(new BasicStroke(
            1.0f,
            BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND,
            1.0f,
            new float[]{5.0f},
            0.0f
         ));
         // Range markers are attached to the renderer of the first item on the marker's axis, or
         // renderer 0 if none matches. Example: item axes [0, 1, 1] with _yaxis_index 1 give index
         // 1.
         if (marker_descriptor._y_axis)
         {
            // Find the data set index for this axis
            int dataset_index = 0;
            for (int i=0; i<_item.length; i++)
            {
               if (_item[i]._axis == marker_descriptor._yaxis_index)
               {
                  dataset_index = i;
                  break;
               }
            }
            plot.addRangeMarker(dataset_index, marker, Layer.FOREGROUND);
         }
         else
            plot.addDomainMarker(marker);
      }

      // Set x-axis properties
      ValueAxis x_axis = plot.getDomainAxis();
      // The domain axis may be a DateAxis or a NumberAxis, so each gets its own elapsed-time
      // formatter; any other axis type keeps its default format.
      if (_chart_descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME))
      {
         if (x_axis instanceof DateAxis)
         {
            DateAxis time_axis = (DateAxis)x_axis;
            time_axis.setDateFormatOverride(new DurationFormat(4));
         }
         // The domain axis may also be a NumberAxis
         else if (x_axis instanceof NumberAxis)
         {
            NumberAxis number_axis = (NumberAxis)x_axis;
            number_axis.setNumberFormatOverride(new DurationFormat2(4));
         }
      }
      else
      {
         // Set the x axis to be integer values...
         x_axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
      }
      // The domain axis shares the grey label and tick styling used for the range axes.
      setAxisAppearance(x_axis);

      // Set each dataset in the plot...
      boolean[] axis_is_percentage = { true, true, true, true };
      // Axis 0 is kept off auto range while datasets and axes are attached. Unless it has a fixed or
      // percentage range, it is switched back on after mapping, so the range is computed once over all data.
      plot.getRangeAxis().setAutoRange(false);
      // Create the renderers first and associate with the datasets so that the renderers
      // are setup before we start plotting information on there.
      for (int i=0; i<datasets.length; i++)
      {
         // Every dataset and renderer is set before any range axis is created or mapped, so each
         // renderer exists when mapping starts.
         XYDataset dataset = datasets[i];
         plot.setDataset(i, dataset);
         plot.setRenderer(i, createRenderer(i));
      }
      // Second pass: creates each missing range axis and maps dataset i to the axis named by its
      // item.
      for (int i=0; i<datasets.length; i++)
      {
         XYDataset dataset = datasets[i];

         // Get the axis for this dataset
         int axis_num = _item[i]._axis;

         // Only create a new axis if this is the first dataset associated with this axis.
         if (plot.getRangeAxis(axis_num) == null)
         {
            // create a new value axis
            NumberAxis axis = new NumberAxis();
            // A new axis starts with auto range off; only the non-fixed branches below turn it on.
            axis.setAutoRange(false);
            axis.setStandardTickUnits(getTickUnits(axis_num));
            // Descriptors are looked up by axis number; an axis with no descriptor is auto-ranged
            // over positive values.
            if (_chart_descriptor.getAxes().size() > axis_num)
            {
               ChartAxisDescriptor axis_descriptor = _chart_descriptor.getAxes().get(axis_num);
               if (axis_descriptor.isFixedRange())
               {
                  axis.setAutoRange(false);
                  axis.setRange(axis_descriptor.getRangeMin(), axis_descriptor.getRangeMax());
               }
               else
               {
                  axis.setAutoRange(true);
                  axis.setRangeType(RangeType.POSITIVE);
                  axis.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
               }
            }
            else
            {
               axis.setAutoRange(true);
               axis.setRangeType(RangeType.POSITIVE);
            }
            // notify is false, so adding the axis sends no change event during setup.
            plot.setRangeAxis(axis_num, axis, false);
            // Odd axis numbers go on the right or bottom and even ones on the left or top; for
            // example, axis 2 goes left.
            if (axis_num == 1 || axis_num == 3)
               plot.setRangeAxisLocation(axis_num, AxisLocation.BOTTOM_OR_RIGHT);
            else
               plot.setRangeAxisLocation(axis_num, AxisLocation.TOP_OR_LEFT);
            // The descriptor's label wins; otherwise the axis is titled with the name of the first
            // item that created it. When axis labels are hidden, a non-null subclass label is
            // still applied.
            if (_chart_descriptor.isShowAxisLabels())
            {
               if (_chart_descriptor.getAxes() != null &&
                   _chart_descriptor.getAxes().size() > axis_num &&
                   _chart_descriptor.getAxes().get(axis_num) != null &&
                   _chart_descriptor.getAxes().get(axis_num).getLabel() != null)
               {
                  axis.setLabel(_chart_descriptor.getAxes().get(axis_num).getLabel());
               }
               else
                  axis.setLabel(_item[i]._name);
            }
            else
            {
               String label = getAxisLabel(axis_num);
               if (label != null)
                  axis.setLabel(label);
            }
         }

         // One non-percentage item on an axis is enough to stop it being forced to 0 to 100.
         if (_item[i]._percentage == false)
            axis_is_percentage[axis_num] = false;

         // Reapplied on every pass, even when the axis already existed.
         setAxisAppearance(plot.getRangeAxis(axis_num));

         // Map dataset 'i' to its range axis
         plot.mapDatasetToRangeAxis(i, axis_num);
      }

      // Any existing axis whose items are all percentages is pinned to 0 to 100, overriding a
      // fixed descriptor range. Axis 0 always exists, so if no item maps to it, it also gets 0 to
      // 100.
      for (int i=0; i<axis_is_percentage.length; i++)
      {
         if (axis_is_percentage[i] == true)
         {
            ValueAxis axis = plot.getRangeAxis(i);
            if (axis != null)
               axis.setRange(0, 100);
         }
      }
      // Auto range for axis 0 is restored only when it is neither a percentage axis nor fixed by
      // its descriptor.
      if (!axis_is_percentage[0] &&
          !(_chart_descriptor.getAxes().size() > 0 && _chart_descriptor.getAxes().get(0).isFixedRange()))
         plot.getRangeAxis().setAutoRange(true);

      return chart;
   }

   /**
    * Applies one colour to the label, axis line, tick labels and tick marks, with the bold font
    * for the label.
    */
   public static void setAxisAppearance(Axis axis, Color color)
   {
      axis.setLabelPaint(color);
      axis.setLabelFont(BOLD_FONT);
      axis.setAxisLinePaint(color);
      axis.setTickLabelPaint(color);
      axis.setTickLabelFont(FONT);
      axis.setTickMarkPaint(color);
   }

   /**
    * Uses the shared grey FONT_COLOR.
    */
   public static void setAxisAppearance(Axis axis)
   {
      setAxisAppearance(axis, FONT_COLOR);
   }

   /**
    * Builds one collection per item holding a single series named after the item. Rolling charts
    * cap the series length, and XYSeries drops its oldest points once that cap is passed.
    */
   private XYDataset[] createDatasets()
   {
      XYSeriesCollection datasets[] = new XYSeriesCollection[_item.length];
      for (int item_index=0; item_index<_item.length; item_index++)
      {
         datasets[item_index] = new XYSeriesCollection();
         XYSeries series = new XYSeries(_item[item_index]._name);
         if (_chart_descriptor.isRollingChart())
            series.setMaximumItemCount(_chart_descriptor.getMaxRollingPoints());
         // Samples are read index by index across all of the item's sets, and reading stops at the
         // first index no set has. Example: sets of 3 and 5 samples add 8 points over indexes 0 to
         // 4, the last two rounds coming only from the second set.
         int sample_num = 0;
         int number_samples_processed;
         do
         {
            number_samples_processed = 0;
            for (IMetricSet set : _item[item_index]._set)
            {
               try
               {
                  // The count rises only after get succeeds, so a sample that fails later in
                  // addSampleToChartSeries still keeps the loop going.
                  ISample sample = set.getSampleList().get(sample_num);
                  number_samples_processed++;
                  addSampleToChartSeries(this, sample, _item[item_index], series, true);
               }
               catch (Exception ignore)
               {
                  // No usable sample at this index in this set
               }
            }
            sample_num++;
         }
         while (number_samples_processed > 0);

         // Add a listener to update the series when the data source(s) changes
         if (_chart_descriptor.isRollingChart())
            attachListener(series, _item[item_index]);

         // Add the series to the XYDataset
         datasets[item_index].addSeries(series);
      }
      return datasets;
   }

   /**
    * Adds one point per detail, using the detail's timestamp as x and its duration as y, and
    * returns without adding anything when the metric is null. Only the last addition may notify
    * listeners, so the series sends a single change event; with 3 details the notify flags are
    * false, false, then notify.
    */
   public static void addDetailedDurationsToChartSeries(ISample sample, final ChartItemDescriptor item, XYSeries series, boolean notify)
   {
      DurationDetailMetric details = (DurationDetailMetric)sample.getMetric(item._y_metric_index);
      if (details == null)
         return;
      boolean done = false;
      for (int i=0; i<details.getNumberDetails(); i++)
      {
         int timestamp = details.getTimestamp(i);
         int duration = details.getDuration(i);

         // done turns true only at the last detail index.
         done |= (i >= (details.getNumberDetails()-1));
         addValueToChartSeries(sample, item, series, timestamp, duration, notify && done);
      }
   }

   /**
    * Turns one sample into at most one point, or into many when the y metric holds duration
    * details. When a fixed-range axis descriptor or the item's percentage flag does not fit the
    * value, this method changes them.
    */
   public static void addSampleToChartSeries(WpiChart chart, ISample sample, final ChartItemDescriptor item, XYSeries series, boolean notify)
   {
      // See if we have a DurationDetailMetric object for this chart including all of the individual
      // durations for subITR's (e.g., individual images or other resources on a page).
      Object data = sample.getMetric(item._y_metric_index);
      if (data instanceof DurationDetailMetric)
      {
         addDetailedDurationsToChartSeries(sample, item, series, notify);
         return;
      }

      Number x_sample_value;
      Object x_data = sample.getMetric(item._x_metric_index);
      // Any other x type throws IllegalArgumentException; createDatasets catches it and skips the
      // sample.
      if (x_data instanceof Number)
         x_sample_value = (Number)x_data;
      else if (x_data instanceof NumericMetric)
         x_sample_value = ((NumericMetric)x_data).getValue();
      else
         throw new IllegalArgumentException("The x-axis metric values must be Number or NumericMetric objects.");

      // The y metric must be a Number here, since the detail case has already returned; a null x
      // or y drops the sample.
      Number y_sample_value = (Number)data;
      if (x_sample_value == null || y_sample_value == null)
         return;

      // Switch a fixed-range axis to auto range when the value falls outside of its range.
      try
      {
         // Shared descriptor state: one y value outside a fixed [min, max] switches that axis to
         // auto range. Example: range 0 to 50 and y = 72 switch it.
         ArrayList<ChartAxisDescriptor> axis_descriptors = chart.getChartDescriptor().getAxes();
         if (axis_descriptors.size() > item._axis)
         {
            ChartAxisDescriptor axis_descriptor = axis_descriptors.get(item._axis);
            if (axis_descriptor.isFixedRange())
            {
               if (y_sample_value.doubleValue() > axis_descriptor.getRangeMax() ||
                  y_sample_value.doubleValue() < axis_descriptor.getRangeMin())
               {
                  axis_descriptor.setAutoRange();
               }
            }
         }
      }
      catch (IndexOutOfBoundsException outofbounds)
      {
         // Ignore
      }

      // A value below 0 or above 100 clears the item's percentage flag for good. Example: y = 120
      // stops its axis being forced to 0 to 100.
      if (item._percentage == true && (y_sample_value.doubleValue() < 0 || y_sample_value.doubleValue() > 100))
         item._percentage = false;

      addValueToChartSeries(sample, item, series, x_sample_value, y_sample_value, notify);
   }

   /**
    * Applies the item's control gate and scale, then adds the point, which notifies listeners only
    * when notify is true.
    */
   private static void addValueToChartSeries(ISample sample, final ChartItemDescriptor item, XYSeries series, Number x_sample_value, Number y_sample_value, boolean notify)
   {
      // Check if we should display this sample using the controlling metric
      if (item._control_metric_index >= 0)
      {
         Number control_sample_value = (Number)sample.getMetric(item._control_metric_index);
         if (control_sample_value == null)
            return;
         else if (control_sample_value.floatValue() <= 0.0f)
            return;
      }

      // Scale the y axis value if necessary.
      Number y_value = y_sample_value;
      // Scaling is done in float arithmetic, so with any scale other than 1 the value becomes a
      // Float. Example: 2500 × 0.001 gives 2.5. A scale of 1 keeps the original Number.
      if (item._scale != 1.0f)
         y_value = y_sample_value.floatValue() * item._scale;
      
      series.add(x_sample_value, y_value, notify);
   }

   /**
    * Creates the list on first use, then adds the updater while holding the list's lock.
    */
   private void attachListener(XYSeries series, ChartItemDescriptor item)
   {
      if (_listeners == null)
         _listeners = new ArrayList<DataUpdater>();

      synchronized(_listeners)
      {
         _listeners.add(new DataUpdater(this, series, item));
      }
   }

   /**
    * Destroys each updater under the list lock; the list itself is kept.
    */
   @Override
   public void destroy()
   {
      if (_listeners != null)
      {
         synchronized(_listeners)
         {
            for (DataUpdater updater : _listeners)
               updater.destroy();
         }
      }
   }

   /**
    * Returns a per-chart lock object that callers synchronize on; nothing in this class locks on
    * it.
    */
   @Override
   public Object getModificationLock()
   {
      return _modification_lock;
   }

   protected ChartItemDescriptor[] _item;
   protected ChartDescriptor _chart_descriptor;
   private Collection<DataUpdater> _listeners = null;
   private final Object _modification_lock = new Object();
   private static final Font FONT = new Font("verdana", Font.PLAIN, 14);
   private static final Font BOLD_FONT = new Font("verdana", Font.BOLD, 14);
   private static final Color FONT_COLOR = new Color(102, 102, 102);

   /**
    * Cache of decimal tick units keyed by number of decimal places.
    */
   private static SparseArrayList<TickUnits> DECIMAL_TICK_UNITS = new SparseArrayList<TickUnits>();
   /**
    * Synchronized, so each places value is built once and the cached units are reused afterwards.
    * Any exception from the cache lookup is treated as a miss.
    */
   private static synchronized TickUnitSource createDecimalTickUnits(int places)
   {
      TickUnits units = null;
      try
      {
         units = DECIMAL_TICK_UNITS.get(places);
      }
      catch (Exception ignore)
      {
      }
      if (units != null)
         return(units);

      // Integer steps of 1, 5 and 25 times powers of ten, up to 5 × 10^11, with comma grouping.
      // TickUnits sorts them, so the order they are added in does not matter.
      units = new TickUnits();
      // Decimal
      DecimalFormat df8 = new DecimalFormat("#,##0");             // No Decimal - insert commas
      DecimalFormat df9 = new DecimalFormat("#,###,##0");
      DecimalFormat df10 = new DecimalFormat("#,###,###,##0");
      units.add(new NumberTickUnit( 1, df8));
      units.add(new NumberTickUnit( 10, df8));
      units.add(new NumberTickUnit( 100, df8));
      units.add(new NumberTickUnit( 1000, df8));
      units.add(new NumberTickUnit( 10000, df8));
      units.add(new NumberTickUnit( 100000, df8));
      units.add(new NumberTickUnit( 1000000, df9));
      units.add(new NumberTickUnit( 10000000, df9));
      units.add(new NumberTickUnit( 100000000, df9));
      units.add(new NumberTickUnit( 1000000000, df10));
      units.add(new NumberTickUnit( 10000000000L, df10));
      units.add(new NumberTickUnit( 100000000000L, df10));
      units.add(new NumberTickUnit( 25, df8));
      units.add(new NumberTickUnit( 250, df8));
      units.add(new NumberTickUnit( 2500, df8));
      units.add(new NumberTickUnit( 25000, df8));
      units.add(new NumberTickUnit( 250000, df8));
      units.add(new NumberTickUnit( 2500000, df9));
      units.add(new NumberTickUnit( 25000000, df9));
      units.add(new NumberTickUnit( 250000000, df9));
      units.add(new NumberTickUnit( 2500000000L, df10));
      units.add(new NumberTickUnit( 25000000000L, df10));
      units.add(new NumberTickUnit( 250000000000L, df10));
      units.add(new NumberTickUnit( 5, df8));
      units.add(new NumberTickUnit( 50, df8));
      units.add(new NumberTickUnit( 500, df8));
      units.add(new NumberTickUnit( 5000, df8));
      units.add(new NumberTickUnit( 50000, df8));
      units.add(new NumberTickUnit( 500000, df8));
      units.add(new NumberTickUnit( 5000000, df9));
      units.add(new NumberTickUnit( 50000000, df9));
      units.add(new NumberTickUnit( 500000000, df9));
      units.add(new NumberTickUnit( 5000000000L, df10));
      units.add(new NumberTickUnit( 50000000000L, df10));
      units.add(new NumberTickUnit( 500000000000L, df10));
      // With leading zeroes enabled, 0.5 prints as "0.5"; otherwise it prints as ".5". The setting
      // is read only when a cache entry is first built.
      String format_string;
      if (SystemProperties.getInstance().isShowLeadingZeroesEnabled())
         format_string = "0.";
      else
         format_string = "#.";
      // Each pass adds one decimal digit to the format and divides the three bases by 10. Example
      // with places = 2: 0.1, 2.5 and 0.5 use one digit, then 0.01, 0.25 and 0.05 use two.
      for (float value1=1, value25=25, value5=5, i=1f; i<=places; i++)
      {
         format_string += "0";
         DecimalFormat format = new DecimalFormat(format_string);
         value1 /= 10;
         value25 /= 10;
         value5 /= 10;
         units.add(new NumberTickUnit(value1, format));
         units.add(new NumberTickUnit(value25, format));
         units.add(new NumberTickUnit(value5, format));
      }

      DECIMAL_TICK_UNITS.set(places, units);
      return(units);
   }

   /**
    * Null until the first call to createDurationTickUnits.
    */
   private static TickUnits DURATION_TICK_UNITS = null;
   /**
    * Steps rise from 1 through multiples of 1000 and 60 × 1000 up to 1000 × 60 × 1000. With
    * leading zeroes enabled, every step uses DurationFormat2(2); otherwise the format changes
    * between groups.
    */
   private static synchronized TickUnitSource createDurationTickUnits()
   {
      if (DURATION_TICK_UNITS != null)
         return(DURATION_TICK_UNITS);

      TickUnits units = new TickUnits();

      // Duration
      DurationFormat2 format = new DurationFormat2(2);
      units.add(new NumberTickUnit(1, format));
      units.add(new NumberTickUnit(2, format));
      units.add(new NumberTickUnit(5, format));
      if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
         format = new DurationFormat2(0);
      units.add(new NumberTickUnit(10, format));
      units.add(new NumberTickUnit(20, format));
      units.add(new NumberTickUnit(50, format));
      if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
         format = new DurationFormat2(5);
      units.add(new NumberTickUnit(100, format));
      units.add(new NumberTickUnit(200, format));
      units.add(new NumberTickUnit(500, format));
      if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
         format = new DurationFormat2(3);
      units.add(new NumberTickUnit(1 * 1000, format));
      units.add(new NumberTickUnit(2 * 1000, format));
      units.add(new NumberTickUnit(5 * 1000, format));
      units.add(new NumberTickUnit(10 * 1000, format));
      units.add(new NumberTickUnit(20 * 1000, format));
      units.add(new NumberTickUnit(30 * 1000, format));
      if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
         format = new DurationFormat2(4);
      units.add(new NumberTickUnit(1 * 60 * 1000, format));
      units.add(new NumberTickUnit(2 * 60 * 1000, format));
      units.add(new NumberTickUnit(6 * 60 * 1000, format));
      units.add(new NumberTickUnit(10 * 60 * 1000, format));
      if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
         format = new DurationFormat2(1);
      units.add(new NumberTickUnit(60 * 60 * 1000, format));
      units.add(new NumberTickUnit(200 * 60 * 1000, format));
      units.add(new NumberTickUnit(10 * 60 * 60 * 1000, format));
      units.add(new NumberTickUnit(1000 * 60 * 1000, format));

      DURATION_TICK_UNITS = units;
      return(DURATION_TICK_UNITS);
   }

   /**
    * Null until the first call to createBandwidthTickUnits.
    */
   private static TickUnits BANDWIDTH_TICK_UNITS = null;
   /**
    * Builds 12 steps, 1, 10 and 100 times base^k for k from 0 to 3, where base is 1000 when bytes
    * are shown as bits and 1024 otherwise. In 1024 mode these are 1, 10, 100, 1024, 10240, 102400,
    * 1048576 and so on.
    */
   private static synchronized TickUnitSource createBandwidthTickUnits()
   {
      if (BANDWIDTH_TICK_UNITS != null)
         return(BANDWIDTH_TICK_UNITS);

      TickUnits units = new TickUnits();
      boolean bytes_to_bits = SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled();
      // The formatter gets the inverse of the bits setting, and both are read only when the cache
      // is first filled.
      BandwidthFormat format = new BandwidthFormat(!bytes_to_bits);

      long value = 1;
      for (int prefix=0; prefix<=3; prefix++, value = (bytes_to_bits ? (1000*value) : (1024*value)))
      {
         long scaled_value = value;
         for (int place=0; place<=2; place++)
         {
            units.add(new NumberTickUnit(scaled_value, format));
            scaled_value *= 10;
         }
      }

      BANDWIDTH_TICK_UNITS = units;
      return(BANDWIDTH_TICK_UNITS);
   }
}
