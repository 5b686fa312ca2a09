/*
 * Keeps the open event subscriptions in a map keyed by id and hands subscription changes to the
 * event routers. Its synchronized methods guard the map. getAll returns a copy, so callers can
 * loop over it while subscriptions close.
 */
package com.peltanor.controller.service.resource.events;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionManager {
   private final Map<String, EventSubscription> _subscriptions= new HashMap<String, EventSubscription> ();
   /**
    * Ids run "1", "2" and so on. The counter only goes up, so an id is never reused.
    */
   private long _next_subscription_id = 1;
   /**
    * This is built during field initialisation, so each router's constructor runs while this
    * manager is being created.
    */
   private EventRouters _router = new EventRouters(this);
   protected static boolean _debug_events  = DebugProperties.getDebugState("SubscriptionManager.events");
   
   public synchronized EventSubscription create() {
      EventSubscription subscription = new EventSubscription(this, Long.toString(_next_subscription_id++));
      _subscriptions.put(subscription.getId(), subscription);
      
      if( _debug_events )
         Debug.log.out(toString("hello: #" + subscription.getId()));
      
      return subscription;
   }
   
   
   public synchronized EventSubscription get(String id) {
      return _subscriptions.get(id);
   }
   
   /**
    * Lists each subscription's id and event names, for the debug log.
    */
   public synchronized String toString(String prepend_msg) {
      StringBuilder sb = new StringBuilder(prepend_msg);
      sb.append("\n------ current subscriptions -------");
      for( EventSubscription e : this._subscriptions.values()) {
         sb.append("\n");
         sb.append(e);
      }
      
      sb.append("\n------------------------------------\n");
      return sb.toString();
   }
   
   /**
    * Called by the Event Subscription
    * @param id of the subscription instance that closed
    */
   public synchronized void notifyClosed(String id) {
      // Removing an unknown id does nothing.
      _subscriptions.remove(id);
      
      if( _debug_events )
         Debug.log.out(toString("goodbye: #" + id));
   }

   /**
    * This method is not synchronized, and EventRouters notifies the routers on a new thread.
    */
   public void subscriptionChanged(EventSubscription eventSubscription) {
       _router.subscriptionChanged(eventSubscription);
   }


   /**
    * A copy is needed because a failed send calls notifyClosed, which removes from the map during
    * the caller's loop.
    */
   public synchronized List<EventSubscription> getAll() {
      return new ArrayList<EventSubscription>(_subscriptions.values());
   }
   
}
