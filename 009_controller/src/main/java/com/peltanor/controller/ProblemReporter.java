/*
 * Collects exceptions raised during a load test run and turns them into a plain-text report, and
 * uploads the process log file to S3. The constructor builds a default diagnostic-log location
 * from the current time and the log file name. Fluent setters can then replace that location or
 * add result and report locations, which getMessage reads when it builds the text. The log file is
 * found by casting the global Debug.log, so both construction and uploadDiagnosticLog need that
 * logger to be a FileAndConsoleLogger.
 */
package com.peltanor.controller;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.commandline.HeadlessLoadtestExecutor;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ProblemReporter {
    public ProblemReporter(final ControllerConfiguration configuration, final S3Path path_to_log) {
	_config = configuration;
	// The key is the given path plus a millisecond timestamp, an underscore, the log file name and
	// ".txt". For example, a log named controller.log gives "12345_controller.log.txt" under
	// path_to_log.
	_path_to_diagnostic_log = path_to_log.append(System.currentTimeMillis() + "_" + getLogFile().getName() + ".txt");
    }

    public void addProblem(Throwable exception) {
	_problems.add(exception);
    }

    private static final File getLogFile() {
	// Throws ClassCastException when Debug.log is any other logger type, which is why the
	// constructor and uploadDiagnosticLog can fail with it.
	return ((FileAndConsoleLogger) Debug.log).getLogFile();
    }

    public ProblemReporter setDiagnosticLogPath(S3Path path) {
	_path_to_diagnostic_log = path;
	return this;
    }

    public ProblemReporter setResultsPath(S3Path path) {
	_results = path;
	return this;
    }

    public ProblemReporter setReportPath(S3Path path) {
	_report = path;
	return this;
    }

    public HeadlessLoadtestExecutor.HeadlessLoadTestException getLoadTestTerminationReason()
    {
	// Scans problems in the order they were added and returns the first HeadlessLoadTestException.
	// Returns null when none was recorded, including when the list is empty.
	for (Throwable exceptionThrown : _problems) {
	    if (exceptionThrown instanceof HeadlessLoadtestExecutor.HeadlessLoadTestException)
	    {
		return (HeadlessLoadtestExecutor.HeadlessLoadTestException) exceptionThrown;
	    }
	}
	return null;
    }

    public ProblemReporter uploadDiagnosticLog() throws ClassCastException {

	// Upload the log to the diagnostic log path:
	final AmazonS3Client s3 = new AmazonS3Client(
		new BasicAWSCredentials(_config.getAccessKey(), 
			_config.getSecretKey()));
	AccessControlList acl = new AccessControlList();
	// The uploaded log gets read permission for the AllUsers group.
	acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
	try {
	    s3.putObject(new PutObjectRequest(_path_to_diagnostic_log.getBucketName(),
		    _path_to_diagnostic_log.asS3Key(), getLogFile()).withAccessControlList(acl));
	} finally {
	    // The client is shut down whether or not putObject throws; any upload exception still
	    // reaches the caller.
	    s3.shutdown();
	}
	return this;
    }

    public String getMessage() {
	StringBuilder message = new StringBuilder();
	try {
	    message.append ("This is an automated report about a load test from: " + InetAddress.getLocalHost().getCanonicalHostName());
	} catch (UnknownHostException e) {}
	if (_results != null) {
	    message.append("\nThe result WPT was saved to: " + _results.asURL().toString());
	}
	if (_report != null) {
	    message.append("\nThe report was saved to: " + _report.asURL().toString());
	}
	// Each problem goes on its own " * " line, using its toString, in the order it was added.
	if (_problems.size() > 0) {

	    // Report errors.
	    message.append("\n\nThe following errors were reported: ");
	    message.append("\n");
	    for (Throwable error : _problems) {
		message.append("\n");
		message.append(" * ");
		message.append(error.toString());
	    }
	}
	// Finally, report the log file location.
	message.append("\n\nThe diagnostic log was saved at: " + _path_to_diagnostic_log.asURL().toString());
	return message.toString();
    }

    public void commit() {
    }

    public long getLastCommitTimestamp () {
	return _committed_timestamp;
    }

    public long getNumberOfProblems() {
	return _problems.size();
    }

    // Paths for report, results and log files:
    private S3Path _report = null;
    private S3Path _results = null;
    private S3Path _path_to_diagnostic_log;
    private List<Throwable> _problems = new ArrayList<Throwable>();
    private final ControllerConfiguration _config;
    private long _committed_timestamp = 0;
}
