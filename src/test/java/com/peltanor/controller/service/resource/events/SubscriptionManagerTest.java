package com.peltanor.controller.service.resource.events;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Subscriptions made by request threads at the same time.
 */
public class SubscriptionManagerTest
{
    @Test
    public void subscriptionsMadeAtOnceGetIdsOfTheirOwn() throws Exception
    {
        final SubscriptionManager manager = new SubscriptionManager();
        final int threads = 4;
        final int per_thread = 20000;
        Thread[] creators = new Thread[threads];
        for (int i = 0; i < threads; i++)
        {
            creators[i] = new Thread(() -> {
                for (int n = 0; n < per_thread; n++)
                    manager.create();
            });
            creators[i].start();
        }
        for (Thread creator : creators)
            creator.join();

        Set<String> ids = new HashSet<String>();
        for (EventSubscription subscription : manager.getAll())
            ids.add(subscription.getId());
        assertEquals(threads * per_thread, ids.size());
        assertEquals(threads * per_thread, manager.getAll().size());
    }
}
