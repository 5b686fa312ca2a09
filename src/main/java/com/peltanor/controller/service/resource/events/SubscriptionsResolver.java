/*
 * A JAX-RS provider that answers every SubscriptionManager lookup with this resolver's single
 * instance.
 */
package com.peltanor.controller.service.resource.events;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class SubscriptionsResolver implements ContextResolver<SubscriptionManager> {

   private SubscriptionManager _instance = new SubscriptionManager();
   
   public SubscriptionManager getContext(Class<?> type) {
      return _instance;
   }

}
