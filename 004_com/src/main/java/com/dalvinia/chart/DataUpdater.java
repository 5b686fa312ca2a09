/*
 * Feeds samples from an item's first metric set into a LineChart series in batches. The listener
 * callback sampleAdded queues each sample and schedules this event with MetricStorageService only
 * when no update is pending. run stores in the inherited _alternate a Runnable that, under the
 * chart's modification lock, clears the pending flag and drains the queue into the series. destroy
 * unsubscribes from the set the constructor subscribed to.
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

class DataUpdater extends MetricEvent implements MetricSetListener {

	public DataUpdater( LineChart chart, XYSeries series, ChartItemDescriptor item ) {

		super( SaveSchedulingPriority.UI_CHART_UPDATE );
		
		_chart = chart;
		_series = series;
		_item = item;
		_item._set.get(0).addMetricSetListener(this);
	}
	
	public void destroy() {
		
		_item._set.get(0).removeMetricSetListener(this);
	}
	
	@Override
	public void run() {

		_alternate = new Runnable()
		{
			public void run() {

				synchronized( _chart.getModificationLock() ) {

					// The flag is cleared before draining. A sample arriving mid-drain is then
					// either polled in this loop or schedules a new update, so it is never left
					// waiting.
					_update_scheduled.set(false);
					
					// drain the pending samples into the chart series
					ISample sample = _pending_samples.poll();
					while( sample != null ) {

						// look ahead so the last sample of this batch can be flagged
						ISample next_sample = _pending_samples.poll();
		
						// The last argument is true only for the final sample of this batch, when
						// the look-ahead poll found the queue empty.
						LineChart.addSampleToChartSeries( _chart, sample, _item, _series, next_sample == null );
						
						sample = next_sample;
					}					
				}
			}
		};
	}

	@Override
	public void sampleAdded( IMetricSet metrics, ISample sample ) {

		_pending_samples.add(sample);
		// compareAndSet lets only one of several concurrent callers schedule. For example, three
		// samples arriving before the drain cause one schedule and one batch of three.
		if( _update_scheduled.compareAndSet(false, true) ) {
			
			MetricStorageService.schedule(this);
		}
	}
	
	private final Queue<ISample> _pending_samples = new ConcurrentLinkedQueue<ISample>();
	private final AtomicBoolean _update_scheduled = new AtomicBoolean(false);
	private LineChart _chart;
	private XYSeries _series;
	private ChartItemDescriptor _item;
}
