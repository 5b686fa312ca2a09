package com.peltanor.controller.service.resource.events;

import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.LoadtestStatusChangeListener;
import com.peltanor.controller.client.LoadtestStatus;

/**
 * Sends each load test status change to every subscription, and the current status to a new one.
 */
public class LoadtestStatusEventRouter implements LoadtestStatusChangeListener, EventRouter {
   private final SubscriptionManager _manager;

   public LoadtestStatusEventRouter(SubscriptionManager mgr) {
      _manager = mgr;
      HeadlessController.getInstance().getLoadtestStatusContainer().addLoadtestStatusChangeListener(this);
   }

   @Override
   public void newListener(EventSubscription subscription) {
      subscription.sendEventObjectAsJson(EventType.LoadtestStatus, HeadlessController.getInstance().getLoadtestStatus());
   }

   @Override
   public void statusChanged(LoadtestStatus status) {
      for (EventSubscription s : _manager.getAll())
         s.sendEventObjectAsJson(EventType.LoadtestStatus, status);
   }
}
