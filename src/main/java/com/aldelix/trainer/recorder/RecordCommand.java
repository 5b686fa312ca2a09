/*
 * Starts recording into a new, empty HTTP test case that is added to the given repository. The
 * shared Recorder instance is pointed at that test case and repository, with SSL recording, the
 * allow/deny domain filter and the incoming bandwidth limit applied. Recording is then switched on
 * and the feature use is counted. Inputs are stored as given and checked only when execute runs.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Set;

public class RecordCommand 
{
	public RecordCommand(
			String testcase_name,
			Repository repository,
			NetworkSpeedSetting network_speed,
			Set<String> allow,
			Set<String> deny)
	{
		_testcase_name = testcase_name;
		_repository = repository;
		_network_speed = network_speed;
		_allow = allow;
		_deny  = deny;
	}
	
	
	public void execute()
	{
		// allow and deny are not checked and go to setDomainFilter as passed, nulls included.
		if(_testcase_name==null || _repository==null || _network_speed==null)
		{
			throw new IllegalArgumentException("parameters cannot be null");
		}
		
		// A name already in the repository is rejected before anything is added, so a failed call
		// leaves the repository unchanged.
		if(_repository.getTestCase(_testcase_name)!=null)
		{
			throw new IllegalArgumentException("testcase name must not exist in repository.");
		}
			
		final HTTPTestCase testcase = new HTTPTestCase(_testcase_name);
		_repository.addTestcase(testcase);
		Recorder recorder = Recorder.getInstance();
		recorder.setTestcase(testcase);
		recorder.setRepository(_repository);
		recorder.setRecordSsl(true);
		recorder.setDomainFilter(_allow, _deny);
		recorder.getNetworkContext().setIncomingBandwidthLimit(_network_speed);
		// Recording is enabled only after the test case, repository, filter and bandwidth limit
		// are all set on the recorder.
		recorder.setRecording(true);
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_RECORD );
		
	}
	
	private String 				_testcase_name	= null;
	private Repository			_repository		= null;
	private NetworkSpeedSetting	_network_speed 	= null;
	private Set<String>			_allow			= null;
	private Set<String>			_deny			= null;
}
