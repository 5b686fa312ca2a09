package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

/**
 * Iterates over the transactions of a testcase, exposing the current
 * transaction's request and response as an assignment source.
 */
public class AssignmentProspectIterator
	extends TransactionIterator
	implements AssignmentSource
{
	public AssignmentProspectIterator(HTTPTestCase testcase, ParserRegistry registry)
	{
		super(testcase);
		_parser_registry = registry;
	}

	@Override
	public HttpRequestFieldFacade getRequest()
	{
		// Each call builds a new facade over the current transaction, so nothing is reused across
		// calls.
		return new HttpRequestFieldFacade(getTransaction(), _parser_registry);
	}

	@Override
	public HttpResponse getResponse()
	{
		return getTransaction().getResponse();
	}

	/**
	 * Parser registry used when creating request field facades.
	 */
	private final ParserRegistry _parser_registry;
}
