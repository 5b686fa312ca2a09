/*
 * Builds a load-test repository from a request's URLs, saves it to a local file and uploads that
 * file to S3, recording progress and any failure in a status object. run goes through its steps in
 * order: check the controller configuration, check the repository name, write a blank repository,
 * build the test case and load plan, save again, then upload. The first failure stops the job with
 * a message in the status. getStatus returns the same object that run updates, so another thread
 * can poll it while the job runs.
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

public class RepositoryCreationJob
implements Runnable
{
	/*-------------------*\
	|*     Construction    *|
	\*-------------------*/

	public RepositoryCreationJob(RepositoryCreationRequest request)
	{
		_request = request;
		_status = new RepositoryCreationStatus();
	}

	public RepositoryCreationStatus getStatus()
	{
		return _status;
	}

	/*---------------------*\
	|*  Public Operations  *|
	\*---------------------*/

	@Override
	public void run()
	{
		// The configuration supplies the S3 keys used in the upload step, so without it the job
		// stops before touching the file system.
		ControllerConfiguration config = HeadlessController.getInstance().getConfiguration();

		if (config == null)
		{
			String message = "The controller has not been initialized";
			Debug.log.out(message);
			_status.fail(message);
			return;
		}

		//
		// Build the repository
		//

		String building_message = "building test configuration";
		Debug.log.out(building_message);
		_status.setStatusMessage(building_message);

		// The repository name serves both as a path relative to the working folder and as part of
		// the S3 key below.
		File local_repo_file = new File(_request.getRepositoryName());

		try
		{
			// Rejects names that resolve outside the working folder or to the folder itself.
			if (!isWithinWorkingFolder(local_repo_file))
			{
				String message = "Invalid repository name: " + _request.getRepositoryName();
				Debug.log.out(message);
				_status.fail(message);
				return;
			}
		}
		catch(IOException e)
		{
			String message = "I/O exception while preparing the test repository: " + e.getMessage();
			Debug.log.out(message);
			_status.fail(message);
			return;
		}

		WptRepository repository = new WptRepository();
		try
		{
			// Saving the empty repository first means an unwritable path fails the job before the
			// URLs are used to build the test case.
			repository.save(local_repo_file); // go ahead and write a blank one
		}
		catch(Exception e)
		{
			String message = "I/O exception while preparing the test repository: " + e.getMessage();
			Debug.log.out(message);
			_status.fail(message);
			return;
		}

		// A request with three URLs gives a test case named "3 URLs".
		UrlListTestcaseBuilder builder =
			new UrlListTestcaseBuilder(repository,                    // repository to which the testcase will be added
			                           _request.getUrls().length + " URLs", // testcase name
			                           _request.getUrls()             // the URL or URLs to combine into the test case
			                           );

		//
		// Build the test & load-plan
		//

		try
		{
			HTTPTestCase testcase = builder.build();
			testcase.setPageDurationGoal(new PageDurationGoal(_request.getPerformanceGoal()));

			LoadProfile profile = new LoadProfile(_request.getTestName());
			LoadProfileEntry entry = new LoadProfileEntry(testcase);

			LegacyTestPlan plan = LegacyTestPlan.createDefault();
			// A quarter of the maximum virtual users, rounded down. A maximum of 10 gives 2
			// initial users and ramp steps of 2, and any maximum below 4 gives 0.
			int ramp_size = (int)(_request.getMaxVUs() / 4L);
			plan.setInitialVUs(ramp_size);
			plan.setRampVUs(ramp_size);
			plan.setRampMilliseconds(30000L);      // ramp users up for 30 seconds
			plan.setHoldMilliseconds(30000L);      // hold the workload for 30 seconds
			// The requested duration, in milliseconds, sets both the plan's load-test time and the
			// fixed duration configuration below.
			plan.setLoadtestMilliseconds(_request.getTestDuration());
			plan.setMaximumVUs(_request.getMaxVUs());
			profile.setTestPlan(plan);

			profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(_request.getTestDuration(), Duration.Unit.MILLISECONDS)));

			profile.add(entry);
			repository.addProfile(profile);
		}
		catch(MalformedURLException e)
		{
			String message = "Malformed URLs in the request: " + e.getMessage();
			Debug.log.out(message);
			_status.fail(message);
			return;
		}
		catch(RuntimeException e) // e.g. a URL that gives no response, such as an unreachable one
		{
			String message = "Unable to build the test case from the URLs: " + e;
			Debug.log.out(message);
			_status.fail(message);
			return;
		}

		//
		// Save the repository to a local file
		//
		try
		{
			// Written again so that the file holds the profile added above before it is uploaded.
			repository.save(local_repo_file);
		}
		catch(Exception e)
		{
			String message = "I/O exception while writing the test respository: " + e.getMessage();
			Debug.log.out(message);
			_status.fail(message);
			return;
		}

		//
		// Upload the new configuration
		//
		_status.setStatusMessage("uploading new test configuration");
		try
		{
			// The key is built from the organization id, as a decimal string, and the repository
			// name.
			S3Path path_to_source_repository = S3Path.toSourceRepository(Long.toString(_request.getOrgId()), _request.getRepositoryName());
			AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey()));

			AccessControlList acl = new AccessControlList();
			// The uploaded object gets read permission for the AllUsers group.
			acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);

			client.putObject(new PutObjectRequest(path_to_source_repository.getBucketName(), path_to_source_repository.asS3Key(), local_repo_file).withAccessControlList(acl));
		}
		catch(Exception e)
		{
			String message = "Unable to upload the test configuration: " + e.getMessage();
			Debug.log.out(message);
			_status.fail(message);
			return;
		}

		// Reached only after every step has succeeded; each failure path above calls fail and
		// returns.
		_status.setStatusMessage("complete");
		_status.setComplete(true);
		_status.setSuccess(true);
	}

	private static boolean isWithinWorkingFolder(File file)
	throws IOException
	{
		// Canonical forms resolve "..", "." and symbolic links, so "../x" falls outside the base
		// and yields false. Path.startsWith compares whole name elements, so with a base of /work
		// a file in /workshop does not match. An empty name or "." canonicalizes to the base
		// itself and is rejected by the equals check.
		File base = new File("").getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/*----------------*\
	|*  Private Data  *|
	\*----------------*/

	private RepositoryCreationRequest          _request;
	private RepositoryCreationStatus           _status;
}
