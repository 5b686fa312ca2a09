/*
 * Uploads the files directly inside one local folder to an S3 bucket under a key prefix, setting
 * each object's Content-Type from its extension. The constructor takes the folder listing once.
 * execute builds an S3Operations client from the stored keys and region, puts each non-directory
 * entry, and records its key at the same index in the result array. It reports percent progress to
 * the single listener, and cancel sets a volatile flag that execute checks after each entry.
 */
package com.dalvinia.commandline;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.File;
import java.nio.file.Paths;

public class S3FolderUploader {

	/**
	 * Non-static inner class with one key slot per folder entry, matched by index; slots for
	 * subfolders, and for entries never reached after a cancel, stay null.
	 */
	public class UploadResults
	{
		public String[] _uploadedKeys;
	}
	public interface Listener {
		public void progressUpdate(int percent);
	}	
	
	private Listener _listener = null;
	
	private String _accessKey;
	private String _secretKey;
	private String _region;
	private String _bucket_name;
	private String _path;
	private File[] _files;
	/**
	 * Volatile so that a cancel() from another thread is seen by the loop in execute.
	 */
	private volatile boolean _cancelled = false;
	
	/**
	 * The credentials argument is ignored; the keys are read from the AWS_ACCESS_KEY_ID and
	 * AWS_SECRET_ACCESS_KEY environment variables.
	 */
	@Deprecated
	public S3FolderUploader(Object credentials, String bucket_name, String path, File folder) {
		this(System.getenv("AWS_ACCESS_KEY_ID"), System.getenv("AWS_SECRET_ACCESS_KEY"), bucket_name, path, folder);
	}	
	
	/**
	 * Uses the us-east-1 region.
	 */
	public S3FolderUploader(String accessKey, String secretKey, String bucket_name, String path, File folder) {
		this(accessKey, secretKey, "us-east-1", bucket_name, path, folder);
	}
	
	public S3FolderUploader(String accessKey, String secretKey, String region, String bucket_name, String path, File folder) {
		_accessKey = accessKey;
		_secretKey = secretKey;
		_region = region;
		_bucket_name = bucket_name;
		_path = path;
		// The listing is taken here, so files added to the folder after construction are not
		// uploaded.
		_files = folder.listFiles();
	}
	
	/**
	 * Replaces any earlier listener; only one is held.
	 */
	public void addListener(Listener listener) {
		_listener = listener;
	}

	public UploadResults execute()
	{
		S3Operations s3Ops = AwsServiceFactory.createS3Operations(_accessKey, _secretKey, _region);
		UploadResults results = new UploadResults();
		results._uploadedKeys = new String[_files.length];
		if(_listener != null)
			_listener.progressUpdate(0);
		for(int i=0; i<_files.length; i++) {
			// For example, path "reports/run1" and file "index.html" give the key
			// "reports/run1/index.html". Subfolders are skipped.
			if(!_files[i].isDirectory()) {
				String key = _path + "/" + _files[i].getName();
				
				// Create metadata with Content-Type
				S3Operations.ObjectMetadata metadata = new S3Operations.ObjectMetadata();
				metadata.setContentType(getContentType(_files[i].getName()));
				
				// Upload the file
				s3Ops.putObject(_bucket_name, key, Paths.get(_files[i].toURI()), metadata);
				results._uploadedKeys[i] = key;
			}
			
			// Update progress
			int progress = 100 * (i + 1) / _files.length;
			// Progress counts entries, subfolders included, multiplying before the integer
			// division; 3 entries give 33, 66 and 100.
			if(_listener != null)
				_listener.progressUpdate(progress);
				
			// Checked after the current entry is uploaded, so a cancel never interrupts a put;
			// returning here skips the final 100 update.
			if(_cancelled)
				return results;
		}
		// For a non-empty folder this repeats the 100 already sent by the last iteration; for an
		// empty folder it directly follows 0.
		if(_listener != null)
			_listener.progressUpdate(100);
		return results;
	}

	public void cancel() {
		_cancelled = true;
	}
	
	/** Helper method to determine content type from file extension */
	private String getContentType(String fileName) {
		// The extension match is case-insensitive, so "Logo.PNG" gives image/png; unlisted
		// extensions such as .htm or .txt fall through to application/octet-stream.
		String name = fileName.toLowerCase();
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".css")) return "text/css";
		if (name.endsWith(".js")) return "application/javascript";
		if (name.endsWith(".json")) return "application/json";
		if (name.endsWith(".xml")) return "text/xml";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".gif")) return "image/gif";
		if (name.endsWith(".pdf")) return "application/pdf";
		if (name.endsWith(".zip")) return "application/zip";
		return "application/octet-stream";
	}
}
