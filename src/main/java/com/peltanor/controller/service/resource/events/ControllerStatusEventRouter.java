package com.peltanor.controller.service.resource.events;

import com.peltanor.controller.ControllerStatusChangeListener;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerStatus;

/**
 * Sends each controller status change to every subscription, and the current status to a new one.
 */
public class ControllerStatusEventRouter implements ControllerStatusChangeListener, EventRouter {
   private final SubscriptionManager _manager;

   public ControllerStatusEventRouter(SubscriptionManager mgr) {
      _manager = mgr;
      HeadlessController.getInstance().getStatusContainer().addControllerStatusChangeListener(this);
   }

   @Override
   public void newListener(EventSubscription subscription) {
      subscription.sendEventObjectAsJson(EventType.ControllerStatus, HeadlessController.getInstance().getStatus());
   }

   @Override
   public void statusChanged(ControllerStatus status) {
      for (EventSubscription s : _manager.getAll())
         s.sendEventObjectAsJson(EventType.ControllerStatus, status);
   }
}
