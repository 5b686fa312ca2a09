/*
 * Feeds live samples from a chart item's first metric set into a line chart series. Each arriving
 * sample is queued, and this event is scheduled with the metric storage service only while no
 * update is already pending, using a compare-and-set flag. Listening starts in the constructor, so
 * destroy must be called to detach it.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.operation.MetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jfree.data.xy.XYSeries;

/**
 * Listener added to metric sets to update live data in a line chart. 
 */
class DataUpdater extends MetricEvent implements MetricSetListener
{
	public DataUpdater(final LineChart chart, final XYSeries series,
			final ChartItemDescriptor item)
	{
		super(SaveSchedulingPriority.UI_CHART_UPDATE);
		_chart = chart;
		_series = series;
		_item = item;
		// Only the first set of the item is listened to, and events can arrive as soon as this
		// registration happens.
		_item._set.get(0).addMetricSetListener(this);
	}
	
	/**
	 * Unhook this updater from its sampleset so it does not receive events.
	 */
	public void destroy()
	{
		_item._set.get(0).removeMetricSetListener(this);
	}
	
	@Override
	public void run()
	{
		_alternate = new Runnable() {
			public void run() {
				synchronized (_chart.getModificationLock())
				{
					// The flag is cleared before draining, so a sample added during the drain
					// schedules a new pass instead of waiting unseen in the queue.
					_update_scheduled.set(false);
					ISample sample = _pending_samples.poll();
					while (sample != null)
					{
						ISample next_sample = _pending_samples.poll();
						// The last argument is true only for the final sample taken in this pass.
						LineChart.addSampleToChartSeries(_chart, sample, _item,
							_series, (next_sample == null));
						sample = next_sample;
					}
				}
			}
		};
	}

	public void sampleAdded(final IMetricSet metrics, final ISample sample)
	{
		// queue the sample; a single scheduled update processes all pending samples
		_pending_samples.add(sample);
		// Only the caller that flips the flag from false to true schedules an update. For example,
		// three samples arriving before the update runs are all queued, but the update is
		// scheduled once.
		if (_update_scheduled.compareAndSet(false, true))
			MetricStorageService.schedule(this);
	}
	
	private final Queue<ISample> _pending_samples = new ConcurrentLinkedQueue<ISample>();
	private final AtomicBoolean _update_scheduled = new AtomicBoolean(false);
	private LineChart _chart;
	private XYSeries _series;
	private ChartItemDescriptor _item;
}
