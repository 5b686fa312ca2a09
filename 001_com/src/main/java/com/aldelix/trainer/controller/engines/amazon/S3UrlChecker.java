package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Checks for the presence of a url that is saved as an S3 object.
 */
class S3UrlChecker implements IUrlChecker {

    /**
     * Create instance of the checker.
     * 
     * @param account Amazon account from which to work with S3 buckets.
     * @param bucket Name of the bucket.
     * @param bucketregion Region in which the bucket resides.
     * @param key "Name" of the object that represents the resource in the bucket specified.
     */
    S3UrlChecker(AmazonConfiguration account, String bucket, AmazonRegion bucketregion, String key) {

        _bucket = bucket;
        _key = key;

        _s3_client = Ec2ClientFactory.createNewS3Client(account);
        _s3_client.setRegion(bucketregion.getAWSRegion());
    }

    @Override
    public URL getUrl() {

        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(_bucket, _key);
        request.setMethod(HttpMethod.GET);
        request.setExpiration(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12)));

        return _s3_client.generatePresignedUrl(request);
    }

    @Override
    public CheckResult check() {

        try {

            ObjectMetadata result = _s3_client.getObjectMetadata(_bucket, _key);
            return (result != null) ? CheckResult.PRESENT : CheckResult.MISSING;

        } catch (AmazonS3Exception s3ex) {

            // see if we can map to known results
            if (s3ex.getStatusCode() == 404) {
                return CheckResult.MISSING;
            }

        } catch (AmazonClientException ace) {
            // there are no other exceptions we would like to explicitly consider
        }

        return CheckResult.UNKNOWN;
    }

    private final String _bucket;
    private final String _key;
    private final AmazonS3 _s3_client;
}
