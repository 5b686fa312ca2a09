package com.dalvinia.commandline;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * S3FolderUploader for uploading local folder contents to AWS S3
 * 
 * Uses the {@link S3Operations} abstraction, which must be injected
 * via setS3Operations() before execute() is called.
 */
public class S3FolderUploaderV2 {

	private static final Logger LOGGER = Logger.getLogger(S3FolderUploaderV2.class.getName());
	
	/**
	 * Results of an upload operation
	 */
	public static class UploadResults {
		public List<UploadedFile> uploadedFiles;
		public String errorMessage;

		@Deprecated
		public Object[] _aws_put_results;
	}
	
	/**
	 * Information about an uploaded file
	 */
	public static class UploadedFile {
		public String fileName;
		public String bucketName;
		public String key;
		public long fileSize;
	}
	
	/**
	 * Progress listener interface
	 */
	public interface Listener {
		void progressUpdate(int percent);
	}
	
	private final AwsCredentials credentials;
	private final String bucketName;
	private final String path;
	private final File[] files;
	private S3Operations s3Operations;
	private Listener listener;
	/**
	 * Volatile, so a cancel() from another thread is seen by the upload loop.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Constructor
	 * 
	 * @param credentials AWS credentials
	 * @param bucketName S3 bucket name
	 * @param path S3 key prefix (folder path)
	 * @param folder Local folder to upload
	 */
	public S3FolderUploaderV2(AwsCredentials credentials, String bucketName, String path, File folder) {
		this.credentials = credentials;
		this.bucketName = bucketName;
		this.path = path;
		// listFiles gives null when folder is not a directory. execute treats that the same as an
		// empty folder.
		this.files = folder.listFiles();
	}
	
	/**
	 * Inject S3Operations dependency
	 * This should be called after constructor, before execute()
	 * 
	 * @param s3Operations The S3Operations instance to use
	 */
	public void setS3Operations(S3Operations s3Operations) {
		this.s3Operations = s3Operations;
	}
	
	/**
	 * Add a progress listener
	 * @param listener Progress listener to receive updates
	 */
	public void addListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Cancel the upload operation
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Execute the folder upload
	 * 
	 * @return Results of the upload operation
	 * @throws IllegalStateException if S3Operations not set
	 */
	public UploadResults execute() {
		// This throws before the try, so the missing instance is never shut down.
		if (s3Operations == null) {
			throw new IllegalStateException("S3Operations not set. Call setS3Operations() before execute()");
		}
		
		// This returns before the try: no progress updates are sent and s3Operations is not shut
		// down on this path.
		if (files == null || files.length == 0) {
			LOGGER.warning("No files to upload in folder");
			UploadResults results = new UploadResults();
			results.uploadedFiles = new ArrayList<>();
			return results;
		}

		try {
			LOGGER.info("Uploading " + files.length + " files to s3://" + bucketName + "/" + path);
			
			UploadResults results = new UploadResults();
			results.uploadedFiles = new ArrayList<>();
			
			if(listener != null) {
				listener.progressUpdate(0);
			}
			
			// Upload all files in the folder
			for (int i = 0; i < files.length; i++) {
				// Cancel is checked before each entry, so an upload in progress completes. Files
				// already uploaded stay in the results, and the final 100 is not sent.
				if(cancelled) {
					LOGGER.info("Upload cancelled by user");
					break;
				}
				
				File file = files[i];
				// Directories and other non-regular entries are skipped. They still count toward
				// progress, so the last entry reaches 100 either way.
				if (file.isFile()) {
					String fileKey = path + "/" + file.getName();
					
					// Upload the file
					uploadFile(file, fileKey);
					
					UploadedFile uploadedFile = new UploadedFile();
					uploadedFile.fileName = file.getName();
					uploadedFile.bucketName = bucketName;
					uploadedFile.key = fileKey;
					// The size is read after the upload and may differ if the file changed
					// meanwhile.
					uploadedFile.fileSize = file.length();
					results.uploadedFiles.add(uploadedFile);
				}
				
				// Update progress
				int progress = 100 * (i + 1) / files.length;
				if(listener != null) {
					listener.progressUpdate(progress);
				}
			}
			
			if(listener != null && !cancelled) {
				listener.progressUpdate(100);
			}
			
			LOGGER.info("Successfully uploaded " + results.uploadedFiles.size() + " files");
			return results;
			
		} catch (Exception e) {
			LOGGER.severe("Failed to upload folder: " + e.getMessage());
			throw new RuntimeException("S3 folder upload failed", e);
		} finally {
			// Shut down the injected S3Operations once the upload is done
			if (s3Operations != null) {
				try {
					s3Operations.shutdown();
				} catch (Exception e) {
					LOGGER.warning("Failed to shutdown S3 operations: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Upload a single file to S3
	 */
	private void uploadFile(File file, String key) throws Exception {
		LOGGER.fine("Uploading " + file.getName() + " to " + key);
		
		// Create metadata
		S3Operations.ObjectMetadata metadata = new S3Operations.ObjectMetadata();
		// The length is taken from the file at this moment.
		metadata.setContentLength(file.length());
		
		// Set content type based on file extension
		String contentType = guessContentType(file.getName());
		// guessContentType returns null only for a null name, so for a real file the content type
		// is always set.
		if (contentType != null) {
			metadata.setContentType(contentType);
		}
		
		// Request public read access
		Map<String, String> userMetadata = new HashMap<>();
		// Each upload gets its own map holding only this entry.
		userMetadata.put("x-amz-acl", "public-read");
		metadata.setUserMetadata(userMetadata);
		
		// Upload the file
		Path filePath = Paths.get(file.toURI());
		s3Operations.putObject(bucketName, key, filePath, metadata);
	}
	
	/**
	 * Guess content type based on file extension
	 */
	private String guessContentType(String fileName) {
		if (fileName == null) {
			return null;
		}
		
		// Only the last extension counts: "data.tar.gz" maps to application/gzip.
		String lowerName = fileName.toLowerCase();
		if (lowerName.endsWith(".html") || lowerName.endsWith(".htm")) {
			return "text/html";
		} else if (lowerName.endsWith(".xml")) {
			return "text/xml";
		} else if (lowerName.endsWith(".txt")) {
			return "text/plain";
		} else if (lowerName.endsWith(".json")) {
			return "application/json";
		} else if (lowerName.endsWith(".zip")) {
			return "application/zip";
		} else if (lowerName.endsWith(".gz")) {
			return "application/gzip";
		} else if (lowerName.endsWith(".wpt")) {
			return "application/x-wpt";
		} else if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lowerName.endsWith(".png")) {
			return "image/png";
		} else if (lowerName.endsWith(".gif")) {
			return "image/gif";
		}
		
		// Default binary content type
		return "application/octet-stream";
	}
}
