/*
 * Gives one S3 bucket and key a presence check and a time-limited presigned URL, using an S3
 * client built once at construction from the account credentials. check() fetches the object and
 * reduces the outcome to PRESENT, MISSING or UNKNOWN. getUrl() normalizes any failure through
 * AwsExceptionUtils and rethrows it.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsExceptionUtils;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.net.URL;
import java.time.Duration;

/**
 *  Checks for the presence of an S3 object and produces a presigned URL for it.
 *
 */
class  S3UrlChecker  implements  IUrlChecker {

    private final String  _bucket,
                          _key;
    private final S3Operations  _s3_operations;


    S3UrlChecker (
        AmazonConfiguration    account,
        String                 bucket,
        AmazonRegion           bucketregion,
        String                 key
    ) {
        _bucket = bucket;
        _key = key;
        // When bucketregion is null, the client uses the account's own region.
        _s3_operations = AwsServiceFactory.createS3Operations(
            account.getAccessKeyId(),
            account.getSecretKey(),
            (bucketregion != null) ? bucketregion.getAWSRegionIdentifier() : account.getRegion().getAWSRegionIdentifier()
        );
    }//end ctor


    @Override
    public URL getUrl() {
        URL url;
        try {
            // Each call signs a fresh URL that stays valid for 12 hours from that moment.
            String surl = _s3_operations.generatePresignedUrl(_bucket, _key, Duration.ofHours(12));
            url = new URL( surl );
        } catch( Exception e ) {
            throw  AwsExceptionUtils.normalizeException( e );
        }
        return url;
    }

    @Override
    public CheckResult check() {
        CheckResult  result;
        try {
            // The fetched object is discarded. Success alone means the key exists.
            _s3_operations.getObject( _bucket, _key );
            result = CheckResult.PRESENT;
        } catch( RuntimeException  re ) {
            if( AwsExceptionUtils.isNotFound(re) == true ) {
                result = CheckResult.MISSING;
            } else {
                result = CheckResult.UNKNOWN;
            }
        } catch( Exception  e ) {
            result = CheckResult.UNKNOWN;
        }

        return  result;
    }//end check()

}//end class  com.aldelix.trainer.controller.engines.amazon.S3UrlChecker
