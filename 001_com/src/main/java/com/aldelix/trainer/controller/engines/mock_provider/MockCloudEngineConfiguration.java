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
 * The remote state is set from scheduler threads. It becomes the known state only when
 * updateKnownState is called, and the query methods read only the known state.
 */
class MockCloudEngineConfiguration extends CloudEngineConfiguration {
    /**
     * Ids come from one counter shared by all instances. They start at 1 and are unique within the
     * JVM.
     */
    private final int _id = ID_COUNT.incrementAndGet();
    private final CloudAccountConfiguration _account;
    private final AtomicReference<MockEngineState> _known_state = new AtomicReference<MockEngineState>(MockEngineState.PENDING);
    private volatile MockEngineState _remote_state = MockEngineState.PENDING;
    private volatile boolean _allow_connect = false;
	private volatile boolean _shutdown_initiated = false;
	private iPlaybackEngine _engine;

    protected MockCloudEngineConfiguration(TestcaseType engine_type, CloudAccountConfiguration account) {
        super(engine_type);
        _account = account;
    }
    
    @Override
    protected String getHost() {
    	return "mock-engine-" + _id;	// recognizable prefix to facilitate debugging
    }

    @Override
    public String getTooltip() {
        return "Mock Cloud Engine #" + _id;
    }

    @Override
    public boolean isRunning() {
        return (_known_state.get() == MockEngineState.RUNNING);
    }

    /**
     * SPLAT, a failed launch, also counts as finished.
     */
    @Override
    public boolean isFinishedRunning() {
        switch (_known_state.get()) {
        case SPLAT:
        case SHUTTING_DOWN:
        case TERMINATED:
            return true;
        default:
            return false;
        }
    }
    
    @Override
    protected void initiateShutdown() {
        super.initiateShutdown();
    }

    /**
     * Connections are cut off and the cached engine dropped before the state changes. The
     * termination flag is set last, so it is never true before the remote state is SHUTTING_DOWN.
     */
    void noticeShutdownInitiated() {
    	_allow_connect = false;
    	_engine = null;
        setRemoteState(MockEngineState.SHUTTING_DOWN);
        _shutdown_initiated = true;
    }
    
    @Override
    public CloudAccountConfiguration getAccount() {
        return _account;
    }

    @Override
    public String getEngineName() {
        return getHost();
    }

    @Override
    protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
    	// Refused until the scheduler allows connections, and again after shutdown is noticed.
    	if (! _allow_connect)
    		throw new RemoteException("not ready yet");
    	// One mock engine is created lazily and reused until shutdown clears it.
    	if (_engine == null)
    		_engine = LocalPlaybackEngine.createMockInstance();
    	return _engine;
    }

    @Override
    public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
    	return AgentApplication.getLocalInstance();
    }

	@Override
	public boolean hasTerminationInitiated() {
		return _shutdown_initiated;
	}

	/**
	 * getAndSet reports each change once. It returns true only if the state differs from what the
	 * previous call stored.
	 */
	boolean updateKnownState() {
		MockEngineState state = _remote_state;
		return (_known_state.getAndSet(state) != state);
	}
	
	void setRemoteState(MockEngineState state) {
		_remote_state = state;
	}
	
	void setAllowConnect(boolean value) {
		_allow_connect = value;
	}
	
    private static final AtomicInteger ID_COUNT = new AtomicInteger();

}
