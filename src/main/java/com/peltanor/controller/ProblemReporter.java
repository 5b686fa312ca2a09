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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         Collects problems that occur during a load test and reports them.
 *         <pre>
 *  
 * Responsibilities
 *   o  report problems as a support question
 *   o  when the problem report is committed - upload the diagnostic log.
 * 
 *          </pre>
 */
public class ProblemReporter {
   
   /**
    * Both stay null until their setters run, and getMessage leaves out the matching line while
    * they are null.
    */
   private S3Path   _report       = null;
   private S3Path   _results      = null;
   private S3Path   _path_to_diagnostic_log;
   
   private List<Throwable> _problems = new ArrayList<Throwable>();
   private final ControllerConfiguration _config;
   /**
    * Zero means commit has never run. Once it has, this is set even when there was nothing to
    * report.
    */
   private long _committed_timestamp = 0;
   
   public ProblemReporter(ControllerConfiguration config, S3Path path_to_diagnostic_log) {
      _config = config;
      // The log file name gets a millisecond prefix and a ".txt" suffix, so at time 1000 with log
      // "x.log" the key ends in "1000_x.log.txt". This throws ClassCastException when Debug.log is
      // not a FileAndConsoleLogger.
      _path_to_diagnostic_log = path_to_diagnostic_log.append(System.currentTimeMillis() + "_" + getLogFile().getName() + ".txt");
   }
   
   public void addProblem(Throwable e) {
      _problems.add(e);
   }
   
   /**
    * Debug.log must be a FileAndConsoleLogger, or this cast throws ClassCastException.
    */
   private static final File getLogFile() {
      // very obscure dependency here. May be better to do the traversal
      // of the logger tree here (or through a util class) to obtain the filename
      // prefix.
      return ((FileAndConsoleLogger) Debug.log).getLogFile();      
   }
   
   /**
    * Replaces the path built in the constructor exactly as given, with no timestamp or suffix
    * added.
    */
   public ProblemReporter setDiagnosticLogPath(S3Path s3) {
      _path_to_diagnostic_log = s3;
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

   /**
    * Returns the first match in the order the problems were added, or null when there is none.
    */
   public HeadlessLoadtestExecutor.HeadlessLoadTestException getLoadTestTerminationReason() {
      for( Throwable e : _problems) {
         if( e instanceof HeadlessLoadtestExecutor.HeadlessLoadTestException) 
            return (HeadlessLoadtestExecutor.HeadlessLoadTestException) e;
      }
      return null;
   }
   
   /**
    * Uploads whatever the log file holds at this moment, whether or not any problems were
    * recorded.
    */
   public ProblemReporter uploadDiagnosticLog() throws  ClassCastException  {
      AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));
      AccessControlList acl = new AccessControlList();
      acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
      try {
         client.putObject(new PutObjectRequest(_path_to_diagnostic_log.getBucketName(), _path_to_diagnostic_log.asS3Key(), getLogFile()).withAccessControlList(acl));
      }
      finally {
         client.shutdown();
      }
      return this;
   }
   
   /**
    * The host line is dropped when the local name cannot be resolved. The diagnostic log line is
    * always present and always last.
    */
   public String getMessage() {
      StringBuilder sb = new StringBuilder();
      try {
       sb.append("This is an automated report about a load test from: " + InetAddress.getLocalHost().getCanonicalHostName());
      } catch (UnknownHostException e) {}
      
      if( _results != null )
         sb.append("\nThe result WPT was saved to: " + _results.asURL().toString());
         
      if( _report != null )
         sb.append("\nThe report was saved to: " + _report.asURL().toString());
         
      if( _problems.size() > 0 ) {
         sb.append("\n\nThe following errors were reported: ");
         sb.append("\n");
            for( Throwable e : _problems ) {
               sb.append("\n");
               sb.append(" * ");
               sb.append(e.toString());
            }            
      }
      sb.append("\n\nThe diagnostic log was saved at: " + _path_to_diagnostic_log.asURL().toString());
      return sb.toString();
   }
   
   /**
    * This does the following:
    *   - reports all of the errors to the server 
    *   - uploads the diagnostic log to S3
    */
   public void commit() {
      // With no problems, no support question is sent, but the finally block still stamps the time
      // and uploads the log.
      try {          
         if( _problems.size() <= 0) 
            return;
         
         HttpResponse response = new SupportQuestion(SupportForm.PREMIUM, "problem-reports@support.example")
            .setTitle("Automated report about " + _problems.size() + " problem(s).")
            .setDescription(getMessage())
            .send().get();

         // Any status but 200 counts as a failure and is only logged by the catch below.
         if( response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK )
            throw new Exception("Bad status " + response.getStatusLine().toString());
      } 
      catch (Throwable e) {
         Debug.log.out("While reporting problems - ", e);
      }
      finally {
         // This runs whether the report was sent, skipped or failed. A failed upload is only
         // logged, so the caller still goes on (e.g. back to IDLE).
         _committed_timestamp = System.currentTimeMillis();
         try {
            uploadDiagnosticLog();
         }
         catch (Exception e) {
            Debug.log.out("While uploading the diagnostic log - ", e);
         }
      }
   }
   
   /**
    * @return the time of the last commit in milliseconds, or 0 if never committed
    */
   public long getLastCommitTimestamp() { return _committed_timestamp; }
   
   public long getNumberOfProblems() { return _problems.size(); }
   
}
