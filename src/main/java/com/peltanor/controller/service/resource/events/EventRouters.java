package com.peltanor.controller.service.resource.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Simply manages a list of all event routers...
 */
public class EventRouters {
   private List<EventRouter> _routers ;
   
   public EventRouters(SubscriptionManager mgr) {
      _routers = new ArrayList<EventRouter>();
      // Routers receive newListener in the order they are added here.
      _routers.add(new Pinger(mgr));
      _routers.add(new ControllerStatusEventRouter(mgr));    
      _routers.add(new LoadtestStatusEventRouter(mgr));
      _routers.add(new SummaryMetricsEventRouter(mgr));
   }
   
   /**
    * Notifies every router of the subscription on a separate thread.
    * @param subscription that may have changed
    */
   public void subscriptionChanged(final EventSubscription subscription) {
      // A new thread per change keeps the caller from waiting on router sends. On that thread the
      // routers run one after another.
      new Thread(new Runnable() { public void run() {
         for( EventRouter router : _routers )
            router.newListener(subscription);
      }}).start();
   }

}
