package com.dalvinia.cloud.abstraction;

import com.amazonaws.AmazonServiceException;

import java.net.HttpURLConnection;

/**
 * Classifies the failures of the AWS calls made through {@link S3Operations} and
 * {@link Ec2Operations}.
 */
public final class AwsExceptionUtils
{
    private AwsExceptionUtils() {}

    /** @return true if AWS answered that the requested object or resource does not exist */
    public static boolean isNotFound(Throwable t)
    {
        for (; t != null; t = t.getCause()) {
            if (t instanceof AmazonServiceException) {
                final AmazonServiceException ase = (AmazonServiceException) t;
                final String code = ase.getErrorCode();
                return ase.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND || (code != null && (code.equals("NoSuchKey") || code.equals("NoSuchBucket") || code.endsWith(".NotFound")));
            }
        }
        return false;
    }

    /**
     * @return the exception unchanged if it is unchecked, or else wrapped in a RuntimeException
     */
    public static RuntimeException normalizeException(Exception e)
    {
        if (e instanceof RuntimeException)
            return (RuntimeException) e;
        return new RuntimeException(e.getMessage(), e);
    }
}
