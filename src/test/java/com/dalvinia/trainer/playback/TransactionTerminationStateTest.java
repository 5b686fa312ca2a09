package com.dalvinia.trainer.playback;

import static org.junit.Assert.assertEquals;

import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.NetworkError;

import java.io.IOException;

import org.junit.Test;

/**
 * A failed transaction counts as abandoned only when the user gave up its connection; abandoned
 * transactions are tallied apart from failures.
 */
public class TransactionTerminationStateTest
{
	@Test
	public void abandonedConnectionIsNotAFailure()
	{
		assertEquals(TransactionTerminationState.ABANDONED,
			TransactionTerminationState.classify(new ClientConnectionAbandonedError(new IOException("closed"))));
		assertEquals(TransactionTerminationState.FAILURE,
			TransactionTerminationState.classify(new NetworkError("refused", new IOException("refused"))));
		assertEquals(TransactionTerminationState.FAILURE, TransactionTerminationState.classify(null));
	}
}
