package com.aldelix.trainer.recorder;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.repository.Repository;

import java.util.Set;

public class RecordCommand {

	public RecordCommand(String testcase_name, 
						 Repository repository,
						 NetworkSpeedSetting network_speed) {
		_testcase_name = testcase_name;
		_repository = repository;
		_network_speed = network_speed;
	}

	/**
	 * Records only the hosts the allow set names (all when it is null) and none the deny set names.
	 */
	public RecordCommand(String testcase_name, Repository repository, NetworkSpeedSetting network_speed,
						 Set<String> allow, Set<String> deny) {
		this(testcase_name, repository, network_speed);
		_allow = allow;
		_deny = deny;
	}
	
	public void execute() {
		if(_testcase_name == null || _repository == null ||
				_network_speed == null) {
			throw new IllegalArgumentException("parameters cannot be null");
		}
		
		// check to make sure the name doesn't exist in the repository
		if(_repository.getTestCase(_testcase_name) != null) {
			throw new IllegalArgumentException("testcase name must not exist in repository.");
		}
		
		// Create the recording testcase.
		HTTPTestCase testcase = new HTTPTestCase(_testcase_name);
		// The testcase is in the repository before recording starts, so it exists even if nothing
		// is recorded.
		_repository.addTestcase(testcase);
		
		Recorder recorder = Recorder.getInstance();
		recorder.setTestcase(testcase);
		recorder.setRepository(_repository);
		// SSL recording is always on for this command.
		recorder.setRecordSsl(true);
		recorder.setDomainFilter(_allow, _deny);

		NetworkContext context = recorder.getNetworkContext();
		// Set on the recorder's shared context before recording starts, so the limit applies from
		// the first request.
		context.setIncomingBandwidthLimit(_network_speed);

		recorder.setRecording(true);
	}
	
	private String _testcase_name;
	private Repository _repository;
	private NetworkSpeedSetting _network_speed;
	private Set<String> _allow;
	private Set<String> _deny;
}
