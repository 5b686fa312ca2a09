package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Detects request header values that were supplied by response headers
 * (or the same request header) of other transactions.
 */
public class HeaderToHeaderDetector extends CustomDetectorBase implements FieldConfigurationDetector
{
	private final HeaderID _response_header;
	private final HeaderID _request_header;
	private final String _response_header_name;
	private final String _request_header_name;

	/**
	 * Identifies the type of detector by name.
	 * @param detector
	 * @return if <code>true</code>, then the given string maps to a detector type
	 * belonging to this class.
	 */
	static public boolean isDetectorType(String detector)
	{
		if (! "HeaderToHeaderDetector".equals(detector)
			&& ! "hthd".equalsIgnoreCase(detector))
			return false;
		return true;
	}
	
	public HeaderToHeaderDetector(Properties props)
	{
		super(props);

		String requestHeaderName = props.getProperty("request.header");
		String responseHeaderName = props.getProperty("response.header");
		if (requestHeaderName == null
			|| responseHeaderName == null)
			throw new IllegalArgumentException("request.header and response.header are required for hthd detector");

		_request_header = HeaderID.getId(requestHeaderName);
		_response_header = HeaderID.getId(responseHeaderName);
		// The raw names are kept for CUSTOM header lookups and for the case-insensitive name test
		// below.
		_request_header_name = requestHeaderName;
		_response_header_name = responseHeaderName;
	}

	public HeaderToHeaderDetector(String name, HeaderID responseheader, HeaderID requestheader)
	{
		super(name, AssignmentConfidence.DEFINITE);
		_response_header = responseheader;
		_request_header = requestheader;
		_response_header_name = responseheader.getName();
		_request_header_name = requestheader.getName();
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource,
		AssignmentCollector collector, ConfiguredTransactionIndex index)
	{
		FieldFacade fieldFacade = fieldsource.getField();
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(fieldFacade.getDisplayName()))
			return;

		if (! (fieldFacade instanceof BaseBinaryFieldFacade))
			return;
		BaseBinaryFieldFacade value = (BaseBinaryFieldFacade)fieldFacade;

		FieldFacade header = value.getParent();
		if (! (header instanceof NameValueFieldFacade))
			return;
		
		// the header must belong to a header set
		FieldFacade headerset = header.getParent();
		if (! (headerset instanceof HeaderSetFacade))
			return;
		
		// is it a header with the name we need?
		FieldFacade name = ((NameValueFieldFacade)header).getName();
		if (name == null)
			return;
		
		// Header names are compared without regard to case.
		if (! _request_header_name.equalsIgnoreCase(name.getStringValue()))
			return;
		
		// ok. a request header of the type we need - with a value that needs
		// to be found in another response header
		URL originurl;
		try
		{
			originurl = fieldsource.getUrl();
		}
		catch (MalformedURLException mue)
		{
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", mue);
			return;
		}
		String expectedvalue = value.getStringValue();

		// skip Bearer-style authorization values
		if (_request_header.equals(HeaderID.AUTHORIZATION) && isBearerTokenValue(expectedvalue))
			return;
		
		AssignmentProspectIterator prospect = harness.createProspectIterator(fieldsource);
		LinkedList<HttpTransaction> validprospects = new LinkedList<HttpTransaction>();
		// Starts at PARTIAL, so only a DEFINITE match can raise it. The result is capped by the
		// detector's maximum.
		AssignmentConfidence confidence = AssignmentConfidence.PARTIAL;

		// walk backward collecting prospects
		while (prospect.previous())
		{
			AssignmentConfidence found = getExtractableValue(prospect, originurl, expectedvalue);
			if (found == null)
				// nothing to extract
				continue;

			if (found.isBetterThan(confidence))
				confidence = found;
			// addFirst while walking backward keeps the list in chronological order.
			validprospects.addFirst(prospect.getTransaction());
		}

		// if nothing was found walking backward, there's nothing to chain
		if (validprospects.isEmpty())
			return;

		// reset to the start position and walk forward
		prospect.seek(fieldsource.getCursor());

		do
		{
			AssignmentConfidence found = getExtractableValue(prospect, originurl, expectedvalue);
			if (found == null)
				continue;
			
			if (found.isBetterThan(confidence))
				confidence = found;
			validprospects.add(prospect.getTransaction());
		}
		while (prospect.next());

		collector.addAssignment(new HeaderChainAssignment(
			_response_header, _request_header, _request_header_name, validprospects, harness),
			AssignmentConfidence.leastConfidence(confidence, getMaximumConfidence()));
	}

	private AssignmentConfidence getExtractableValue(AssignmentSource assignmentSource, URL url, String expectedvalue)
	{
		URL sourceurl;
		try
		{
			sourceurl = assignmentSource.getUrl();
		}
		catch (MalformedURLException mue)
		{
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", mue);
			return null;
		}
		
		// The scheme must match and the hosts must share a base domain; otherwise the value is not
		// used.
		if (!sameBaseDomain(url, sourceurl))
		{
			// different base domains - the header value shouldn't be forwarded
			return null;
		}
		
		HttpTransaction txn = assignmentSource.getTransaction();
		String value = _response_header.equals(HeaderID.CUSTOM)
			? txn.getResponse().getHeaders().getHeaderValueByName(_response_header_name)
			: txn.getResponse().getHeaders().getHeaderValueByID(_response_header);
		if (value == null)
		{
			// fall back to the request header of the same transaction
			value = _request_header.equals(HeaderID.CUSTOM)
				? txn.getRequest().getHeaders().getHeaderValueByName(_request_header_name)
				: txn.getRequest().getHeaders().getHeaderValueByID(_request_header);
			if (value == null)
				return null;
		}

		// A header that is present but has a different value still rates PARTIAL, since chained
		// values may change along the way.
		if (value.equals(expectedvalue))
		{
			// identical values. solid match
			return AssignmentConfidence.DEFINITE;
		}
		
		// a value was found, but it didn't match the current request's header
		return AssignmentConfidence.PARTIAL;
	}

	public static String getBaseDomain(String hostname)
	{
		if (hostname == null)
			return null;
		if (hostname.startsWith("["))
			// probably an IPv6 address. let's never split on those
			return hostname;
		String[] parts = hostname.split("\\.");
		if (parts.length <= 2)
			// there isn't anything to split down
			return hostname;

		if (parts.length == 4)
		{
			// An address with four all-digit labels is treated as IPv4 and is not cut down.
			boolean allDigits = true;
			for (String part : parts)
			{
				for (int charIndex = 0; charIndex < part.length(); charIndex++)
				{
					if (!Character.isDigit(part.charAt(charIndex)))
					{
						allDigits = false;
						break;
					}
				}
				if (!allDigits)
					break;
			}
			if (allDigits)
				// probably just an IPv4 address; not a hostname
				return hostname;
		}
		
		return parts[parts.length - 2] + "." + parts[parts.length - 1];
	}
	
	public static boolean sameBaseDomain(URL u1, URL u2)
	{
		if (u1 == null || u2 == null)
			return false;
		// Differing protocols never match, even on the same host.
		if (!u1.getProtocol().equals(u2.getProtocol()))
			return false;
		String h1 = u1.getHost();
		String h2 = u2.getHost();
		if (h1.equalsIgnoreCase(h2))
			return true;
		
		// Hosts are lowercased so that base domains compare without regard to case.
		String base1 = getBaseDomain(h1.toLowerCase());
		String base2 = getBaseDomain(h2.toLowerCase());
		if (base1 != null && base1.equals(base2))
			return true;
		return false;
	}
	
	/**
	 * Check if the value is a Bearer token (OAuth2/OpenID Connect).
	 * @param value the header value
	 * @return true if the value has a Bearer prefix, or a Basic prefix followed by a JWT
	 */
	private static boolean isBearerTokenValue(String value)
	{
		if (value == null || value.trim().isEmpty())
		    return false;
		
		// Normalize the value to lowercase for consistent matching
		String normalizedValue = value.trim().toLowerCase();
		
		// Check for standard "bearer " prefix
		if (normalizedValue.startsWith("bearer "))
		    return true;
		
		// Check for Basic auth prefix with JWT token
		if (normalizedValue.startsWith("basic "))
		{
		    // 6 is the length of "basic ".
		    String afterBasic = value.trim().substring(6).trim();
		    if (BearerTokenFieldDetector.isJwtToken(afterBasic))
		        return true;
		}
		
		// Check for "Authorization:" prefix with Bearer token
		if (normalizedValue.startsWith("authorization:"))
		{
		    // 14 is the length of "authorization:".
		    String headerContent = normalizedValue.substring(14).trim();
		    if (headerContent.startsWith("bearer "))
		        return true;
		    // Check for Authorization: Basic ... with JWT token
		    String headerContentOriginal = value.trim().substring(14).trim();
		    if (headerContent.startsWith("basic "))
		    {
		        String afterBasic = headerContentOriginal.substring(6).trim();
		        if (BearerTokenFieldDetector.isJwtToken(afterBasic))
		            return true;
		    }
		}
		
		return false;
	}
}
