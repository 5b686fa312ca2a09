/*
 * Collects the throwables raised during one controller run, together with the S3 locations of its
 * results, report and diagnostic log. On commit it sends them as one automated support question
 * and uploads the current log file to S3. HeadlessController creates one per run request, adds
 * problems and paths as stages finish, and calls commit when the run ends or is rejected.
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
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.support.SupportQuestion;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 *  This class is intended to help make sense of "unknown" problems that occur during a load test or any of the other
 * pieces that make up the process. This class is responsible for such things as uploading server side log information
 * used to diagnose the program execution state.
 *
 *  The collected problems are sent as a support question on commit, and the diagnostic log is uploaded to S3.
 */
public class ProblemReporter
{
    /**
     * The default log key is the given directory plus the current time in milliseconds and the log
     * file's name. For log file run.log at 1000 ms that gives 1000_run.log.txt.
     * setDiagnosticLogPath may replace it later.
     */
    public ProblemReporter(ControllerConfiguration config, S3Path upload_path)
    {
        _config = config;
        _path_to_diagnostic_log = upload_path.append(System.currentTimeMillis() + "_" + getLogFile().getName() + ".txt");
    }


    public void addProblem(Throwable t)
    {
        _problems.add(t);
    }


    /**
     * Works only while Debug.log is a FileAndConsoleLogger. Any other logger makes the cast throw
     * ClassCastException, in the constructor as well.
     */
    private static final File getLogFile()
    {
        FileAndConsoleLogger logger = (FileAndConsoleLogger) Debug.log;

        return logger.getLogFile();
    }


    /**
     * Replaces the whole key rather than a directory, so no timestamp or log name is appended.
     */
    public ProblemReporter setDiagnosticLogPath(S3Path log_path)
    {
        _path_to_diagnostic_log = log_path;
        return this;
    }


    public ProblemReporter setResultsPath(S3Path results)
    {
        _results = results;
        return this;
    }


    public ProblemReporter setReportPath(S3Path report)
    {
        _report = report;
        return this;
    }


    /**
     * Returns the first HeadlessLoadTestException in insertion order, or null if none was added.
     */
    public HeadlessLoadtestExecutor.HeadlessLoadTestException getLoadTestTerminationReason()
    {
        for (Throwable t : _problems) {
            if (t instanceof HeadlessLoadtestExecutor.HeadlessLoadTestException) {
                return (HeadlessLoadtestExecutor.HeadlessLoadTestException) t;
            }
        }

        return null;
    }


    /**
     * Uploads the log file as it stands at call time. The client is shut down even if the upload
     * throws, and the exception still reaches the caller.
     */
    public ProblemReporter uploadDiagnosticLog() throws ClassCastException
    {
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));

        AccessControlList acl = new AccessControlList();
        acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);

        PutObjectRequest req = new PutObjectRequest(_path_to_diagnostic_log.getBucketName(), _path_to_diagnostic_log.asS3Key(), getLogFile())
            .withAccessControlList(acl);
        try {
            client.putObject(req);
        } finally {
            client.shutdown();
        }

        return this;
    }


    /**
     * Each section is added only when its data exists. A failed host lookup just drops the opening
     * line, so the text then starts with a newline.
     */
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        try {
            message.append("This is an automated report about a load test from: " + InetAddress.getLocalHost().getCanonicalHostName());
        } catch (UnknownHostException e) {
            // There's not much we could do about this here so we just move on when we can't do anything about it.
        }

        if (_results != null) {
            message.append("\nThe result WPT was saved to: " + _results.asURL().toString());
        }

        if (_report != null) {
            message.append("\nThe report was saved to: " + _report.asURL().toString());
        }

        if (_problems.size() > 0) {
            message.append("\n\nThe following errors were reported: ");
            message.append("\n");

            for (Throwable t : _problems) {
                message.append("\n");
                message.append(" * ");
                message.append(t.toString());
            }
        }

        message.append("\n\nThe diagnostic log was saved at: " + _path_to_diagnostic_log.asURL().toString());

        return message.toString();
    }


    /**
     * With no problems, the early return skips the support question, but finally still stamps the
     * commit time and uploads the diagnostic log. A non-200 reply is turned into an exception so
     * it is logged like any other failure. Nothing is thrown to the caller.
     */
    public void commit()
    {
        try {

            if (_problems.size() <= 0) {
                return;
            }

            HttpResponse response = new SupportQuestion(SupportForm.PREMIUM, "problems@support.example")
                .setTitle("Automated report about " + _problems.size() + " problem(s).")
                .setDescription(getMessage())
                .send().get();

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("Bad status " + response.getStatusLine().toString());
            }

        } catch (Throwable t) {
            Debug.log.out("While reporting problems - ", t);
        } finally {
            _committed_timestamp = System.currentTimeMillis();
            try {
                uploadDiagnosticLog();
            } catch (Throwable t) {
                Debug.log.out("While uploading the diagnostic log - ", t);
            }
        }
    }


    public long getLastCommitTimestamp()
    {
        return _committed_timestamp;
    }


    public long getNumberOfProblems()
    {
        return _problems.size();
    }


    private S3Path _report = null;
    private S3Path _results = null;
    private S3Path _path_to_diagnostic_log;
    private List<Throwable> _problems = new ArrayList<Throwable>();
    private final ControllerConfiguration _config;
    /**
     * Stays zero until the first commit.
     */
    private long _committed_timestamp = 0;
}
