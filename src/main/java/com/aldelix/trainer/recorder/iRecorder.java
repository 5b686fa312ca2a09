package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.dalvinia.repository.Repository;

/**
 * A recorder is used to record a series of actions and 
 * convert them into a testcase.
 * 
 */
public interface iRecorder {
	void setRecording(boolean recording);
	boolean getRecording();

	public void setBrowser(Browser browser);
	public Browser getBrowser();

	public void setRepository(Repository repository);
	public Repository getRepository();

	/**
	 * Flags collected about the current recording.
	 */
	RecordingHealth getRecordingHealthInfo();

	/**
	 * Connection activity monitor for the recording.
	 */
	iConnectionMonitor getMonitor();
}
