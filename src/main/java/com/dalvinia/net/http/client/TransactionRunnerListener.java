package com.dalvinia.net.http.client;

/**
 * Told when a {@link TransactionRunner} finished its transactions.
 */
public interface TransactionRunnerListener {

	void transactionRunnerFinished();
}
