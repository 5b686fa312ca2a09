package com.aldelix.trainer.model;

import com.dalvinia.net.http.io.ServerAccessDeniedException;

/**
 * Playback error describing an access-denied failure reported by a target server.
 **/
@SuppressWarnings("dep")
@Deprecated
public class ServerTestAccessDeniedError extends PlaybackError
{
  public ServerTestAccessDeniedError(long time, ServerAccessDeniedException ex, int metric_set_id)
  {
    // The message comes from the exception, and the exception is kept for getHostName.
    super(time, ex.getMessage(), metric_set_id);
    setException(ex);
  }


  /**
   * Returns name of host server that initiated the error.
   */
  public String getHostName()
  {
    // Relies on the exception stored by the constructor being a ServerAccessDeniedException.
    ServerAccessDeniedException ex = (ServerAccessDeniedException) getException();
    return ex.getHostName();
  }


  private static final long serialVersionUID = 1L;
}
