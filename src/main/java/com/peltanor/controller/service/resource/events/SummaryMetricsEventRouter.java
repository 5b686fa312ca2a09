/*
 * Forwards samples from live metric set 2 to every subscription as SummaryMetrics events. At
 * construction it registers for controller status changes. The first RUNNING_TEST subscribes it to
 * the live metric service, and UPLOADING_RESULTS clears the flag so the next run subscribes again.
 * A subscription that changes during a running test gets the latest sample at once.
 */
package com.peltanor.controller.service.resource.events;

import com.aldelix.trainer.controller.LoadtestController;
import com.peltanor.controller.ControllerStatusChangeListener;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.service.resource.MetricsService;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

public class SummaryMetricsEventRouter implements ControllerStatusChangeListener, MetricSetListener, EventRouter {
   
   /**
    * This flag stops a repeated RUNNING_TEST status from subscribing twice in one run.
    */
   private boolean _subscribed = false;
   private SubscriptionManager _manager;
   /**
    * This holds the last sample forwarded, and sampleAdded compares its first metric with each new
    * sample's to skip repeats.
    */
   private ISample _last_sample = null;
   
   public SummaryMetricsEventRouter(SubscriptionManager mgr) {
      _manager = mgr;
      HeadlessController.getInstance().getStatusContainer().addControllerStatusChangeListener(this);
   }

   @Override
   public void newListener(EventSubscription subscription) {
      // Outside RUNNING_TEST a new or changed subscription gets nothing until the next new sample
      // arrives.
      if( HeadlessController.getInstance().getStatus().getState().equals(ControllerState.RUNNING_TEST)) {
         LoadtestResult result = LoadtestController.getInstance().getTestResult();
         if( result != null)
            sendEvent(subscription, result.getMetricSetMap().getSet(2).getLastSample());
      }
   }

   @Override
   public void statusChanged(ControllerStatus status) {
      if( status.getState().equals(ControllerState.RUNNING_TEST) && !_subscribed) { 
         LiveMetricService.getActiveInstance().subscribeTo(2, this);
         _subscribed = true;
      }
      else if( status.getState().equals(ControllerState.UPLOADING_RESULTS)) {
         // Only the flag is cleared here, so the next RUNNING_TEST subscribes afresh.
         _subscribed = false;
      }      
   }

   @Override
   public void sampleAdded(IMetricSet set, ISample sample) {
      // only forward a sample whose first metric differs from the last one sent
      if( _last_sample == null || !_last_sample.getMetric(0).equals(sample.getMetric(0))) {
         _last_sample = sample;
         // getAll returns a copy, so a subscription that closes on a failed send doesn't disturb
         // this loop.
         for( EventSubscription s : _manager.getAll())
            sendEvent(s, sample);
      }
   }

   private void sendEvent(EventSubscription subscription, ISample sample) {
      // Errors are handled inside the subscription, which returns false if it does not want
      // SummaryMetrics or has no output yet.
      subscription.sendEventObjectAsJson(EventType.SummaryMetrics, MetricsService.toJsonSerializableSampleWrapper(sample));
   }
}
