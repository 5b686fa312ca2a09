package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;

public class RealBrowserRecordCommand {

	public RealBrowserRecordCommand(String testcase_name, Repository repository,
									Browser browser, String start_url) {
		_testcase_name = testcase_name;
		_repository = repository;
		_browser = browser;
		_start_url = start_url;
	}

	public void execute() {
		// Only the name and repository are checked; browser and start URL may be null.
		if (_testcase_name == null || _repository == null) {
			throw new IllegalArgumentException("parameters cannot be null");
		}

		// check to make sure the name doesn't exist in the repository
		if ( _repository.getTestCase(_testcase_name) != null) {
			throw new IllegalArgumentException("testcase name must not exist in repository.");
		}

		// Set up and start the recorder.
		RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();

		// The recorder singleton is configured before recording is switched on.
		recorder.setRepository(_repository);
		recorder.setBrowser(_browser);
		recorder.setRecordingStartUrl(_start_url);
		recorder.setRecording(true);

		// set the name and save this testcase to the repository
		SteppedTestcase tc = recorder.getTestcase();
	
		// The testcase is fetched after recording starts, then named and added to the repository.
		tc.setName(_testcase_name);
		_repository.addBrowserTestcase(tc); 
	}

	private String _testcase_name;
	private Repository _repository;
	private Browser _browser;
	private String _start_url;
}
