/*
 * Uploads every non-directory entry directly inside a folder to an S3 bucket, under the key prefix
 * `path` plus "/" plus the file name, with public read granted on each object. The constructor
 * takes the folder listing once, and execute walks that array in order. After each entry it
 * reports a percentage to the single optional listener and checks a flag that cancel can set from
 * another thread. Each results slot matches a listing index.
 */
package com.dalvinia.commandline;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;

/**
 * Uploads a directory to Amazon S3.
 */
public class S3FolderUploader
{
  public S3FolderUploader (AWSCredentials credentials, String bucket_name, String path, File folder)
  {
    _credentials = credentials;
    _bucket_name = bucket_name;
    _path = path;
    _files = folder.listFiles ();
  }
  
  public interface Listener
  {
    void progressUpdate (int percent);
  }
  
  public void addListener (Listener l)
  {
    // Only one listener is kept, so a later call replaces the earlier one.
    _listener = l;
  }
  
  public UploadResults execute ()
  {    
    AmazonS3Client client = new AmazonS3Client (_credentials);
    
    try
    {
      // Grant public read access to the uploaded objects
      
      AccessControlList acl = new AccessControlList ();
      
      acl.grantPermission (GroupGrantee.AllUsers, Permission.Read);
      
      UploadResults results = new UploadResults ();
      
      results._aws_put_results = new PutObjectResult [_files.length];      
      
      if (_listener != null)
      {
        _listener.progressUpdate (0);
      }
      
      for (int i = 0; i < _files.length; i++)
      {
        if (!_files [i].isDirectory ())
        {
          // Directories are skipped and their result slot stays null.
          results._aws_put_results [i] = client.putObject (new PutObjectRequest (_bucket_name, _path + "/" + _files [i].getName (), _files [i]).withAccessControlList (acl));
        }
        
        // Integer division: with 3 entries this gives 33, 66 and 100.
        int percent = 100 * (i + 1) / _files.length;
        
        if (_listener != null)
        {
          _listener.progressUpdate (percent);
        }
        
        // Cancellation is checked only between entries, so an upload already running finishes, and
        // slots not reached stay null.
        if (_cancelled)
        {
          return results;
        }
      }
      
      if (_listener != null)
      {
        // For an empty folder the loop never runs, so this is the only report after 0.
        _listener.progressUpdate (100);
      }
            
      return results;
    }
    finally
    {
      // Runs on normal return, on cancel and on an exception from putObject.
      client.shutdown ();
    }
  }
  
  public void cancel ()
  {
    _cancelled = true;
  }
  
  public class UploadResults
  {
    public PutObjectResult _aws_put_results [];
  }
  
  private AWSCredentials _credentials;
  private String _bucket_name;
  private String _path;
  private File [] _files;
  private Listener _listener = null;
  /**
   * Volatile so that a cancel call from another thread is seen by the running loop.
   */
  private volatile boolean _cancelled = false;
}
