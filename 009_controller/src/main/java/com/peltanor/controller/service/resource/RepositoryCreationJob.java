/*
 * Runs as a background job that turns a RepositoryCreationRequest into a saved WPT test repository
 * on local disk and uploads it to S3. It reports progress through a RepositoryCreationStatus that
 * callers read via getStatus. run goes through fixed steps: check the controller configuration,
 * check the file name, save, build a test case and load profile from the request's URLs, save
 * again, and upload. At the first step that fails it records a message with fail and returns, so
 * complete and success are set only after every step succeeds.
 */
package com.peltanor.controller.service.resource;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.aldelix.util.Debug;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.RepositoryCreationRequest;
import com.peltanor.portal.common.database.controller.RepositoryCreationStatus;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class RepositoryCreationJob implements Runnable {

    public RepositoryCreationJob(RepositoryCreationRequest request) {
	_request = request;
	_status = new RepositoryCreationStatus();
    }

    public RepositoryCreationStatus getStatus() { return _status; }

    @Override
    public void run() {
	final ControllerConfiguration controller_config = 
		HeadlessController.getInstance().getConfiguration();
	// The configuration supplies the S3 credentials used for the upload, so the job cannot go on
	// without it.
	if (controller_config == null) {
	    final String msg = "The controller has not been initialized";
	    Debug.log.out(msg);
	    _status.fail(msg);
	    return;
	}

	// Create the test configuration.
	final String operation = "building test configuration";
	Debug.log.out(operation);
	_status.setStatusMessage(operation);

	// A relative repository name resolves against the process working directory, which is also
	// where the file is saved.
	final File local_repository = new File(_request.getRepositoryName());
	try {
	    // Rejects names that resolve outside the working directory, such as "../other.wpt" or an
	    // absolute path elsewhere.
	    if (!isInsideWorkingDirectory(local_repository)) {
		final String msg = "Invalid repository name: " + _request.getRepositoryName();
		Debug.log.out(msg);
		_status.fail(msg);
		return;
	    }
	} catch (IOException e) {
	    final String msg = "I/O exception while preparing the test repository: " + e.getMessage();
	    Debug.log.out(msg);
	    _status.fail(msg);
	    return;
	}
	final WptRepository repository = new WptRepository ();
	try {
	    // Writes the still-empty repository to the target file before the builder is created from
	    // it.
	    repository.save(local_repository);
	} catch (Exception e) {
	    final String msg = "I/O exception while preparing the test repository: " + e.getMessage();
	    Debug.log.out(msg);
	    _status.fail(msg);
	    return;
	}

	// Create a builder - initialize with a list of URLs.
	final UrlListTestcaseBuilder builder = 
		new UrlListTestcaseBuilder(repository, 
			_request.getUrls().length + " URLs", _request.getUrls());

	// Build the test case and add a load profile to the repository.
	try {
	    // Build the test case and set its goal.
	    final HTTPTestCase test_case = builder.build();
	    // The requested performance goal becomes the default page duration goal of the built test
	    // case.
	    test_case.setDefaultDurationGoal(new PageDurationGoal(_request.getPerformanceGoal()));
	    // Build a load profile.
	    final LoadProfile profile = new LoadProfile(_request.getTestName());
	    final LoadProfileEntry entry = new LoadProfileEntry(test_case);
	    final LegacyTestPlan test_plan = LegacyTestPlan.createDefault();
	    // Configure the test plan:
	    final int initial_vus = (int)(_request.getMaxVUs() / 4);
	    test_plan.setInitialVUs(initial_vus);
	    test_plan.setRampVUs(initial_vus);
	    test_plan.setRampMilliseconds(30000);
	    test_plan.setHoldMilliseconds(30000);
	    // The same requested duration, read as milliseconds, sets both the plan's load test length
	    // and the profile's fixed duration.
	    test_plan.setLoadtestMilliseconds(_request.getTestDuration());
	    test_plan.setMaximumVUs(_request.getMaxVUs());
	    profile.setTestPlan(test_plan);
	    profile.setTestDurationConfiguration
	    (new FixedDurationConfiguration(new Duration(_request.getTestDuration(), 
		    Duration.Unit.MILLISECONDS)));
	    profile.add(entry);
	    repository.addProfile(profile);
	} catch (MalformedURLException e) {
	    final String msg = "Malformed URLs in the request: " + e.getMessage();
	    Debug.log.out(msg);
	    _status.fail(msg);
	    return;		
	}

	// Save the test configuration.
	try {
	    repository.save(local_repository);
	} catch (Exception e) {
	    final String msg = "I/O exception while writing the test respository: " + e.getMessage();
	    Debug.log.out(msg);
	    _status.fail(msg);
	    return;
	}
	/**
	 * @todo Check if the repository already exists in S3.
	 */

	// Upload to S3.
	_status.setStatusMessage("uploading new test configuration");
	int attempt = 0;
	boolean uploaded = false;
	// Makes up to three upload attempts, numbered 1 to 3 in the messages, and stops at the first
	// success.
	while (attempt++ < 3) {
	    try {
		final S3Path target = S3Path.toSourceRepository(Long.toString(_request.getOrgId()), _request.getRepositoryName());
		final AmazonS3Client s3 = new AmazonS3Client(
			new BasicAWSCredentials(controller_config.getAccessKey(), 
				controller_config.getSecretKey()));
		AccessControlList acl = new AccessControlList();
		acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
		s3.putObject(new PutObjectRequest(target.getBucketName(),
			target.asS3Key(), local_repository).withAccessControlList(acl));

		uploaded = true;
		break;
	    } catch (Exception e) {
		final String msg = String.format("Unable to upload the test configuration (attempt #%d): %s",
			attempt, e.getMessage());
		Debug.log.out(msg);
		// Records a failure for every failed attempt, even if a later attempt succeeds.
		_status.fail(msg);
	    }
	}
	// After three failed attempts the job returns, and the status keeps the message from the last
	// attempt.
	if (!uploaded) {
	    return;
	}
	// Everything finished succesfully.
	_status.setStatusMessage("complete");
	_status.setComplete(true);
	_status.setSuccess(true);
    }

    private static boolean isInsideWorkingDirectory(File file) throws IOException {
	// The canonical form resolves "." and ".." segments and symbolic links, so the check applies
	// to where the file really lands.
	final String base = new File("").getCanonicalPath();
	// The trailing separator stops a sibling such as /work2 from matching base /work. It also
	// means a name that resolves to the working directory itself fails the check.
	final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	return file.getCanonicalPath().startsWith(prefix);
    }

    private RepositoryCreationRequest _request;
    private RepositoryCreationStatus _status;
}
