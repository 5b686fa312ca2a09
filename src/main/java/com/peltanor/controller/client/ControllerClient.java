package com.peltanor.controller.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestConfiguration;
import com.peltanor.portal.common.database.controller.RepositoryCreationRequest;
import com.peltanor.portal.common.database.controller.RepositoryCreationStatus;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This non-thread-safe class is the client interface to the Controller server.
 * It talks to the Controller API over HTTP.
 */
public class ControllerClient
{
    // ----------------------------------------------
    // Static Factory Methods :
    // ----------------------------------------------

    /**
     * Create a ControllerClient with only the location of the Controller.
     * This is used for cases where all configuration has been done in
     * advance, or is already stored on the Controller.
     * 
     * @param hostname The hostname or IP address of the Controller; port 4111 is appended.
     * e.g.: "localhost"
     * @return instance of ControllerClient
     * @throws MalformedURLException If the provided hostname is not a valid URL.
     */
    public static ControllerClient forHostname(String hostname) throws MalformedURLException {
        return new ControllerClient(new URL("http://"+hostname+":4111"));
    }
    /**
     * Create a ControllerClient with the location of the Controller, and the identity of the
     * User. The identity is used to provision the Controller, with this being the account
     * that will be charged for the test
     *
     * @param hostname The hostname or IP address of the Controller; port 4111 is appended.
     * e.g.: "localhost"
     * @param returnAddress an e-mail address, or other endpoint, where test results will be sent
     * @param license the Grinder Startup key used to authenticate the Grinder charges to an existing
     *        account. this will work regardless of where the Controller is running, even for a locally
     *        running Controller.
     * @param awsKey the Access Key portion of the User's AWS Credentials. This can be left null
     *               if the Controller is running on AWS, and the key related to that Controller
     *               is valid.
     * @param awsSecretKey the Secret Key portion of the User's AWS Credentials. This can be left null
     *               if the Controller is running on AWS, and the key related to that Controller
     *               is valid.
     * @return instance of ControllerClient
     * @throws MalformedURLException If the provided hostname is not a valid URL.
     */
    public static ControllerClient forHostname(String hostname,
                                               String returnAddress, byte[] license, 
                                               String awsKey, String awsSecretKey) 
        throws MalformedURLException
    { 
        return new ControllerClient(new URL("http://"+hostname+":4111"), 
                        returnAddress, license, awsKey, awsSecretKey);
    }
    
    /**
     * Create a ControllerClient with the location of the Controller, and the identity of the
     * User. The identity is used to provision the Controller, with this being the account
     * that will be charged for the test
     * 
     * @param url the full url needed to access the Controller
     * @param returnAddress an e-mail address, or other endpoint, where test results will be sent
     * @param license the Grinder Startup key used to authenticate the Grinder charges to an existing
     *        account. this will work regardless of where the Controller is running, even for a locally
     *        running Controller.
     * @param awsKey the Access Key portion of the User's AWS Credentials. This can be left null
     *               if the Controller is running on AWS, and the key related to that Controller
     *               is valid.
     * @param awsSecretKey the Secret Key portion of the User's AWS Credentials. This can be left null
     *               if the Controller is running on AWS, and the key related to that Controller
     *               is valid.
     * @return instance of ControllerClient
     */
    public static ControllerClient forEndpoint(URL url,
                                               String returnAddress, byte[] license,
                                               String awsKey, String awsSecretKey)
    {
        return new ControllerClient(url, returnAddress, license, awsKey, awsSecretKey);
    }

    /**
     * Get a ControllerClient connected to a locally-running Controller.
     * @return instance of ControllerClient
     */
    public static ControllerClient forLocalhost()
    {
        try {
            return forHostname("localhost");
        } catch (MalformedURLException e) {
            throw new RuntimeException("please report this as a bug", e);
        }
    }
    
    private ControllerClient(URL url) {
        _endpoint = url;
        _client = new BasicHttpClient(this.getControllerApiUrl().toString());
        _client.addHeader(ACCEPT, JSON_TYPE);
        // attempt to allow sessions to work with the Controller
        try { CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL)); } 
        catch (Throwable ignore) { /* a default cookie handler could not be installed */ }
    }
    
    private ControllerClient(URL url, String returnAddress, byte[] license, String awsKey, String awsSecretKey) {
        this(url);
        _return_address       = returnAddress;
        _license              = license;
        _aws_key              = awsKey;
        _aws_secret_key       = awsSecretKey;
    }
    
    // ----------------------------------------------
    // Public Controller methods :
    // ----------------------------------------------

    /**
     * @return the URL used to call the Controller API.
     * Example: http://127.0.0.1:4111
     */
    public URL getControllerApiUrl() {
        return _endpoint;
    }

    /**
     * @return the URL that a human user can use to access the UI of the Controller.
     * Example: http://127.0.0.1:4111/controllerUI/main.html
     */
    public String getControllerHumanUrl() {
        return "" + getControllerApiUrl() + "/controllerUI/main.html";
    }
            
    /**
     * Tests whether the Controller instance is reachable.
     *
     * @return true if the Controller server replies to the Controller API method "ping".
     *         false otherwise.
     * @throws ControllerClientException if the connection has problems other than
     *         not being able to reach the server.
     */
    public boolean ping() throws ControllerClientException {
        HttpResponse response = _client.get(getPath("ping"), null);
        if (response == null) {
            return false;
        }
        checkResponse(response);

        Map pingDump = readResponseAs(response, Map.class);
        if (pingDump == null) {
            return false;
        }
        return  pingDump.containsKey(PING_RESPONSE_KEY) &&
                ((String)pingDump.get(PING_RESPONSE_KEY)).equals(PING_RESPONSE);
    }
    
    /**
     * Send new security configuration to Controller.
     * 
     * @param security the security configuration to send
     * @return true if the Controller accepted the new configuration,
     *         false otherwise
     */
    public boolean setSecurityConfiguration(SecurityConfiguration security) 
        throws ControllerClientException
    {
        byte[] body = writeObjectToJson(security);
        HttpResponse response = _client.post(getPath("security"), "application/json", body);
        checkResponse(response);

        Boolean result = readResponseAs(response, Boolean.class);
        return result == null ? false : result.booleanValue();
    }

    /**
     * Get the username of this client.
     */
    public String getUsername() throws ControllerClientException
    {
        // TODO: check HTTP session for a local name
        return null;
    }
    
    public boolean userHasRole(String roleName) throws ControllerClientException 
    {
        String[] roles = getRoles();
        if (roles == null) return false;
        for (String role : roles) 
        {
            if (role.equals(roleName)) return true;
        }
        return false;
    }
    
    /**
     * Fetch array of user roles.
     * @return
     * @throws ControllerClientException
     */
    public String[] getRoles() throws ControllerClientException
    {
        HttpResponse response = _client.get(getPath("security/roles"), null);
        checkResponse(response);
        
        return readResponseAs(response, String[].class);
    }
    
    /**
     * Authenticate to the Controller and see if your username is valid for it.
     * In practice, this doesn't validate credentials; it gives credentials.
     * So the username you'll access the Controller as later is not as yet
     * validated.
     * 
     * @param username the username the client wishes to access the Controller as
     * @return true if the Controller acknowledges the client's username,
     *         false otherwise
     * @throws ControllerClientException if there is a problem
     */
    public boolean authenticate(String username) throws ControllerClientException 
    {
        HashMap params = new HashMap();
        params.put("username", username);
        HttpResponse response = _client.post(getPath("session", params), "application/json", new byte[0]);
        checkResponse(response);
        
        Boolean result = readResponseAs(response, Boolean.class);
        return result == null ? false : result.booleanValue();
    }
    
    /**
     * Fetch status directly from the Controller.
     * 
     * @return Status object representing the Controller's state
     * @throws ControllerClientException if the Controller reports a problem.
     */
    public ControllerStatus getStatus() throws ControllerClientException
    {
        HttpResponse response = _client.get(getPath("status"), null);
        checkResponse(response);
        
        return readResponseAs(response, ControllerStatus.class);
    }
    
    public HeadlessControllerTestConfiguration getTestConfiguration() throws ControllerClientException
    {
        HttpResponse response = _client.get(getPath("testconfig"), null);
        checkResponse(response);
        
        return readResponseAs(response, HeadlessControllerTestConfiguration.class);
    }
    
    /**
     * Send a test configuration to the Controller and run it.
     *
     * @param testConfig
     * @return if the Controller accepted the configurations and started sending out the
     *         test process.
     * @throws ControllerClientException If the provided test configurations were bad, or
     *             if any other error occurred.
     */
    public boolean runTestConfiguration(HeadlessControllerTestConfiguration testConfig) 
        throws ControllerClientException
    {
        // before running the loadtest, we must send the ControllerConfiguration
        checkInitialized();
        
        byte[] body = writeObjectToJson(testConfig);
        HttpResponse response = _client.post(getPath("testconfig/run"), "application/json", body);
        checkResponse(response);
        
        Boolean result = readResponseAs(response, Boolean.class);
        return result == null ? false : result.booleanValue();
    }

    /**
     * Tell the Controller where test data and reports should be sent once results are gathered.
     *
     * @param returnAddress where test and report data should be sent
     * @param thisLicense the license to send to the Controller
     * @return true if the Controller accepted the configuration
     * @throws ControllerClientException if network communication failed, or if the Controller reports an error.
     */
    public boolean initialize(String returnAddress, byte[] thisLicense)
        throws ControllerClientException
    {
        ControllerConfiguration config = new ControllerConfiguration();
        config.setAccessKey(_aws_key);
        config.setSecretKey(_aws_secret_key);
        config.setReturnAddress(returnAddress);
        config.setLicense(thisLicense);
        
        return setConfiguration( config );
    }
    
    private void checkInitialized() throws ControllerClientException
    {
        if (_return_address == null) return;
        
        initialize(_return_address, _license);
        _return_address = null;
        _license = null;
    }
    
    /** 
     * Get the numeric ID of the set of Samples on the Controller, so that our local
     * display will know which Samples to request. 
     *
     * @return the Summary Set ID for which this Client should request samples.
     * 
     * @throws ControllerClientException if network communication failed, or if the Controller reports an error.
     */
    public Integer getSummarySetId()
        throws ControllerClientException
    {
    	HttpResponse response = _client.get(getPath("metrics/summarySetId"), null);
		checkResponse(response);
		
		return readResponseAs(response, Integer.class);
    }
    
    /**
     * Get the most recent sample of metrics for the given summary set.
     *
     * @param summarySetId for which summarySet to request samples
     * @return serializable representation of metrics
     * @throws ControllerClientException
     */
    public JsonSerializableSampleWrapper getLatestSample(int summarySetId) throws ControllerClientException
    {
        HttpResponse response = _client.get(getPath("metrics/set/" + summarySetId + "/latest"), null);
        checkResponse(response);
        
        return readResponseAs(response, JsonSerializableSampleWrapper.class);
    }
    
    /**
     * Set different aspects of the Controller configuration at once.
     *
     * @param controller_conf contains all the aspects of Controller configuration that are required
     * @return true if the Controller accepted all parts of the new configuration
     * @throws ControllerClientException
     */
    public boolean setConfiguration(ControllerConfiguration controller_conf) 
        throws ControllerClientException 
    {
        byte[] body = writeObjectToJson(controller_conf);
        HttpResponse response = _client.post(getPath("config"), "application/json", body);
        checkResponse(response);
        
        Boolean result = readResponseAs(response, Boolean.class);        
        return result == null ? false : result.booleanValue();
    }
    
    public String sendRepositoryCreationRequest( RepositoryCreationRequest repoCr ) 
    		throws ControllerClientException 
    {
    	checkInitialized();
    	
    	byte[] body = writeObjectToJson(repoCr);
    	
    	HttpResponse response = _client.post(getPath("repository/create"), "application/json", body);
    	checkResponse(response);
    	
    	String repoID = readResponseAs(response, String.class);
    	
        // 400 Bad Request: the body carries the error message
        if (HttpURLConnection.HTTP_BAD_REQUEST == response.getStatus()) {
            throw new ControllerClientException(repoID);
        }
    	
    	return repoID;
    }
    
    public RepositoryCreationStatus getRepositoryCreationStatus( String repositoryCreationID )
    		throws ControllerClientException 
    {
    	checkInitialized();

        HttpResponse response = _client.get(getPath("repository/create/status/" + repositoryCreationID), null);
        checkResponse(response);
        
        return readResponseAs(response, RepositoryCreationStatus.class);
    }
    
    // ----------------------------------------------
    // URL and method helper operations :
    // ----------------------------------------------

    private String getPath(String s) {
        return "/controller/" + s;
    }

    private String getPath(String basePath, Map<String, String> paramsDump) {
        StringBuilder paramsBldr = new StringBuilder(getPath(basePath));
        paramsBldr.append("?");
        String prefix = "";
        for (String paramName : paramsDump.keySet()) {
            paramsBldr.append(prefix);
            String value = paramsDump.get(paramName);
            try {
                paramsBldr.append(paramName).append("=").append(value == null ? value : URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            prefix = "&";
        }
        return paramsBldr.toString();

    }

    // ----------------------------------------------
    // Private Utility Methods :
    // ----------------------------------------------
    
    private void checkResponse(HttpResponse response) throws ControllerClientException {
        // 403 Forbidden
        if (HttpURLConnection.HTTP_FORBIDDEN == response.getStatus()) {
            throw new ControllerClientException("Request failed: login required");
        }
    }
    
    // TODO: OK, but use content-type to decide how to deserialize...
    //       - if text, cast to a String
    //       - if html, return it as a String
    //       - if JSON, send to _mapper
    //       - if image, pass back the byte array
    @SuppressWarnings("unchecked")
    private <T> T readResponseAs(HttpResponse response, Class<T> valueType) 
        throws ControllerClientException 
    {
        byte[] bytes = null;
        try {
            bytes = response.getBody();
            if (valueType.getSimpleName().equals("String")) {
                return (bytes==null || bytes.length == 0) ? null : (T)(new String(bytes));
            }
            else if (valueType.equals(byte[].class)) {
                return (T)bytes;
            }
            return _mapper.readValue(bytes, valueType);
        }
        catch (Exception e) {
            if (bytes != null && bytes.length != 0) {
                String body = new String(bytes);
                throw new ControllerClientException(
                        String.format(
                                "Unable to read response body as a %s. Body:\n%s", 
                                valueType.getSimpleName(), 
                                body));
            }
        }
        return null;
    }
    
    private byte[] writeObjectToJson(Object o) 
        throws ControllerClientException 
    {
        try {
            return _mapper.writeValueAsString(o).getBytes();
        } catch (JsonProcessingException e) {
            throw new ControllerClientException(
                    String.format(
                            "ControllerClient.writeObjectToJson() is unable to turn object into JSON: %s. Object is: %s", 
                            e.getMessage(), 
                            o),
                    e);
        }
    }    

    // ----------------------------------------------
    // Private Attributes :
    // ----------------------------------------------

    private ObjectMapper _mapper = new ObjectMapper(new JsonFactory());
    private URL _endpoint;
    private BasicHttpClient _client;
    private String _return_address; // where to send test data
    private byte[] _license;
    private String _aws_key;
    private String _aws_secret_key;

    private static final String ACCEPT           = "Accept";
    private static final String JSON_TYPE        = "application/json";

    public static final String PING_RESPONSE_KEY = "response";
    public static final String PING_RESPONSE     = "pong";

}
