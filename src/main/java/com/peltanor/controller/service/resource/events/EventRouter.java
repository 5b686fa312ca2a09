package com.peltanor.controller.service.resource.events;

/**
 * Sends one kind of event to the subscriptions of a SubscriptionManager.
 */
public interface EventRouter {
   /**
    * Called when a subscription was created or changed, so the router can send it the current state.
    */
   void newListener(EventSubscription subscription);
}
