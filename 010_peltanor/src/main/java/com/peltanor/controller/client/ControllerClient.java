/*
 * Wraps a controller's HTTP JSON API, rooted at "/controller/" under one endpoint URL, in typed
 * Java calls. The factory methods build the endpoint (port 4111 for hostnames) and can also hold a
 * return address, license and AWS key pair. The private constructor sets up a BasicHttpClient that
 * asks for JSON and installs a JVM-wide cookie manager. Each call builds its path with getPath,
 * sends it through the shared client, lets checkResponse turn a 403 into an exception, and decodes
 * the body with readResponseAs using one Jackson mapper. Test-run and repository calls first call
 * checkInitialized, which sends the held configuration once and then clears it.
 */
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ControllerClient {
	public static ControllerClient forHostname(String hostname) throws MalformedURLException {
		// The hostname is inserted unchecked, so a malformed one surfaces as
		// MalformedURLException.
		return new ControllerClient(new URL("http://" + hostname + ":4111"));
	}
	
	/**
	 * The extra values are not sent here; they wait for the first call that runs checkInitialized.
	 */
	public static ControllerClient forHostname(String hostname, String return_address, byte[] license, String aws_key, String aws_secret_key)
    																									throws MalformedURLException {
		return new ControllerClient(new URL("http://" + hostname + ":4111"), return_address, license, aws_key, aws_secret_key);
	}

	/**
	 * The URL is used as given, with no port added, and API paths are appended to its string form.
	 */
	public static ControllerClient forEndpoint(URL url, String return_address, byte[] license, String aws_key, String aws_secret_key) {
		return new ControllerClient(url, return_address, license, aws_key, aws_secret_key);
	}
	
	public static ControllerClient forLocalhost() {
		try {
			return forHostname("localhost");
		} catch (MalformedURLException e) {
			// "localhost" with a fixed scheme and port always forms a valid URL, so the checked
			// exception is wrapped as unchecked.
			throw new RuntimeException("please report this as a bug", e);
		}
	}
	
	private ControllerClient(URL endpoint) {
		_endpoint = endpoint;
		_client = new BasicHttpClient(getControllerApiUrl().toString());
		_client.addHeader(ACCEPT, JSON_TYPE);
		
		// also set a cookie manager that accepts all cookies as the default for all ControllerClients
		try {
			// setDefault replaces the handler for the whole JVM, so every new client installs a
			// fresh manager, and any failure is ignored.
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		} catch(Throwable e) {}
	}
	
	private ControllerClient(URL endpoint, String return_address, byte[] license, String aws_key, String aws_secret_key) {
		this(endpoint);
		_return_address = return_address;
		_license = license;
		_aws_key = aws_key;
		_aws_secret_key = aws_secret_key;
	}
	
	public boolean ping() throws ControllerClientException {
		HttpResponse response = _client.get(getPath("ping"), null);
    	// A missing reply yields false instead of an exception.
    	if (response == null) return false;
    	
    	checkResponse(response);
    	
    	@SuppressWarnings("unchecked")
		Map<String, String> map = readResponseAs(response, Map.class);
    	if (map == null) return false;
    	// True only for a JSON object such as {"response":"pong"}; an unreadable or empty body has
    	// already produced false.
    	return map.containsKey(PING_RESPONSE_KEY) && map.get(PING_RESPONSE_KEY).equals(PING_RESPONSE);
	}
	
	public boolean setSecurityConfiguration(SecurityConfiguration config) throws ControllerClientException {
		byte[] data = writeObjectToJson(config);
		HttpResponse response = _client.post(getPath("security"), JSON_TYPE, data);
		checkResponse(response);
		Boolean result = readResponseAs(response, Boolean.class);
		// An empty body decodes to null and is reported as false.
		return result == null ? false : result;
	}
	
	public String getUsername() throws ControllerClientException {
		return null;
	}
	
	public boolean userHasRole(String role_name) throws ControllerClientException {
		String[] roles = getRoles();
		// An empty roles reply counts as having no role, and matching is exact and case-sensitive.
		if (roles == null) return false;
		for (String role : roles) {
			if (role.equals(role_name)) return true;
		}
		return false;
	}
	
	public String[] getRoles() throws ControllerClientException {
		HttpResponse response = _client.get(getPath("security/roles"), null);
    	checkResponse(response);
    	
		return readResponseAs(response, String[].class);
	}
	
	public boolean authenticate(String username) throws ControllerClientException {
		HashMap<String, String> query_params = new HashMap<String, String>();
		query_params.put("username", username);
		
		// The username travels as an encoded query parameter with an empty body, for example "a b"
		// gives "/controller/session?username=a+b".
		HttpResponse response = _client.post(getPath("session", query_params), JSON_TYPE, new byte[0]);
		checkResponse(response);
		
		Boolean result = readResponseAs(response, Boolean.class);
		return result == null? false : result;
	}
	
	public ControllerStatus getStatus() throws ControllerClientException {
		HttpResponse response = _client.get(getPath("status"), null);
    	checkResponse(response);
    	
		return readResponseAs(response, ControllerStatus.class);
	}
	
	public HeadlessControllerTestConfiguration getTestConfiguration() throws ControllerClientException {
		HttpResponse response = _client.get(getPath("testconfig"), null);
    	checkResponse(response);
    	
		return readResponseAs(response, HeadlessControllerTestConfiguration.class);
	}

	public boolean runTestConfiguration(HeadlessControllerTestConfiguration config) throws ControllerClientException {
		checkInitialized();
		
		byte[] data = writeObjectToJson(config);
		HttpResponse response = _client.post(getPath("testconfig/run"), JSON_TYPE, data);
		checkResponse(response);
		
		Boolean result = readResponseAs(response, Boolean.class);
		return result == null ? false : result;
	}
	
	public boolean initialize(String return_address, byte[] license) throws ControllerClientException {
		ControllerConfiguration configuration = new ControllerConfiguration();
		// The keys come from the construction fields, not the arguments, so they are null for
		// clients built by the one-argument forHostname.
		configuration.setAccessKey(_aws_key);
		configuration.setSecretKey(_aws_secret_key);
		configuration.setReturnAddress(return_address);
		configuration.setLicense(license);
		
		return setConfiguration(configuration);
	}
	
	/**
	 * Initialize using the configuration sent in the constructor (if any)
	 */
	private void checkInitialized() throws ControllerClientException {
		// A non-null return address marks configuration as still pending; if initialize throws,
		// the fields stay set and the next call tries again.
		if (_return_address != null) {
			initialize(_return_address, _license);
			_return_address = null;
			_license = null;
		}
	}
	
	public Integer getSummarySetId() throws ControllerClientException {
		HttpResponse response = _client.get(getPath("metrics/summarySetId"), null);
    	checkResponse(response);
    	
    	return readResponseAs(response, Integer.class);
	}
	
	public JsonSerializableSampleWrapper getLatestSample(int summary_set_id) throws ControllerClientException {
		// The id is placed in the path, so 7 requests "/controller/metrics/set/7/latest".
		HttpResponse response = _client.get(getPath("metrics/set/" + summary_set_id + "/latest"), null);
    	checkResponse(response);
    	
    	return readResponseAs(response, JsonSerializableSampleWrapper.class);
	}

	public boolean setConfiguration(ControllerConfiguration config) throws ControllerClientException {
		byte[] data = writeObjectToJson(config);
		HttpResponse response = _client.post(getPath("config"), JSON_TYPE, data);
		checkResponse(response);
		
		Boolean result = readResponseAs(response, Boolean.class);
		return result == null ? false : result;
	}
	
	public String sendRepositoryCreationRequest(RepositoryCreationRequest request) throws ControllerClientException {
		checkInitialized();
		
		byte[] data = writeObjectToJson(request);
		HttpResponse response = _client.post(getPath("repository/create"), JSON_TYPE, data);
		checkResponse(response);
		
		String response_string = readResponseAs(response, String.class);
		
		// checkResponse only handles 403, so a 400 gets here; the body was already read as text
		// and becomes the exception message, or null if empty.
		if (400 == response.getStatus()) {
			// bad request; the response_string is the error message
			throw new ControllerClientException(response_string);
		}
		
		return response_string;
	}

	public RepositoryCreationStatus getRepositoryCreationStatus(String request_id) throws ControllerClientException {
		checkInitialized();
		
		// The id is appended to the path without URL encoding.
		HttpResponse response = _client.get(getPath("repository/create/status/" + request_id), null);
    	checkResponse(response);
    	
    	return readResponseAs(response, RepositoryCreationStatus.class);
	}
	
	public URL getControllerApiUrl() {
		return _endpoint;		
	}
	
	public String getControllerHumanUrl() {
		return getControllerApiUrl() + "/controllerUI/main.html";
	}
	
	private String getPath(String resource) {
		return "/controller/" + resource;
	}
	
	private String getPath(String resource, Map<String, String> params) {
		// Parameters follow the map's iteration order; an empty map leaves a trailing "?", and a
		// null value is appended as the text "null".
		StringBuilder buffer = new StringBuilder(getPath(resource));
		buffer.append("?");
		boolean first = true;
		for (String name : params.keySet()) {
			if (!first) {
				buffer.append("&");
			}
			
			buffer.append(name);
			buffer.append("=");
			String value = params.get(name);
			try {
				buffer.append(value == null ? value : URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			
			first = false;
		}
		
		return buffer.toString();
	}
	
	/**
	 * Detect a missing login from the HTTP status code
	 * @throws ControllerClientException
	 */
	private void checkResponse(HttpResponse response) throws ControllerClientException {
		// Only 403 is treated as an error here; other statuses pass through and the body decoding
		// decides the result.
		if (403 == response.getStatus()) {
			throw new ControllerClientException("Request failed: login required");
		}
	}
	
	private <T> T readResponseAs(HttpResponse response, Class type) throws ControllerClientException {
		byte[] body = null;
		try {
			body = response.getBody();
			// Strings are matched by simple name and built from the body with the platform default
			// charset; an empty body gives null.
			if (type.getSimpleName().equals("String")) {
				if (body == null || body.length == 0) return null;
				return (T)new String(body);
			}
			// byte[] requests get the raw body without JSON parsing.
			if (type.equals(byte[].class)) return (T)body;
			return (T)_mapper.readValue(body, type);
		} catch (Exception e) {
			// Any failure on an empty body returns null, which the callers turn into false or
			// null; a non-empty body that fails to decode is reported with its text.
			if (body == null || body.length == 0) return null;
			
			String body_string = new String(body);
			throw new ControllerClientException(String.format("Unable to read response body as a %s. Body:\n%s", 
																					type.getSimpleName(), body_string));
		}
	}
	
	private byte[] writeObjectToJson(Object o) throws ControllerClientException{
		try {
			// The JSON text is encoded with the platform default charset.
			return _mapper.writeValueAsString(o).getBytes();
		} catch (JsonProcessingException e) {
			throw new ControllerClientException(String.format("ControllerClient.writeObjectToJson() is unable to turn object into JSON: %s. Object is: %s", e.getMessage(), o), e);
		}
	}

	private URL _endpoint;
	/**
	 * One mapper serves every request and response of this client.
	 */
	private ObjectMapper _mapper = new ObjectMapper(new JsonFactory());
	/**
	 * Return address and license are pending initialization data that checkInitialized clears
	 * after sending.
	 */
	private String _return_address;
	private byte[] _license;
	private String _aws_key;
	private String _aws_secret_key;
	/**
	 * Built once in the constructor with the endpoint as base URL and the Accept header fixed to
	 * JSON.
	 */
	private BasicHttpClient _client;

	private static final String ACCEPT = "Accept";
	private static final String JSON_TYPE = "application/json";
	public static final String PING_RESPONSE_KEY = "response";
	public static final String PING_RESPONSE = "pong";
}
