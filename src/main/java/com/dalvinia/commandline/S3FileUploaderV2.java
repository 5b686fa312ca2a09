/*
 * Uploads one local file to an S3 bucket and key through an S3Operations instance, which must be
 * set before execute runs. execute builds object metadata from the file (its length, a content
 * type guessed from the extension, and a user metadata map), calls putObject, and returns an
 * UploadResults on success. Failures are rethrown as a RuntimeException. Once the upload has been
 * attempted, the S3Operations instance is shut down whether or not the upload succeeded.
 */
package com.dalvinia.commandline;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Uploads a file to an S3 bucket through an S3Operations instance.
 */
public class S3FileUploaderV2 {
    private static final Logger LOGGER = Logger.getLogger(S3FileUploaderV2.class.getName());
    
    private final AwsCredentials credentials;
    private final String bucketName;
    private final String key;
    private final File file;
    private S3Operations s3Operations;
    
    public S3FileUploaderV2(AwsCredentials credentials, String bucketName, String key, File file) {
        this.credentials = credentials;
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }
    
    /**
     * Set the S3Operations instance used for the upload
     */
    public void setS3Operations(S3Operations s3Operations) {
        this.s3Operations = s3Operations;
    }
    
    /**
     * Execute the S3 upload operation
     * @return UploadResults containing success status and file metadata
     * @throws RuntimeException if upload fails
     */
    public UploadResults execute() {
        // Checked before the try block, so a missing instance throws IllegalStateException
        // directly instead of the wrapped upload failure, and nothing is shut down.
        if (s3Operations == null) {
            throw new IllegalStateException("S3Operations not set. Call setS3Operations() before execute()");
        }
        
        try {
            LOGGER.info("Uploading file " + file.getName() + " to s3://" + bucketName + "/" + key);
            
            // Create metadata
            S3Operations.ObjectMetadata metadata = new S3Operations.ObjectMetadata();
            // File.length() returns 0 for a missing file, so a missing file is not rejected at
            // this step.
            metadata.setContentLength(file.length());
            
            // Set content type based on file extension
            String contentType = guessContentType(file.getName());
            if (contentType != null) {
                metadata.setContentType(contentType);
            }
            
            // Add metadata
            Map<String, String> userMetadata = new HashMap<>();
            userMetadata.put("x-amz-acl", "public-read");
            metadata.setUserMetadata(userMetadata);
            
            // Upload the file
            Path filePath = Paths.get(file.toURI());
            // The path comes from the file's absolute URI, so a relative File is resolved against
            // the working directory.
            s3Operations.putObject(bucketName, key, filePath, metadata);
            
            // Build results
            UploadResults results = new UploadResults();
            // success is set only here; a failed upload throws instead of returning results with
            // success false.
            results.success = true;
            results.bucketName = bucketName;
            results.key = key;
            results.fileSize = file.length();
            
            LOGGER.info("Successfully uploaded to s3://" + bucketName + "/" + key);
            return results;
            
        } catch (Exception e) {
            LOGGER.severe("Failed to upload file: " + e.getMessage());
            // Every failure inside the try, including one from putObject, is wrapped with the
            // original as its cause; the finally block still runs after this throw.
            throw new RuntimeException("S3 upload failed", e);
        } finally {
            // Shut down the S3 operations after the upload
            if (s3Operations != null) {
                try {
                    // A failure during shutdown is only logged, so it never replaces the returned
                    // result or the upload exception. Because of this shutdown, a second execute
                    // reuses an instance that was already shut down unless setS3Operations is
                    // called again.
                    s3Operations.shutdown();
                } catch (Exception e) {
                    LOGGER.warning("Failed to shutdown S3 operations: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Guess content type based on file extension
     */
    private String guessContentType(String fileName) {
        // Matching is case-insensitive, by suffix only, and checked in order. For example,
        // "Report.HTML" gives text/html and "logs.tar.gz" gives application/gzip, while a name
        // with no listed suffix, such as "data.csv", falls to application/octet-stream.
        if (fileName == null) return null;
        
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
        
        return "application/octet-stream"; // Default for unknown types
    }
    
    /**
     * Results from S3 upload operation
     */
    public static class UploadResults {
        public boolean success;
        public String bucketName;
        public String key;
        public long fileSize;
        public String errorMessage;
        
        @Deprecated
        public Object[] _aws_put_results = new Object[1];
    }
}
