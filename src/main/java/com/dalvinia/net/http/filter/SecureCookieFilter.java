package com.dalvinia.net.http.filter;

/**
 * The cookie filter of secure (SSL) transactions: cookies marked secure are sent too.
 */
public class SecureCookieFilter extends CookieFilter {

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	public String toString() {
		return "SecureCookieFilter";
	}

	static final long serialVersionUID = 1L;
}
