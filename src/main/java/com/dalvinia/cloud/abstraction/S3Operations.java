package com.dalvinia.cloud.abstraction;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * The S3 calls the program makes, independent of the AWS SDK that performs them. Failures are
 * thrown as unchecked exceptions; see {@link AwsExceptionUtils}.
 */
public interface S3Operations
{
    /** Uploads the file as the object under the key. */
    void putObject(String bucket, String key, Path file, ObjectMetadata metadata);

    /**
     * Reads the object's metadata, failing when the object can't be read.
     * @return the metadata of the object
     */
    ObjectMetadata getObject(String bucket, String key);

    /** @return a URL that gives read access to the object until the validity runs out */
    String generatePresignedUrl(String bucket, String key, Duration validity);

    /** Releases the connections of this client. */
    void shutdown();

    /** The metadata of an object: its length, content type and user metadata headers. */
    class ObjectMetadata
    {
        public void setContentLength(long length) { _content_length = length; }
        public long getContentLength() { return _content_length; }

        public void setContentType(String type) { _content_type = type; }
        public String getContentType() { return _content_type; }

        public void setUserMetadata(Map<String, String> metadata) { _user_metadata = metadata; }
        public Map<String, String> getUserMetadata() { return _user_metadata; }

        /** -1 while unknown */
        private long _content_length = -1;
        private String _content_type = null;
        private Map<String, String> _user_metadata = Collections.emptyMap();
    }
}
