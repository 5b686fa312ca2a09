/*
 * Writes each multiple-replay event to the debug log, one line per event; the controller adds it
 * as a listener when its progress debug flag is set.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.util.Debug;

public class MultipleReplayProgressLogger implements MultipleReplayListener {

    @Override
    public void multipleReplayStarted(int items_total) {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayStarted() - " + items_total + " items total.");
    }

    @Override
    public void multipleReplayFinished(int items_completed, boolean aborted, Exception exception) {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayFinished() - " + items_completed + " items complete.");
        if (aborted) Debug.log.out("MultipleReplayProgressLogger.multipleReplayFinished() - ABORTED");
        if (exception != null) Debug.log.out("MultipleReplayProgressLogger.multipleReplayFinished()", exception);
    }

    @Override
    public void multipleReplayProgressStart(String name) {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayProgressStart() - started testcase " + name);
    }

    @Override
    public void multipleReplayProgressFinish(int completed, int total, int failures) {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayProgressFinish() - finished.  " + completed + " of " + total + " items completed.");
    }
    
}
