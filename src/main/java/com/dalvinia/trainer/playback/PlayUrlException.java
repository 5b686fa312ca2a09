/*
 * Wraps another exception as its cause when playing a URL fails.
 */
package com.dalvinia.trainer.playback;

class PlayUrlException extends Exception
{
  public PlayUrlException(Exception cse) { super(cse); }
}
