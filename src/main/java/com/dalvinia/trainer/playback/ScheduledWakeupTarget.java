package com.dalvinia.trainer.playback;

/**
 * Something an I/O runner calls back at a scheduled time, on the runner's thread.
 */
public interface ScheduledWakeupTarget
{
    void wakeup();
}
