/*
 * Static predicates tell which lifecycle state an EC2 InstanceState reports. Each public check
 * passes one fixed code to isStateMatch, which masks the reported code to its low byte and
 * compares them, so a null state or a null code yields false rather than an exception.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.InstanceState;

public abstract class InstanceStateTest {

    public static final String STATE_CODE_PENDING = "0";
    private static final int INSTANCE_STATE_PENDING = 0;
    public static final String STATE_CODE_RUNNING = "16";
    private static final int INSTANCE_STATE_RUNNING = 16;
    private static final int INSTANCE_STATE_SHUTTING_DOWN = 32;
    private static final int INSTANCE_STATE_TERMINATED = 48;
    private static final int INSTANCE_STATE_STOPPING = 64;
    private static final int INSTANCE_STATE_STOPPED = 80;

    public static boolean isPending(InstanceState state) {

        return isStateMatch(state, INSTANCE_STATE_PENDING);

    }

    public static boolean isRunning(InstanceState state) {

        return isStateMatch(state, INSTANCE_STATE_RUNNING);

    }

    public static boolean isShuttingDown(InstanceState state) {

        return isStateMatch(state, INSTANCE_STATE_SHUTTING_DOWN);

    }

    public static boolean isTerminated(InstanceState state) {

        return isStateMatch(state, INSTANCE_STATE_TERMINATED);

    }

    public static boolean isStopping(InstanceState state) {

        return isStateMatch(state, INSTANCE_STATE_STOPPING);

    }

    public static boolean isStopped(InstanceState state) {

        return isStateMatch(state, INSTANCE_STATE_STOPPED);

    }

    // only the low order byte of the reported code identifies the state
    private static boolean isStateMatch(InstanceState state, int value) {

        // This check runs before the null tests, so an out-of-range expected value throws even
        // when the state is null; a value such as 256 could never equal a masked code.
        if ((value & ~0xFF) != 0) {
            throw new IllegalArgumentException("valid state codes only use low order byte");
        }

        if (state == null) {
            return false;
        }

        Integer state_code = state.getCode();

        if (state_code == null) {
            return false;
        }

        // The upper bits are ignored, so a reported code of 272 (0x110) masks to 16 and counts as
        // running.
        return (state_code & 0xFF) == value;
    }

}
