/*
 * Turns a chart into a JPEG resource sized by the report's default chart size, written either to a
 * stream or to a file. A ready JFreeChart is used as is. Otherwise the WpiChart builds a new chart
 * on a white background each time content is written.
 */
package com.dalvinia.report.builder;

import com.aldelix.util.Debug;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.report.Report2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class ChartResource extends ReportResource
{
  public ChartResource(Report2 report, String id, WpiChart chart)
  {
    super(report, id);
    _chart = chart;
  }

  public ChartResource(Report2 report, String id, JFreeChart chart)
  {
    super(report, id);
    _jfree_chart = chart;
  }

  public String getMimeType()
  {
    return "image/jpeg";
  }

  public void writeContent(OutputStream outstream) throws Exception
  {
    JFreeChart chart = getChart();
    if ( chart == null ) {
      return;
    }

    // The report's default chart size must be set, or this lookup returns null and the write
    // fails.
    Dimension chart_size = getReport().getDefaultChartSize();
    ChartUtilities.writeChartAsJPEG(
      outstream, 1.0f, chart, chart_size.width, chart_size.height);
  }
  
  public void writeContent(File destination) throws IOException
  {
    JFreeChart chart = getChart();
    if ( chart == null ) {
      return;
    }

    Dimension chart_size = getReport().getDefaultChartSize();
    
    // An RGB image without alpha is drawn first, since JPEG has no transparency.
    BufferedImage image = chart.createBufferedImage(chart_size.width, chart_size.height,
                                                    BufferedImage.TYPE_INT_RGB, null);
    ImageIO.write(image, "jpeg", destination);
  }

  private JFreeChart getChart()
  {
    JFreeChart chart = _jfree_chart;
    if ( chart == null ) {
      chart = _chart.createChart(Color.white);
    }
    return chart;
  }

  /**
   * Equality is by identity of both chart references, matching hashCode below.
   */
  public boolean equals(Object obj)
  {
    if ( (obj instanceof ChartResource) && (((ChartResource)obj)._chart == _chart)
         && (((ChartResource)obj)._jfree_chart == _jfree_chart) ) {
      return true;
    }
    return false;
  }

  public int hashCode()
  {
    return System.identityHashCode(_chart) * 31 + System.identityHashCode(_jfree_chart);
  }

  private WpiChart _chart;
  private JFreeChart _jfree_chart;
}
