package com.dalvinia.trainer.playback;

import com.aldelix.util.Error;
import com.dalvinia.net.ClientConnectionAbandonedError;

/**
 * How a transaction of a virtual user ended.
 */
public enum TransactionTerminationState
{
    /** The response was received in full. */
    SUCCESS,
    /** The transaction ended with an error. */
    FAILURE,
    /** The virtual user gave up the connection before the transaction ended. */
    ABANDONED;

    /**
     * @return the state of a transaction that ended with error: ABANDONED for an abandoned
     * connection, otherwise FAILURE.
     */
    public static TransactionTerminationState classify(Error error)
    {
        if (error instanceof ClientConnectionAbandonedError)
            return ABANDONED;
        return FAILURE;
    }
}
