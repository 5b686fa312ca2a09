package com.peltanor.controller.service.resource.events;

/**
 * Keeps the event streams alive: every subscription that asked for pings gets one when it
 * subscribes and then every PING_INTERVAL_MS. A failed ping closes the subscription.
 */
public class Pinger implements EventRouter {
   public static final long PING_INTERVAL_MS = 30 * 1000L;

   private final SubscriptionManager _manager;

   public Pinger(SubscriptionManager mgr) {
      _manager = mgr;
      Thread thread = new Thread("EventSubscription Pinger") {
         public void run() {
            while (true) {
               try { Thread.sleep(PING_INTERVAL_MS); } catch (InterruptedException e) { return; }
               for (EventSubscription s : _manager.getAll())
                  sendPing(s);
            }
         }
      };
      thread.setDaemon(true);
      thread.start();
   }

   @Override
   public void newListener(EventSubscription subscription) {
      sendPing(subscription);
   }

   private void sendPing(EventSubscription subscription) {
      subscription.sendEvent(EventType.Ping, Long.toString(System.currentTimeMillis()));
   }
}
