/*
 * Static predicates that each test an Ec2Operations instance state against exactly one state
 * constant. Every method returns true only when the argument is that same constant. The methods
 * share no state and do not depend on one another.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.abstraction.Ec2Operations;

/**
 *  Commonly used instance state testing.
 *
 */
public abstract class InstanceStateTest {

    public static final String STATE_CODE_PENDING = "0";
    public static final String STATE_CODE_RUNNING = "16";

    /**
     *  Is Instance running?
     */
    public static boolean  isRunning( Ec2Operations.Ec2Instance.InstanceState  instance_state ) {
        boolean  result;
        Ec2Operations.Ec2Instance.InstanceState running = Ec2Operations.Ec2Instance.InstanceState.RUNNING;
        // This is an identity comparison (==), so a null state or any other constant yields false
        // rather than throwing.
        if( instance_state == running ) { result = true; } else { result = false; }
        return  result;
    }

    /**
     *  Is Instance pending?
     */
    public static boolean  isPending( Ec2Operations.Ec2Instance.InstanceState  instance_state ) {
        boolean  result;
        Ec2Operations.Ec2Instance.InstanceState pending = Ec2Operations.Ec2Instance.InstanceState.PENDING;
        if( instance_state == pending ) { result = true; } else { result = false; }
        return  result;
    }

    /**
     *  Is Instance shutting down?
     */
    public static boolean  isShuttingDown( Ec2Operations.Ec2Instance.InstanceState  instance_state ) {
        boolean  result;
        Ec2Operations.Ec2Instance.InstanceState shutting_down = Ec2Operations.Ec2Instance.InstanceState.SHUTTING_DOWN;
        if( instance_state == shutting_down ) { result = true; } else { result = false; }
        return  result;
    }

    /**
     *  Is Instance terminated?
     */
    public static boolean  isTerminated( Ec2Operations.Ec2Instance.InstanceState  instance_state ) {
        boolean  result;
        Ec2Operations.Ec2Instance.InstanceState terminated = Ec2Operations.Ec2Instance.InstanceState.TERMINATED;
        // Each predicate matches only its own state. An instance still in SHUTTING_DOWN therefore
        // reports false here, and a caller waiting for the end of an instance's life may need to
        // test both.
        if( instance_state == terminated ) { result = true; } else { result = false; }
        return  result;
    }

    /**
     *  Is Instance stopping?
     */
    public static boolean  isStopping( Ec2Operations.Ec2Instance.InstanceState  instance_state ) {
        boolean  result;
        Ec2Operations.Ec2Instance.InstanceState stopping = Ec2Operations.Ec2Instance.InstanceState.STOPPING;
        if( instance_state == stopping ) { result = true; } else { result = false; }
        return  result;
    }

    /**
     *  Is Instance stopped?
     */
    public static boolean  isStopped( Ec2Operations.Ec2Instance.InstanceState  instance_state ) {
        boolean  result;
        Ec2Operations.Ec2Instance.InstanceState stopped = Ec2Operations.Ec2Instance.InstanceState.STOPPED;
        if( instance_state == stopped ) { result = true; } else { result = false; }
        return  result;
    }

}//end   com.aldelix.trainer.controller.engines.amazon.InstanceStateTest
