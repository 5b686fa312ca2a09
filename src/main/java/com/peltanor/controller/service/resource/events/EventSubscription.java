/*
 * Holds one client's server-sent-event stream: its id, the event types it wants and the output it
 * writes to. Events are sent only for subscribed types, and only once an output is set. Any change
 * to the types or the output is passed to the manager, which hands it to the routers. A failed
 * write closes the subscription and removes it from the manager.
 */
package com.peltanor.controller.service.resource.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;

public class EventSubscription {
   private String _id;
   /**
    * sendEvent drops any type not in this set. close() clears it, so later sends return false.
    */
   private Set<EventType> _events = new HashSet<EventType>();
   /**
    * This stays null until setEventOutput is called, and until then sendEvent returns false
    * without closing.
    */
   private EventOutput _output = null;
   private SubscriptionManager _manager ;
   protected static boolean _debug_events  = DebugProperties.getDebugState("EventSubscription.events");
   
   public EventSubscription(SubscriptionManager mgr, String id) {
      _manager = mgr;
      _id = id;
   }
   
   public String getId() {
      return _id;
   }
   
   /**
    * The caller's set is stored as given, not copied, so close() clearing it also empties the
    * caller's set.
    */
   public void setEvents(Set<EventType> events) {
      _events = events;
      
      if( _debug_events )
         Debug.log.out("updated: " + toString());
      
      _manager.subscriptionChanged(this);
   }
   
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(_id); sb.append(": ");
      boolean first = true;
      for( EventType e : _events ) {
         if(!first) sb.append(",");
         sb.append(e.name());
         first = false;
      }
      return sb.toString();
   }
   
   
   public Set<EventType> getEvents() {
      return _events;
   }

   public void setEventOutput(EventOutput eventOutput) {
      _output = eventOutput;
      _manager.subscriptionChanged(this);
   }

   public boolean sendEventObjectAsJson(EventType typ, Object data) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
         ObjectMapper mapper = new ObjectMapper();         
         mapper.writeValue(bos, data);
      }
      catch( Exception e) {
         Debug.log.out("EventSubscription.sendEventObjectAsJson() - Unable to JSONify this object: "   + data);
         return false;
      }
      return sendEvent(typ, bos.toString());
   }
   
   /**
    * When the event cannot be sent, the subscription is automatically closed.
    * @param typ type of the event
    * @param data event payload
    * @return true when the event was sent
    */
   public boolean sendEvent(EventType typ, String data) {
      // These early returns skip the finally block, so an unset output or an unwanted type never
      // closes the subscription.
      if( _output == null) return false;
      if (!_events.contains(typ)) return false;
      boolean success = false;
    
      try {
         OutboundEvent.Builder bldr = new OutboundEvent.Builder();

         bldr.name(typ.name());
         bldr.data(data);
                  
         _output.write(bldr.build());
         success = true;
      }
      catch (EOFException eof) {
         Debug.log.out("Pinger.sendPing() - client disconnected.");
      }
      catch (IOException e) {
         Debug.log.out("Pinger.sendPing() - unexpected I/O error.", e);
      } finally
      {
        // success stays false for any exception, including an unchecked one, so every failed write
        // closes the subscription.
        if( !success )
          close();
      }
      return success;
   }

   public void close() {
      _events.clear();
      _manager.notifyClosed(_id);
      try {
         _output.close();
      } catch (IOException e) {}
   }
}
