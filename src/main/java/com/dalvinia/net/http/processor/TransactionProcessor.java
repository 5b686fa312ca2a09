package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Runs after (or, by priority class, before) a transaction is replayed.
 */
public interface TransactionProcessor extends Actor {

	/**
	 * Process the transaction.
	 * @return true when the virtual user must act on the result (e.g. a page refresh was scheduled).
	 */
	boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState userstate,
			ServerConnectionHandler handler, VirtualUser user, DataSourceAssembler assembler);

	/** @return the priority class in which this processor runs. */
	int getPriorityClass();

	/** @return true when the processor needs the response body. */
	boolean requiresContent();
}
