package com.dalvinia.realbrowsers.model.testcase.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

/**
 * The replay log keeps the recorded events in order, stamped with the time since the first one;
 * step facades read a step's last outcome from it.
 */
public class BrowserTestcaseExecutionLogTest
{
	@Test
	public void keepsEventsInOrderWithElapsedTime() throws InterruptedException
	{
		BrowserTestcaseExecutionLog log = new BrowserTestcaseExecutionLog();
		assertEquals(BrowserTestcaseReplayLogType.Testcase, log.getType());

		BrowserTestcaseEvent start = new BrowserTestcaseEvent(BrowserTestcaseEventType.StartReplay);
		BrowserTestcaseEvent finish = new BrowserTestcaseEvent(BrowserTestcaseEventType.FinishTestcase, "done");
		log.eventReceived(start);
		Thread.sleep(30);
		log.eventReceived(finish);

		List<BrowserTestcaseEvent> events = log.getEvents();
		assertEquals(2, events.size());
		assertSame(start, events.get(0));
		assertSame(finish, events.get(1));
		assertEquals(0, start.getElapsedTime());
		assertTrue(finish.getElapsedTime() >= 30);

		try
		{
			events.clear();
			fail("the events of a replay can only be added by recording them");
		}
		catch (UnsupportedOperationException expected)
		{
		}
	}
}
