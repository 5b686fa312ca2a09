package com.dalvinia.agent.server;

import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.monitoring.PerformanceMonitorException;

/**
 * A failure of the agent to collect a test sample, sent to the controller and written to the
 * agent log in place of the sample so it is recorded with the test result.
 */
public class ServerError extends PlaybackError
{
	/**
	 * @param time elapsed test time of the failure, in milliseconds
	 * @param reason the failure of the data collection
	 * @param metric_set_id the controller's metric set of the server
	 * @param server_name the name the server is reported under
	 */
	public ServerError(long time, PerformanceMonitorException reason, int metric_set_id, String server_name)
	{
		super(time, server_name + ": " + reason.getLocalizedMessage(), metric_set_id);
		_server_name = server_name;
		setException(reason);
	}

	/** @return the name of the server the error occurred on */
	public String getServerName()
	{
		return _server_name;
	}

	private final String _server_name;

	private static final long serialVersionUID = 2743389012817464650L;
}
