package com.dalvinia.net;

/**
 * Represents the means to determine if a given user is the owner of the specified domains.
 */
public class DomainOwnershipKey
{
	/**
	 * Not final because getFilename replaces a null code with NO_CODE.
	 */
	private String  _code;
	private final boolean   _ssl;
	private final String _domain_name;
	
	public static final String NO_CODE = "NOCODE";
	
	public static final String FULL_HTML_SNIPPET2="<div id=\"vendor-credit\" style=\"color: #8e8e8e; font-size: 11px;\">Load Testing by <a href=\"http://www.vendor.example/\" style=\"color: #90605d; background: url(http://www.vendor.example/images/common/credit-logo.png) no-repeat left center; font-weight: normal; text-decoration: none; display: inline-block; padding-left: 16px;\">Example Vendor</a></div>";
	
	// Markers for the two accepted forms of the credit snippet on a verification page
	public static final String SNIPPET_CHECK_1a = "<a href=\"http://www.vendor.example/\"";
	public static final String SNIPPET_CHECK_1b = "Load Testing</a> by Example Vendor";	
	public static final String SNIPPET_CHECK_2a = "Load Testing by <a href=\"http://www.vendor.example/\"";
	public static final String SNIPPET_CHECK_2b = "Example Vendor</a>";

	
	public DomainOwnershipKey(String domain_name, String code, boolean require_ssl)
	{
		_code         = code;
		_domain_name  = domain_name;
		_ssl          = require_ssl;
	}

	public DomainOwnershipKey createSubDomainKey(String subdomain) 
	{
		if(!subdomain.equals(getDomainName()) && !subdomain.endsWith("." + getDomainName()))
			throw new IllegalArgumentException(subdomain + " is not a subdomain of " + getDomainName());
		
		// The subdomain keeps this key's code and SSL setting.
		return new DomainOwnershipKey(subdomain, _code, _ssl);
	}
		
	public String getFilename()
	{
		// The file that is deposited into the website's root directory
		// example: vendor_3996661903.html
		if(_code == null) _code = NO_CODE;
		
		// without a code, the credit snippet is checked instead of a file
		if ( _code.equals(NO_CODE) )
			return "";
		// A code of "123" gives "vendor_123.html".
		return "vendor_" + _code + ".html";
	}

	public String getVerifyAddress()
	{
		// The file location that we will need to access to verify that
		// the file exists 
		StringBuilder a = new StringBuilder();
		if(_ssl) { a.append("https://"); }
		else     { a.append("http://" ); } 
		a.append(_domain_name).append("/").append(getFilename());
		return a.toString();
	}

	public byte[] getFileContents() 
	{
		// The file contents are the file name itself; empty when there is no code
		return getFilename().getBytes();
	}
	
	public boolean isSSLRequired()
	{
		return _ssl;
	}

	public Boolean checkVerificationResponseContent(String content) 
	{
		// With NO_CODE only the credit snippet counts; otherwise the page must contain the code
		// text. The result is never null.
		if ( _code.equals(NO_CODE) &&  
			       ((content.contains(SNIPPET_CHECK_1a) && content.contains(SNIPPET_CHECK_1b)) ||
			       (content.contains(SNIPPET_CHECK_2a) && content.contains(SNIPPET_CHECK_2b))) )
			return true; 
		
		if ( !_code.equals(NO_CODE) &&  content.contains(_code) ) 
			return true;
		
		return false;
	}

	public String getDomainName() {
		return _domain_name;
		
	}

	public String getCode() {
		return _code;
	}
}
