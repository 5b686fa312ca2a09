package com.aldelix.trainer.model;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Defines a rule for matching errors to be excluded.
 * Rules can match based on URL, error description, and/or HTTP status code using regular expressions.
 * 
 * For PlaybackErrors, the underlying HTTP request and response data is used for matching:
 * - URL pattern matches against the request URL
 * - Status code pattern matches against the HTTP response status code
 * 
 * For all error types (including ValidationError, ExtractionError, etc.),
 * the description pattern matches against the error's description text.
 *
 * A rule without any pattern (URL, description, or status code) matches no error.
 */
public class ErrorExclusionRule implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String _name;
	private String _url_pattern;
	private String _description_pattern;
	private String _status_code_pattern;
	private boolean _enabled = true;
	
	// Cached compiled patterns (not serialized)
	private transient Pattern _compiled_url;
	private transient Pattern _compiled_description;
	private transient Pattern _compiled_status;

	/**
	 * Creates a new empty exclusion rule with the specified name.
	 * 
	 * @param name the descriptive name for this rule
	 */
	public ErrorExclusionRule(String name)
	{
		_name = name;
	}

	/**
	 * Get the name of this rule.
	 * 
	 * @return the rule name
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Set the name of this rule.
	 * 
	 * @param name the rule name
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Get the URL pattern for this rule.
	 * 
	 * @return the URL pattern, or null if not specified
	 */
	public String getUrlPattern()
	{
		return _url_pattern;
	}

	/**
	 * Set the URL pattern for this rule.
	 * The pattern is a regular expression that is matched against the request URL.
	 * Use null to skip URL matching.
	 * 
	 * @param pattern the URL pattern to match, or null to clear
	 */
	public void setUrlPattern(String pattern)
	{
		_url_pattern = pattern;
		// Clearing the cache makes the next match compile the new pattern instead of the old one.
		_compiled_url = null; // Invalidate cache
	}

	/**
	 * Get the description pattern for this rule.
	 * 
	 * @return the description pattern, or null if not specified
	 */
	public String getDescriptionPattern()
	{
		return _description_pattern;
	}

	/**
	 * Set the description pattern for this rule.
	 * The pattern is a regular expression that is matched against the error description.
	 * Use null to skip description matching.
	 * 
	 * @param pattern the error description pattern to match, or null to clear
	 */
	public void setDescriptionPattern(String pattern)
	{
		_description_pattern = pattern;
		_compiled_description = null; // Invalidate cache
	}

	/**
	 * Get the status code pattern for this rule.
	 * 
	 * @return the status code pattern, or null if not specified
	 */
	public String getStatusCodePattern()
	{
		return _status_code_pattern;
	}

	/**
	 * Set the status code pattern for this rule.
	 * The pattern is a regular expression that is matched against the HTTP status code.
	 * Use null to skip status code matching.
	 * 
	 * @param pattern the status code pattern to match, or null to clear
	 */
	public void setStatusCodePattern(String pattern)
	{
		_status_code_pattern = pattern;
		_compiled_status = null; // Invalidate cache
	}

	/**
	 * Check if this rule is enabled.
	 * 
	 * @return true if the rule is enabled, false otherwise
	 */
	public boolean isEnabled()
	{
		return _enabled;
	}

	/**
	 * Set whether this rule is enabled.
	 * 
	 * @param enabled true to enable the rule, false to disable
	 */
	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	/**
	 * Check if the specified error matches this rule's criteria.
	 * All specified patterns must match for the rule to match.
	 * 
	 * @param error the error to check
	 * @return true if the error matches all rule criteria, false otherwise
	 */
	public boolean matches(com.aldelix.util.Error error)
	{
		// A disabled rule matches nothing, whatever its patterns hold.
		if (!_enabled)
			return false;
		
		// If there are no patterns, this is an empty rule - don't match anything
		if (_url_pattern == null && _description_pattern == null && _status_code_pattern == null)
			return false;
		
		// Check URL pattern if specified
		if (_url_pattern != null)
		{
			String url = getUrlFromError(error);
			// find() accepts a match anywhere in the text, so "login" matches any URL containing
			// it. Use ^ and $ to require the whole value. URL and description matching ignore
			// case.
			if (url == null || !getCompiledUrlPattern().matcher(url).find())
				return false;
		}
		
		// Check description pattern if specified (applies to all error types)
		if (_description_pattern != null)
		{
			String description = error.getDescription();
			if (description == null || !getCompiledDescriptionPattern().matcher(description).find())
				return false;
		}
		
		// Check status code pattern if specified
		if (_status_code_pattern != null)
		{
			String statusCode = getStatusCodeFromError(error);
			// The status code is compared as a decimal string. Because of find(), "40" matches
			// both 400 and 404; "^404$" matches only 404.
			if (statusCode == null || !getCompiledStatusPattern().matcher(statusCode).find())
				return false;
		}
		
		// All specified patterns matched
		return true;
	}
	
	/**
	 * Extract the URL from an error. For PlaybackErrors, retrieves it from the underlying request.
	 * For other error types, returns null (URL patterns cannot match these errors).
	 * 
	 * @param error the error to extract URL from
	 * @return the URL, or null if not available
	 */
	private String getUrlFromError(com.aldelix.util.Error error)
	{
		if (error instanceof PlaybackError)
		{
			PlaybackError pe = (PlaybackError) error;
			HttpRequest request = pe.getRequest();
			if (request != null)
				return request.getHostPathQuery();
		}
		
		// For other error types, we cannot extract a URL
		return null;
	}
	
	/**
	 * Extract the HTTP status code from an error. For PlaybackErrors, retrieves it from the underlying response.
	 * For other error types, returns null (status code patterns cannot match these errors).
	 * 
	 * @param error the error to extract status code from
	 * @return the status code as a string, or null if not available
	 */
	private String getStatusCodeFromError(com.aldelix.util.Error error)
	{
		if (error instanceof PlaybackError)
		{
			PlaybackError pe = (PlaybackError) error;
			HttpResponse response = pe.getResponse();
			if (response != null && response.getStatusLine() != null)
				return String.valueOf(response.getStatusLine().getStatusCode());
		}
		
		// For other error types, we cannot extract a status code
		return null;
	}
	
	/**
	 * Get or compile the URL pattern (cached).
	 * 
	 * @return the compiled URL pattern, or null if not specified
	 */
	private Pattern getCompiledUrlPattern()
	{
		if (_compiled_url == null && _url_pattern != null)
			_compiled_url = Pattern.compile(_url_pattern, Pattern.CASE_INSENSITIVE);
		return _compiled_url;
	}
	
	/**
	 * Get or compile the description pattern (cached).
	 * 
	 * @return the compiled description pattern, or null if not specified
	 */
	private Pattern getCompiledDescriptionPattern()
	{
		if (_compiled_description == null && _description_pattern != null)
			_compiled_description = Pattern.compile(_description_pattern, Pattern.CASE_INSENSITIVE);
		return _compiled_description;
	}
	
	/**
	 * Get or compile the status code pattern (cached).
	 * 
	 * @return the compiled status code pattern, or null if not specified
	 */
	private Pattern getCompiledStatusPattern()
	{
		if (_compiled_status == null && _status_code_pattern != null)
			_compiled_status = Pattern.compile(_status_code_pattern);
		return _compiled_status;
	}
	
	/**
	 * Validate this rule to ensure all specified patterns are valid regular expressions.
	 * 
	 * @return true if this rule is valid, false otherwise
	 */
	public boolean isValid()
	{
		return getValidationError() == null;
	}
	
	/**
	 * Validate this rule and return a detailed error message if invalid.
	 * 
	 * @return null if valid, or an error message describing the problem
	 */
	public String getValidationError()
	{
		// Validate each specified pattern as a valid regex
		String error;
		
		// Only the first problem is reported, checked in the order URL, description, status code.
		// A rule with no patterns passes validation even though it matches nothing.
		if (_url_pattern != null)
		{
			error = validatePattern(_url_pattern, "URL");
			if (error != null)
				return error;
		}
		
		if (_description_pattern != null)
		{
			error = validatePattern(_description_pattern, "Description");
			if (error != null)
				return error;
		}
		
		if (_status_code_pattern != null)
		{
			error = validatePattern(_status_code_pattern, "Status Code");
			if (error != null)
				return error;
		}
		
		return null;
	}
	
	/**
	 * Validate a single regex pattern.
	 * 
	 * @param pattern the pattern to validate
	 * @param fieldName the name of the field being validated (for error messages)
	 * @return null if valid, or an error message
	 */
	private String validatePattern(String pattern, String fieldName)
	{
		try
		{
			// The pattern is compiled only to check its syntax. The result is discarded, and the
			// cached patterns are left untouched.
			Pattern.compile(pattern);
			return null; // Valid
		}
		catch (PatternSyntaxException e)
		{
			return fieldName + " pattern is invalid: " + e.getDescription();
		}
	}

	/**
	 * Get a human-readable description of this rule for debugging and display purposes.
	 * 
	 * @return a string describing the rule
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Only the name and the disabled state are shown, not the patterns.
		sb.append(_name != null ? _name : "Unnamed Rule");
		
		if (!_enabled)
			sb.append(" (disabled)");
		
		return sb.toString();
	}
}
