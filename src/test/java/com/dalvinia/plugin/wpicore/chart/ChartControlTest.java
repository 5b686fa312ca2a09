package com.dalvinia.plugin.wpicore.chart;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.PiePlot;
import org.junit.Assume;
import org.junit.Test;

import com.dalvinia.chart.ChartDescriptor;
import com.dalvinia.chart.ChartItemDescriptor;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

/**
 * A chart still being made or attached in the background when the control is set to show no
 * chart is not shown. Skipped without a display.
 */
public class ChartControlTest
{
    @Test
    public void aChartMadeAfterTheControlWasClearedIsNotShown() throws Exception
    {
        Display display = null;
        try
        {
            display = new Display();
        }
        catch(SWTError e)
        {
            Assume.assumeNoException(e);
        }
        try
        {
            final CountDownLatch making = new CountDownLatch(1), made = new CountDownLatch(1);
            final Object lock = new Object();
            WpiChart maker = new WpiChart()
            {
                public ChartDescriptor getChartDescriptor() { return null; }
                public int getNumberChartItemDescriptors() { return 0; }
                public ChartItemDescriptor getChartItemDescriptor(int index) { return null; }
                public int getNumberDatasources() { return 0; }
                public void destroy() {}
                public Object getModificationLock() { return lock; }
                public JFreeChart createChart(Color background)
                {
                    making.countDown();
                    try
                    {
                        made.await(10, TimeUnit.SECONDS);
                    }
                    catch(InterruptedException e)
                    {
                    }
                    return new JFreeChart(new PiePlot());
                }
            };
            ChartControl control = new ChartControl(new Shell(display), SWT.NONE);
            control.setSize(100, 80);
            control.setChart(maker, false);
            // the first paint asks for the chart, made off the UI thread
            assertNull(control.getImage());
            assertTrue(making.await(10, TimeUnit.SECONDS));
            control.setChart(null, false);
            made.countDown();
            final CountDownLatch done = new CountDownLatch(1);
            MetricStorageService.getInstance().sendToAlternateQueue(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNull(control.getImage());
        }
        finally
        {
            display.dispose();
        }
    }

    @Test
    public void aChartAttachedWhileTheControlIsClearedIsNotShown() throws Exception
    {
        Display display = null;
        try
        {
            display = new Display();
        }
        catch(SWTError e)
        {
            Assume.assumeNoException(e);
        }
        try
        {
            final CountDownLatch attaching = new CountDownLatch(1), cleared = new CountDownLatch(1);
            final Object lock = new Object();
            WpiChart maker = new WpiChart()
            {
                public ChartDescriptor getChartDescriptor() { return null; }
                public int getNumberChartItemDescriptors() { return 0; }
                public ChartItemDescriptor getChartItemDescriptor(int index) { return null; }
                public int getNumberDatasources() { return 0; }
                public void destroy() {}
                public Object getModificationLock() { return lock; }
                public JFreeChart createChart(Color background)
                {
                    return new JFreeChart(new PiePlot())
                    {
                        public void addChangeListener(ChartChangeListener listener)
                        {
                            if (listener instanceof ChartControl.ChartResponder)
                            {
                                // the control still showed this maker; it is cleared now
                                attaching.countDown();
                                try
                                {
                                    cleared.await(2, TimeUnit.SECONDS);
                                }
                                catch(InterruptedException e)
                                {
                                }
                            }
                            super.addChangeListener(listener);
                        }
                    };
                }
            };
            ChartControl control = new ChartControl(new Shell(display), SWT.NONE);
            control.setSize(100, 80);
            control.setChart(maker, false);
            assertNull(control.getImage());
            assertTrue(attaching.await(10, TimeUnit.SECONDS));
            control.setChart(null, false);
            cleared.countDown();
            final CountDownLatch done = new CountDownLatch(1);
            MetricStorageService.getInstance().sendToAlternateQueue(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNull(control.getImage());
        }
        finally
        {
            display.dispose();
        }
    }
}
