package com.dalvinia.realbrowsers;

import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;

public class RecordingStatusHandler implements RealBrowserMessageHandler {

	/**
	 * Reports false while the real browser recorder is recording; otherwise it reports the
	 * Recorder's state. A missing Recorder counts as not recording.
	 */
	@Override
	public RBIMessageResponse processEvent(String url_path, String data_payload) {
		
		RealBrowserRecorder rbRecorder = RealBrowserRecorder.getInstance();
		boolean isRecording;
		
		if (rbRecorder != null && rbRecorder.getRecording()) {
			// While the real browser recorder is recording, report not recording
			String response = "{\"recording\": false}";
			return new RBIMessageResponse(response);
		} else {
			// Otherwise report the state of the Recorder
			Recorder recorder = Recorder.getInstance();
			isRecording = recorder != null && recorder.getRecording();
			String response = "{\"recording\": " + isRecording + "}";
			return new RBIMessageResponse(response);
		}
	}

}
