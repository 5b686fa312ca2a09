package com.aldelix.trainer.controller.engines.mock_provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A mock engine that is shut down while it is still pending stays shut down.
 */
public class MockEngineRemoteStateChangerTest
{
    @Test
    public void shutdownWhilePendingIsNotUndone() throws Exception
    {
        MockCloudAccountConfiguration account = new MockCloudAccountConfiguration();
        MockEngineRemoteStateChanger changer = account.getStateChanger();
        changer.setFailureRate(0d);
        changer.setPendingTime(100, 100, TimeUnit.MILLISECONDS);
        changer.setRunningTime(100, 100, TimeUnit.MILLISECONDS);
        changer.setShutdownTime(10, 10, TimeUnit.SECONDS);
        MockCloudEngineConfiguration engine = new MockCloudEngineConfiguration(null, account);
        MockCloudEngineGroup group = new MockCloudEngineGroup(new MockCloudAccountConnection(account));
        group.addEngine(engine);

        changer.scheduleRemoteStateChanges(engine);
        group.scheduleTermination(engine);
        Thread.sleep(500);

        engine.updateKnownState();
        assertFalse(engine.isRunning());
        assertTrue(engine.isFinishedRunning());
        try {
            engine.connectToEngine();
            fail("terminated engine accepted a connection");
        } catch (RemoteException expected) {
        }
    }
}
