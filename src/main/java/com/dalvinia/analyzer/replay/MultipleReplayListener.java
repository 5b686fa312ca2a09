package com.dalvinia.analyzer.replay;

/**
 * The controller fires multipleReplayStarted first, then a progress start/finish pair per
 * testcase, then multipleReplayFinished. On cancel, aHalted is true and aException is null. On a
 * failed play, both are set and that testcase gets no progress events. aCompleted excludes a
 * cancelled replay.
 */
public interface MultipleReplayListener
{
    /**
     * Called whenever the replayer is needed to begin replaying multiple items
     * from the repository.  When executed, this event typically correlates
     * to the beginning of a progress bar that will be updated as the replay
     * continues.
     * @param aTotal is the number of items to replay.
     */
    void multipleReplayStarted(int aTotal);
    
    /**
     * Called whenever the replayer is done replaying multiple items from the
     * repository.
     * @param aCompleted is the number of items replayed.
     * @param aHalted indicates if the replay was halted.  If more items had
     * been desired to replay, but an error occurred, this is true.
     * @param aException is present if a problem was encountered.  Only a single
     * problem is allowed at this time.
     */
    void multipleReplayFinished(int aCompleted, boolean aHalted,
    		Exception aException);
    
    /**
     * Called whenever a single replay within a set of replays is about to
     * begin.  This event typically helps to provide indications to the user
     * interface of the progress being made and usually results in a message
     * explaining the current test case.
     * @param aTestcaseName is the name of the item in the repository being
     * replayed.
     */
    void multipleReplayProgressStart(String aTestcaseName);
    
    /**
     * Called whenever a single replay within a set of replays has finished.
     * Typically a watcher would use this event to update a progress bar.
     * @param aCompleted is the number of items that have been completed.  It is
     * safe to assume that this and the size parameter can be used to render a
     * total progress.
     * @param aSize is the total number of items that must be completed.  
     */
    void multipleReplayProgressFinish(int aCompleted, int aSize);
}
