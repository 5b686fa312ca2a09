/*
 * Callback the timer thread calls after each delay, passing itself.
 */
package com.aldelix.util;

public interface TimerListener
{ public void timeElapsed ( Timer timer );
}
