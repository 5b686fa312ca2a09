/*
 * Playback error for a server that refused access, keeping the host name, the exception message
 * and the exception itself.
 */
package com.aldelix.trainer.model;

import com.dalvinia.net.http.io.ServerAccessDeniedException;

public class ServerTestAccessDeniedError extends PlaybackError {
	private static final long serialVersionUID = 1L;

	public ServerTestAccessDeniedError(long timestamp, ServerAccessDeniedException ex, int metric_set_id) {
		super(timestamp, ex.getHostName(), metric_set_id);
		setLongDescription(ex.getMessage());
		setException(ex);
	}
}
