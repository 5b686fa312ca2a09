package com.peltanor.controller.client;

/**
 * An object to represent the configuration of the Controller Server.
 * Fill in the config values as required, i.e.:
 * <p/>
 * <code>
 * ControllerConfiguration config = new ControllerConfiguration();
 * config.setReturnAddress(returnAddress);
 * controllerClient.setConfiguration(config);
 * </code>
 * <p/>
 */
public class ControllerConfiguration {
    /**
     *  AWS Access key.
     */
    public String getAccessKey() {
        return _s3_access_key;
    }
    /* AWS Access key. */
    public void setAccessKey(String s3_access_key) {
        this._s3_access_key = s3_access_key;
    }
    /**
     *  AWS Secret key for access to S3.
     */
    public String getSecretKey() {
        return _s3_secret_key;
    }
    /* AWS Secret key for access to S3. */
    public void setSecretKey(String s3_secret_key) {
        this._s3_secret_key = s3_secret_key;
    }
    /**
     *  a valid e-mail address where test results and error warnings should be sent
     */
    public String getReturnAddress() {
        return _return_address;
    }
    /* a valid e-mail address where test results and error warnings should be sent */
    public void setReturnAddress(String return_address) {
        this._return_address = return_address;
    }
    /**
     *  contains the contents of a Grinder.Startup key file
     */
    public byte[] getLicense() {
        return _license;
    }
    /* contains the contents of a Grinder.Startup key file */
    public void setLicense(byte[] license) {
        this._license = license;
    }

    // ----------------------------------------------
    // Private Attributes :
    // ----------------------------------------------
    
    // an AWS Access Key Id
    private String _s3_access_key;
    // an AWS Secret Key, completing the pair above
    private String _s3_secret_key;
    // contains the endpoint for providing feedback during long processes
    private String _return_address;
    // contains the license key data
    private byte[] _license;
    
    // ----------------------------------------------
    // Static Attributes :
    // ----------------------------------------------
    public static String DEFAULT_LOCAL_URL = "http://localhost:4111";
    
}
