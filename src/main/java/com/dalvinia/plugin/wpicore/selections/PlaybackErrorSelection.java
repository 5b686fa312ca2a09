package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;

/**
 * An error within the Repository on the Repositories view in from playback
 */
public class PlaybackErrorSelection extends ErrorSelection implements iTransactionSelection
{
	/**
	 * The playback error behind this selection. The request, response and transaction chain come
	 * from it, not from _transaction.
	 */
	public PlaybackError _error;

	/**
	 * @param repository
	 * 	the repository containing the result
	 * @param result
	 * 	the load test result the error belongs to
	 * @param source
	 * @param error
	 * 	the playback error selected
	 */
	public PlaybackErrorSelection(Repository repository, LoadtestResult result, String source, PlaybackError error)
	{
		super(repository, source);
	
		_error = error;
		// error must be non-null. Both the test case and the original transaction are looked up
		// against result.
		_testcase = result.getTestcase(error.getMetricSetId());
		_transaction = result.findTransaction(error.getMetricSetId());
		
		// Logging comes last so that toString sees the test case and transaction already set.
		if (_debug_progress)
			Debug.log.out("PlaybackErrorSelection() -" + toString());
	}

	@Override
	public boolean isReplay()
	{
		// This selection is built from a load test result rather than a replay, so there is never
		// a replay object.
		return false;
	}

	@Override
	public HTTPTestCaseReplay getReplay()
	{
		return null;
	}

	@Override
	public String toString()
	{
		// With the transaction debug flag on, the request text is added after the transaction
		// text.
		if (_debug_transaction)
		{
			String result = "testcase=" + (_testcase == null ? null : _testcase.getName()) + ", repository=" + _repository.getFilePath()
				+ ",\n      source= " + _source
				+ ",\n      transaction= " 
				;
			String txn_text;
			if (_transaction == null)
				txn_text = "null";
			else
			{
				txn_text = _transaction.toString();
				if (_transaction.getRequest() != null)
					txn_text += "\n         " + _transaction.getRequest().toString();
			}
			result += txn_text;
			result += "      error= " + _error;
			return result;
		}
		return "testcase=" + (_testcase == null ? null : _testcase.getName()) + ", repository=" + _repository.getFilePath()
			+ ",\n      source= " + _source
			+ ",\n      transaction= " + (_transaction == null ? null : _transaction)
			+ ",\n      error= " + _error
			;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj instanceof PlaybackErrorSelection == false)
			return false;
		PlaybackErrorSelection other = (PlaybackErrorSelection)obj;
		// The repository must be non-null on this side. Any null test case, transaction or error
		// here skips that comparison.
		if (!_repository.equals(other._repository))
			return false;
		if (_testcase != null && !_testcase.equals(other._testcase))
			return false;
		if (_transaction != null && !_transaction.equals(other._transaction))
			return false;
		if (_error != null && !_error.equals(other._error))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Only the repository is always compared by equals, so it alone drives the hash.
		return _repository.hashCode();
	}

	@Override
	public HttpRequest getRequest()
	{
		// Taken from the error, so it can differ from the request of _transaction.
		return _error.getRequest();
	}

	@Override
	public HttpResponse getResponse()
	{
		return _error.getResponse();
	}

	private HttpTransaction _error_txn = null;

	/**
	 * Create a transaction from the set of transactions included with the error message.
	 */
	public HttpTransaction getErrorTransaction()
	{
		// Built once on the first call and cached, so later calls return the same object.
		if (_error_txn == null)
		{
			_error_txn = new HttpTransaction();
			_error_txn.setRequest(getRequest());
			_error_txn.setResponse(getResponse());
			_error_txn.setInterceptedTransactions(_error.getTransactionChain());
			// When _transaction is present, the cached transaction gets its own ParserPreferences
			// object built from the original's preferences.
			if (_transaction != null)
				_error_txn.setParserPreferences(new ParserPreferences(_transaction.getParserPreferences()));
		}
		return _error_txn;
	}

	/**
	 * Both debug flags are read once, when the class loads.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("PlaybackErrorSelection.progress");
	public static boolean _debug_transaction = DebugProperties.getDebugState("PlaybackErrorSelection.transaction");
}
