/*
 * Uploads one file to an S3 bucket under the exact key given, with public read granted to all
 * users. The single PutObjectResult is wrapped in a one-element array, the same shape the folder
 * uploader returns. Each execute call creates its own client and shuts it down afterwards.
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
 * Uploads a file to S3.
 */
public class S3FileUploader
{
  public S3FileUploader (AWSCredentials credentials, String bucket_name, String key, File file)
  {
    _credentials = credentials;
    _bucket_name = bucket_name;
    _key = key;
    _file = file;    
  }
  
  public UploadResults execute ()
  {    
    AmazonS3Client client = new AmazonS3Client (_credentials);
    
    // Grant public read access to the uploaded object
    
    AccessControlList acl = new AccessControlList ();
    
    acl.grantPermission (GroupGrantee.AllUsers, Permission.Read);
    
    try
    {        
      {
        UploadResults results = new UploadResults ();
        
        // Always exactly one slot, because a single object is uploaded.
        results._aws_put_results = new PutObjectResult [1];      
            
        results._aws_put_results [0] = client.putObject (new PutObjectRequest (_bucket_name, _key, _file).withAccessControlList (acl));
        
        return results;
      }
    }
    finally
    {
      // Runs on success and when putObject throws, so the client is released either way.
      client.shutdown ();
    }
  }
  
  public class UploadResults
  {
    public PutObjectResult _aws_put_results [];
  }
  
  private AWSCredentials _credentials;
  private String _bucket_name;
  private String _key;
  private File _file;
}
