package com.dalvinia.net.http;

/**
 * How one cookie is handled during replay, as read by {@link CookiePreferences}:
 * mode 0 keeps the recorded behaviour, 1 sets the cookie from a constant, 2 from a dataset field.
 */
public class IndividualCookieSettings {

	/** The cookie name. */
	public String _name;
	/** Which occurrence of the cookie (1-based, 0 for all) the settings apply to. */
	public int _instance;
	/** 0 = as recorded, 1 = from constant, 2 = from dataset. */
	public int _set_cookie_mode;
	public String _set_cookie_constant;
	public String _set_cookie_dataset;
	public String _set_cookie_field;
}
