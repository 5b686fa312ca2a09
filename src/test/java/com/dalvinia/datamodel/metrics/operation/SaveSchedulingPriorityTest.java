package com.dalvinia.datamodel.metrics.operation;

import static org.junit.Assert.assertSame;

import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Test;

/**
 * The storage service runs queued events by priority, and in queue order within a priority; a
 * flush runs after the events queued before it.
 */
public class SaveSchedulingPriorityTest
{
    private static MetricEvent event(SaveSchedulingPriority priority)
    {
        // The constructor stamps the queue order.
        return new MetricEvent(priority)
        {
            public void run()
            {
            }
        };
    }

    @Test
    public void eventsLeaveTheQueueByPriorityThenInOrder()
    {
        PriorityBlockingQueue<MetricEvent> queue = new PriorityBlockingQueue<MetricEvent>();
        MetricEvent deep1 = event(SaveSchedulingPriority.DEEP_SAVE);
        MetricEvent flush = event(SaveSchedulingPriority.FLUSH);
        MetricEvent deep2 = event(SaveSchedulingPriority.DEEP_SAVE);
        MetricEvent live = event(SaveSchedulingPriority.LIVE_SAVE);
        MetricEvent merge = event(SaveSchedulingPriority.LIVE_MERGE);
        queue.add(deep1);
        queue.add(flush);
        queue.add(deep2);
        queue.add(merge);
        queue.add(live);

        assertSame(live, queue.poll());
        assertSame(merge, queue.poll());
        assertSame(deep1, queue.poll());
        assertSame(deep2, queue.poll());
        assertSame(flush, queue.poll());
    }
}
