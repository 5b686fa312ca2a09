/*
 * Simulates one cloud engine whose lifecycle is driven from outside. A state changer writes the
 * remote state and the connect permission, and updateKnownState copies the remote state into the
 * known state that isRunning and isFinishedRunning read. Connections fail until connecting is
 * allowed; after that, one local playback engine is created lazily and reused.
 * noticeShutdownInitiated revokes connecting, drops that engine, sets the remote state to
 * SHUTTING_DOWN and raises the termination flag.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.trainer.model.TestcaseType;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  Mock cloud engine backed by a local playback engine.
 *
 */
class  MockCloudEngineConfiguration  extends CloudEngineConfiguration {

    private final int  _id;

    private final CloudAccountConfiguration  _account;

    //state last seen locally, and state set by the simulated remote side
    private final AtomicReference<MockEngineState>  _known_state;
    /**
     * These are written by tasks on the state changer's scheduler thread and read by other
     * callers, hence volatile.
     */
    private volatile MockEngineState  _remote_state;
    private volatile boolean  _allow_connect;
    private volatile boolean  _shutdown_initiated;

    private iPlaybackEngine  _engine;

    /**
     * The counter is shared by all instances, so ids run 1, 2, 3… in creation order and keep host
     * names and tooltips distinct.
     */
    private static final AtomicInteger  ID_COUNT = new AtomicInteger();

    {
        // The initializer runs before the constructor body, so every engine starts as PENDING,
        // with connecting refused and no termination flag.
        _id = ID_COUNT.incrementAndGet();
        _known_state = new AtomicReference<>( MockEngineState.PENDING );
        _remote_state = MockEngineState.PENDING;
        _allow_connect = false;
        _shutdown_initiated = false;
    }


    protected MockCloudEngineConfiguration (TestcaseType  type, CloudAccountConfiguration account) {
        super( type );
        _account =  account;
    }

    @Override
    protected String getHost() {
        return  "mock-engine-" + _id;
    }

    @Override
    public String getTooltip() {
        return "Mock Cloud Engine #" + _id;
    }

    @Override
    public boolean isRunning() {
        if(  _known_state.get() == MockEngineState.RUNNING  ) {
            return  true;
        } else {
            return  false;
        }
    }

    @Override
    public boolean isFinishedRunning() {
        boolean  result;

        switch(  _known_state.get()  ) {
            case SHUTTING_DOWN :
            case TERMINATED :
            // A failed start (SPLAT) also counts as finished, so callers stop treating the engine
            // as live.
            case SPLAT :
                result = true;
                break;

            default :
                result = false;
        }

        return  result;
    }//end isFinishedRunning()

    @Override
    protected void initiateShutdown() {
        super.initiateShutdown();
    }

    void  noticeShutdownInitiated() {
        _allow_connect = false;
        _engine = null;
        setRemoteState( MockEngineState.SHUTTING_DOWN );
        // hasTerminationInitiated reads this flag. Scheduled start tasks check it and skip their
        // state changes once it is set.
        _shutdown_initiated = true;
    }


    @Override
    public CloudAccountConfiguration getAccount() {
        return  _account;
    }

    @Override
    public String getEngineName() {
        return  getHost();
    }


    @Override
    protected iPlaybackEngine  connectToEngine()
    throws RemoteException, NotBoundException
    {
        // Until permission is granted, the caller sees an ordinary RemoteException, just as with
        // an unreachable real engine.
        if( _allow_connect == false ) {
            throw  new RemoteException( "not ready yet" );
        }

        // The engine is created on the first permitted call and returned on later calls until
        // noticeShutdownInitiated clears it.
        if( _engine == null ) {
            _engine = LocalPlaybackEngine.testNewInstance();
        }
        return _engine;
    }//end connectToEngine()


    @Override
    public IAgentApplication getApplicationControl()
    throws RemoteException, NotBoundException
    {
        // This ignores the connect permission and the state, always handing back the local agent
        // instance.
        return  AgentApplication.getLocalInstance();
    }


    @Override
    public boolean  hasTerminationInitiated() {
        return _shutdown_initiated;
    }


    /**
     *  Copies the remote state into the known state.
     *
     *  @return true if state changed
     */
    boolean  updateKnownState() {
        MockEngineState  newstate = _remote_state;
        // getAndSet makes the swap atomic, so each change is reported once. For example, with
        // remote RUNNING and known PENDING the first call returns true and the next returns false.
        MockEngineState  oldstate = _known_state.getAndSet( newstate );

        return  (oldstate != newstate);
    }


    void  setRemoteState (MockEngineState  state) {
        _remote_state = state;
    }

    void  setAllowConnect(boolean  connect) {
        _allow_connect = connect;
    }

}//end MockCloudEngineConfiguration
