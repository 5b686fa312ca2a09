/*
 * After a response arrives, marks the two transactions that follow a recorded NTLM transaction
 * index as completed in the virtual user's BCState, unless the response is a 401 challenge. The
 * index starts at -1, and setNtlmTransactionIndex must be called before processing has any effect.
 * The processor holds no data sources, so reference replacement returns the same instance.
 */
package com.dalvinia.net.http.processor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.BCState;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class NtlmPostProcessor extends BaseActor
	implements NtlmActor, TransactionProcessor, Serializable {

	public boolean processTransaction(final HttpTransaction t,
												 final HttpResponse response,
												 final UserState state,
												 final ServerConnectionHandler connection,
												 final VirtualUser virtual_user,
												 final DataSourceAssembler assembler) {
		if (_iTransactionIndex == -1)
			return false;	// It was never marked, so don't touch anything

		final int nStatusCode = response.getStatusLine().getStatusCode();
		if (nStatusCode != 401) {
			// Not an authentication challenge: the following two transactions are marked as done
			final BCState bs = virtual_user.getBCState();
			// For example, with index 5 and a 200 response, transactions 6 and 7 are marked
			// completed; with a 401 response nothing is marked.
			bs.markCompleted(_iTransactionIndex + 1, true);
			bs.markCompleted(_iTransactionIndex + 2, true);
		}
		// Returns false on every path, whether or not anything was marked.
		return false;
	}

	public int getPriorityClass() {
		return 2;
	}

	public boolean requiresContent() {
		return false;
	}

	public int getNtlmTransactionIndex() { return _iTransactionIndex; }
	public void setNtlmTransactionIndex(final int iTransactionIndex ) {
		_iTransactionIndex = iTransactionIndex;
	}

	public String getTag() { return _tag; }
	public void setTag(final String tag) { _tag = tag; }

	public CharSequence getDescription() {
		return TextFactory.getText("NtlmPostProcessor.description");
	}

	public Actor replaceReferences(final DataSourceReplacementContext context) {
		return this;	// Nothing to replace
	}

	/**
	 * -1 is the unset value tested at the start of processTransaction.
	 */
	private int _iTransactionIndex      = -1;
	private String _tag = null;

	static final long serialVersionUID = -5434548138540739233L;
}
