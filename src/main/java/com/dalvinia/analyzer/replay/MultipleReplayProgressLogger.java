/*
 * Writes each multiple-replay event to the debug log. MultipleReplayController attaches one when
 * its progress debug flag is set.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.util.Debug;

public class MultipleReplayProgressLogger implements MultipleReplayListener
{

    /**
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayStarted(int)
     */
    public void multipleReplayStarted(int aTotal)
    {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayStarted() - " + aTotal + " items total.");
    }

    /**
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayFinished(int, boolean, java.lang.Exception)
     */
    public void multipleReplayFinished(int aCompleted, boolean aHalted, Exception aException)
    {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayFinished() - " + aCompleted + " items complete.");
        // Halted and exception are logged separately, so an abort with an exception writes three
        // lines and a cancel writes two.
        if (aHalted) Debug.log.out("MultipleReplayProgressLogger.multipleReplayFinished() - ABORTED");
        // The exception goes to the log along with the message rather than being folded into the
        // text.
        if (aException != null) Debug.log.out("MultipleReplayProgressLogger.multipleReplayFinished()", aException);
    }

    /**
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayProgressStart(java.lang.String)
     */
    public void multipleReplayProgressStart(String aTestcaseName)
    {
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayProgressStart() - started testcase " + aTestcaseName);
    }

    /**
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayProgressFinish(int, int)
     */
    public void multipleReplayProgressFinish(int aCompleted, int aSize)
    {
        // For example, after the second of five testcases this logs "finished.  2 of 5 items
        // completed."
        Debug.log.out("MultipleReplayProgressLogger.multipleReplayProgressFinish() - finished.  " + aCompleted + " of " + aSize + " items completed.");

    }

}
