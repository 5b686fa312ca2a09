package com.dalvinia.cloud.abstraction;

/**
 * The access key pair of an AWS account.
 */
public final class AwsCredentials
{
    public AwsCredentials(String accessKeyId, String secretKey)
    {
        if (accessKeyId == null || secretKey == null)
            throw new NullPointerException();
        _access_key_id = accessKeyId;
        _secret_key = secretKey;
    }

    public String getAccessKeyId()
    {
        return _access_key_id;
    }

    public String getSecretKey()
    {
        return _secret_key;
    }

    @Override
    public String toString()
    {
        // The secret key is never printed.
        return "AwsCredentials[" + _access_key_id + "]";
    }

    private final String _access_key_id;
    private final String _secret_key;
}
