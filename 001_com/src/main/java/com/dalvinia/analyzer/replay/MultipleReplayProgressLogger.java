/*
 * Writes each multiple-replay event to the global debug log, so the start, the progress and the
 * end of a group run can be followed there.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.util.Debug;

/**
 * Is installed in a MultipleReplayController to write
 * to the global debug log.
 */
public class MultipleReplayProgressLogger
		implements MultipleReplayListener
{

	public void multipleReplayStarted (int inItemsTotal)
	{
		Debug.log.out (
				"MultipleReplayProgressLogger.multipleReplayStarted()" +
						" - " + inItemsTotal + " items total.");
	}

	/**
	 * The aborted flag and the exception are logged separately. A cancel produces only the ABORTED
	 * line, while an abort after a failed play also logs the exception.
	 */
	public void multipleReplayFinished (
			int inItemsCompleted, boolean inAborted, Exception inException)
	{
		Debug.log.out (
				"MultipleReplayProgressLogger.multipleReplayFinished()" +
						" - " + inItemsCompleted + " items complete.");
		if (inAborted)
		{
			Debug.log.out ("MultipleReplayProgressLogger.multipleReplayFinished() - ABORTED");
		}

		if (inException != null)
		{
			Debug.log.out (
					"MultipleReplayProgressLogger.multipleReplayFinished()", inException);
		}
	}

	public void multipleReplayProgressStart (String inTestcaseName)
	{
		Debug.log.out (
				"MultipleReplayProgressLogger."
						+ "multipleReplayProgressStart() - started testcase " + inTestcaseName);
	}

	/**
	 * Only the completed and total counts are written; the failed count isn't part of the message.
	 */
	public void multipleReplayProgressFinish (int inNumComplete, int inTotalItems, int inItemsFailed)
	{
		Debug.log.out (
				"MultipleReplayProgressLogger."
						+ "multipleReplayProgressFinish() - finished.  " + inNumComplete + " of "
						+ inTotalItems + " items completed.");
	}
}
