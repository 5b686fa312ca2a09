package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Interface used to listen to recording events on iRecorder.
 * 
 */
public interface iHTTPRecorderListener {

    /**
     * Fired on every HttpTransaction recorded by Recorder.
     * @param txn the recorded transaction
     */
    void finishedCommand(HttpTransaction txn);

    // fired after each webpage is recorded
    void finishedWebPage(WebPage wp);

    /**
     * Marks the start of a recording. HTTPConnectionMonitor clears its sets here.
     */
    void started();
    /**
     * Marks the end of a recording.
     */
    void stopped();

}
