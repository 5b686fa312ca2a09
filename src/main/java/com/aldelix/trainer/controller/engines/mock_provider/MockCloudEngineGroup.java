/*
 * Keeps the mock engines of one account in a synchronized set and drives them. updateEngineStates
 * pulls each engine's remote state into its known state and tells the listener about every engine
 * that changed. scheduleTermination marks an engine as shutting down and then asks the account's
 * state changer to terminate it after a delay. Engines belonging to another account are rejected
 * on add and on termination.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.AsychronousShutdownException;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 *  Engines are kept in a set.
 *
 */
class  MockCloudEngineGroup  implements CloudEngineGroup<MockCloudEngineConfiguration> {

    private final Set<MockCloudEngineConfiguration>  _engines;
    private final MockCloudAccountConnection  _connection;

    MockCloudEngineGroup (MockCloudAccountConnection  connection) {
        _connection = connection;
        // A synchronized wrapper lets engines be added while other callers take snapshots.
        _engines = Collections.synchronizedSet( new HashSet<MockCloudEngineConfiguration>() );
    }


    @Override
    public Collection<MockCloudEngineConfiguration> getEngines() {
        // This is a read-only live view, not a copy, so later additions show through it.
        return  Collections.unmodifiableSet( _engines );
    }

    @Override
    public void discoverActiveEngines(EngineConfigurationManager config_manager)
    throws Exception
    {
        //nothing to discover for mock engines
    }


    @Override
    public void  updateEngineStates( CloudEngineStateChangeListener  listener )
    throws Exception
    {
        // Iterating a snapshot array avoids holding the set's lock while listeners run, and avoids
        // failing if an engine is added meanwhile.
        MockCloudEngineConfiguration[]  engines = _engines.toArray(  new MockCloudEngineConfiguration[0]  );
        for( MockCloudEngineConfiguration  engine : engines ) {
            if(  engine.updateKnownState()  ) {
                listener.engineConfigurationStateChanged( engine );
            }
        }
    }


    @Override
    public void  terminateAllEngines( CloudEngineStateChangeListener  listener )
    throws Exception
    {
        for(MockCloudEngineConfiguration  mcec : _engines.toArray(  new MockCloudEngineConfiguration[0]  )) {
            try {
                mcec.initiateShutdown();
            } catch(AsychronousShutdownException  ase) {
                // An asynchronous shutdown is reported to the listener as a state change, and the
                // loop goes on to the remaining engines.
                listener.engineConfigurationStateChanged( mcec );
            }
        }
    }


    @Override
    public void  addEngine( CloudEngineConfiguration  engine ) {
        // A non-mock engine fails here with ClassCastException before the account check runs.
        MockCloudEngineConfiguration  mockengine = (MockCloudEngineConfiguration) engine;
        if(  !mockengine.getAccount().equals(  getAccount()  )  ) {
            throw  new IllegalArgumentException( "wrong account" );
        }

        _engines.add( mockengine );
    }


    @Override
    public CloudAccountConfiguration getAccount() {
        return  _connection.getAccount();
    }


    @Override
    public void scheduleTermination(CloudEngineConfiguration  engine) {
        MockCloudEngineConfiguration  mkengine = (MockCloudEngineConfiguration) engine;
        if(  !getAccount().equals( mkengine.getAccount() )  ) {
            throw  new IllegalArgumentException( "engine associated to different account" );
        }

        // The engine is marked first, so pending start tasks see the termination flag before
        // TERMINATED is scheduled.
        mkengine.noticeShutdownInitiated();
        ((MockCloudAccountConfiguration) getAccount()).getStateChanger().beginShutdown( mkengine );
    }


}//end MockCloudEngineGroup
