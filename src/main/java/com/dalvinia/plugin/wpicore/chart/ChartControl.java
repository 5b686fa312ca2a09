package com.dalvinia.plugin.wpicore.chart;

import com.aldelix.util.Debug;
import com.dalvinia.chart.LineChart;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.image.ImageConverter;
import com.dalvinia.swt.async.AsyncUpdater;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

/**
 * Control for drawing chart makers on.
 */
public class ChartControl extends Canvas {
  /**
   * @see Canvas#Canvas(Composite,int);
   */
  public ChartControl(final Composite the_parent, final int style) {
    super(the_parent, (style | SWT.NO_BACKGROUND) & ~SWT.NO_REDRAW_RESIZE);
    clearChartMaker();
    addControlListener(_responder);
    addDisposeListener(_responder);
    addPaintListener(_responder);
  }

  /**
   * @param the_maker may be null.
   * @param destroy_via_maker If true, the_maker will be destroyed via maker.destroy()... otherwise, it will not
   *     be destroyed.
   */
  public void setChart(final WpiChart the_maker, final boolean destroy_via_maker) {
    checkWidget();
    if (_chart_maker != the_maker) {
      synchronized (this) {
        destroyChartMaker();
        _chart_maker = the_maker;
      }
    }
    _destroy_chart_maker = destroy_via_maker & the_maker != null;
    redraw();
  }

  /**
   * @param type_enumish imageMode to use to create java.awt.BufferedImages.
   * @see java.awt.image.BufferedImage#BufferedImage(int,int,int);
   * @see java.awt.image.BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB
   * @see java.awt.image.BufferedImage#TYPE_INT_RGB TYPE_INT_RGB
   */
  public void setImageMode(final int type_enumish) {
    checkWidget();
    _image_mode = type_enumish;
  }

  /**
   * Listener for chart changes and for control, dispose and paint events.
   */
  class ChartResponder implements ChartChangeListener, ControlListener, DisposeListener, PaintListener {
    // Widget painted event listener
    public void paintControl(final PaintEvent the_event) {
      if (_needs_new_chart.get()) {
        return;
      }
      WpiChart maker = _chart_maker;
      if (maker != null) {
        try {
          synchronized (maker.getModificationLock()) {
            synchronized (ChartControl.this) {
              org.eclipse.swt.graphics.Image image = getImage();
              if (image != null) {
                the_event.gc.drawImage(image, 0, 0);
              }
            }
          }
          return;
        } catch (RuntimeException e) {
          Debug.log.out("ChartControl.paintControl() - exception while rendering chart:", e);
        }
      }
      the_event.gc.fillRectangle(the_event.x, the_event.y, the_event.width, the_event.height);
    }

    // Control moved event
    public void controlMoved(final ControlEvent the_event) {
    }

    // control resized
    public void controlResized(final ControlEvent the_event) {
      final Point canvas_size = ChartControl.this.getSize();
      _dimensions.width = canvas_size.x;
      _dimensions.height = canvas_size.y;
      destroyInternalCaches();
      destroyImage();
    }

    // dispose event
    public void widgetDisposed(final DisposeEvent the_event) {
      synchronized (ChartControl.this) {
        destroyChartMaker();
        destroyInternalCaches();
        clearChartMaker();
      }
    }

    public void chartChanged(final ChartChangeEvent the_event) {
      if (destroyImage()) {
        AsyncUpdater.getInstance().redraw(ChartControl.this);
      }
    }
  }

  /**
   * Disposes the current image asynchronously.
   * @return whether there was an image to dispose.
   */
  boolean destroyImage() {
    Image the_image = _current_image;
    _current_image = null;
    if (the_image != null) {
      getDisplay().asyncExec(new Runnable() {
        public void run() {
          the_image.dispose();
        }
      });
    }
    return the_image != null;
  }

  void destroyChart() {
    destroyImage();
    if (_current_chart != null) {
      _current_chart.removeChangeListener(_responder);
      _current_chart = null;
    }
  }

  void destroyChartMaker() {
    destroyChart();
    if (_destroy_chart_maker) {
      _chart_maker.destroy();
    }
  }

  void destroyInternalCaches() {
    _chart_image = null;
    _swt_image_data_cache = null;
  }

  void clearChartMaker() {
    _chart_maker = null;
    _destroy_chart_maker = false;
  }

  private BufferedImage getRenderingImage() {
    BufferedImage the_rendering_image = null;
    if (_chart_image != null) {
      the_rendering_image = _chart_image.get();
    }
    if (the_rendering_image == null) {
      the_rendering_image = new BufferedImage(_dimensions.width, _dimensions.height, _image_mode);
      _chart_image = new SoftReference<BufferedImage>(the_rendering_image);
    }
    return the_rendering_image;
  }

  Image getImage() {
    if (_current_image == null) {
      JFreeChart the_chart = getChart();
      if (the_chart != null) {
        BufferedImage image = getRenderingImage();
        Graphics2D rendering_surface = (Graphics2D)image.getGraphics();
        // create the chart
        the_chart.draw(rendering_surface, _dimensions);
        rendering_surface.dispose();
        // convert image data
        ImageData the_swt_image_data_cache = null;
        if (_swt_image_data_cache != null) {
          the_swt_image_data_cache = _swt_image_data_cache.get();
        }
        ImageData image_data = ImageConverter.convertToSWT(image, the_swt_image_data_cache);
        if (image_data != the_swt_image_data_cache) {
          _swt_image_data_cache = new SoftReference<ImageData>(image_data);
        }
        _current_image = new Image(getDisplay(), image_data);
      }
    }
    return _current_image;
  }

  private JFreeChart getChart() {
    if (_current_chart == null && _chart_maker != null && !_needs_new_chart.getAndSet(true)) {
      final Color background = Charting.convertAndDispose(getBackground());
      // use the system dark shadow color for the foreground, unless it equals the background; in that case
      //   fall back to the control's foreground.
      org.eclipse.swt.graphics.Color the_temp = getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
      java.awt.Color temp_foreground = Charting.convertColor(the_temp);
      if (temp_foreground.equals(background)) {
        temp_foreground = Charting.convertAndDispose(getForeground());
      }
      final java.awt.Color foreground = temp_foreground;
      final java.awt.Color background_paint = Charting.convertColor(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
      // create the chart off the GUI thread
      MetricStorageService.getInstance().sendToAlternateQueue(new Runnable() {
        public void run() {
          // the maker as it is now; the control may have been disposed or given no chart meanwhile
          final WpiChart maker = _chart_maker;
          try {
            if (maker == null) {
              return;
            }
            // Swap the current chart with a new one
            synchronized(maker.getModificationLock()) {
              final JFreeChart new_chart = maker.createChart(background);
              if (new_chart == null) {
                return;
              }
              final Plot the_plot = new_chart.getPlot();
              the_plot.setBackgroundPaint(background_paint);
              if (the_plot instanceof XYPlot) {
                XYPlot xy_plot = (XYPlot)the_plot;
                LineChart.setAxisAppearance(xy_plot.getDomainAxis(), foreground);
                LineChart.setAxisAppearance(xy_plot.getRangeAxis(), foreground);
              }
              // kept only while the control still shows this maker; setChart switches under the same lock
              synchronized (ChartControl.this) {
                if (maker == _chart_maker) {
                  new_chart.addChangeListener(_responder);
                  _current_chart = new_chart;
                }
              }
            }
            // signal for redraw
            AsyncUpdater.getInstance().redraw(ChartControl.this);
          } finally {
            _needs_new_chart.set(false);
          }
        }
      });
    }
    return _current_chart;
  }

  // Image type to use for rendering
  private int _image_mode = BufferedImage.TYPE_INT_RGB;

  // Responder for chart, control, dispose and paint events
  private final ChartResponder _responder = new ChartResponder();

  // creator of the charts, loaded with data, initialized, etc.
  volatile WpiChart _chart_maker;

  // whether or not to destroy the _chart_maker
  private boolean _destroy_chart_maker;

  // current instance of the chart
  private volatile JFreeChart _current_chart = null;

  // SWT image rendered from the chart
  private volatile org.eclipse.swt.graphics.Image _current_image = null;

  // currently used chart image for this control
  private Reference<BufferedImage> _chart_image = null;

  // image for use by the JFreeChart -> swt wrapper
  private Reference<org.eclipse.swt.graphics.ImageData> _swt_image_data_cache = null;

  // Dimensions of the chart
  final Rectangle _dimensions = new Rectangle();

  // whether or not there is already a thread working on a new chart for this chart control.
  private AtomicBoolean _needs_new_chart = new AtomicBoolean(false);
}
