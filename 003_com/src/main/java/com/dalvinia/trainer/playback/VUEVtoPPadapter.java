/*
 * Forwards virtual-user events to a ParameterProvider as finish calls at URL, page, test-case and
 * user level. A URL is finished whether its transaction completes or fails. The end of a test case
 * is finished on bcEnded. It is also finished when a new loop starts after an earlier loop ended,
 * with the _loop_ended flag carrying that state between the two events.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.param.ParameterProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

public class VUEVtoPPadapter extends BaseVUListener
{
	public VUEVtoPPadapter(ParameterProvider p)
	{
		_param_provider = p;
	}

	@Override
	public void bcEnded(boolean abnormal)
	{
		_param_provider.finishTestCase();
		_loop_ended = false;
	}

	@Override
	public void pageEnded(int page_number, boolean abnormal)
	{
		_param_provider.finishWebPage();
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
	{
		_param_provider.finishURL();
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler conn, com.aldelix.util.Error error)
	{
		_param_provider.finishURL();
	}

	@Override
	public void stopped()
	{
		_param_provider.finishUser();
	}

	@Override
	public void loopStarted()
	{
		if (_loop_ended)
			bcEnded(false);
	}

	@Override
	public void loopEnded(boolean abnormal)
	{
		_loop_ended = true;
	}

	private boolean _loop_ended = false;
	private final ParameterProvider _param_provider;
}
