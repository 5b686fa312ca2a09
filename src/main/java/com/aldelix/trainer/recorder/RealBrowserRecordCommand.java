/*
 * Starts a real-browser recording into a repository: execute checks that the name is given and
 * unused, configures the shared recorder with the repository, browser and start URL, switches
 * recording on, then names the recorder's testcase and adds it to the repository.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;

public class RealBrowserRecordCommand
{
    private String _testcase_name;
    private Repository _repository;
    private Browser _browser;
    private String _start_url;

    public RealBrowserRecordCommand(String testcase_name, Repository repository, Browser b, String start_url)
    {
        _testcase_name = testcase_name;
        _repository = repository;
        _browser = b;
        _start_url = start_url;
    }

    public void execute()
    {
        // Only the name and the repository are checked; the browser and the start URL go to the
        // recorder as they are.
        if (_testcase_name == null || _repository == null)
        {
            throw new IllegalArgumentException("parameters cannot be null");
        }

        // Both HTTP and browser testcases are checked, so a name used by either kind is rejected.
        if (_repository.getTestCase(_testcase_name) != null
                || _repository.getBrowserTestcase(_testcase_name) != null)
        {
            throw new IllegalArgumentException("testcase name must not exist in repository.");
        }

        RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
        recorder.setRepository(_repository);
        recorder.setBrowser(_browser);
        recorder.setRecordingStartUrl(_start_url);
        recorder.setRecording(true);
        
        SteppedTestcase tc = recorder.getTestcase();
        tc.setName(_testcase_name);

        _repository.addBrowserTestcase(tc);
    }
}
