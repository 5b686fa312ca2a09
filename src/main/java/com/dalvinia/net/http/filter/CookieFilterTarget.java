package com.dalvinia.net.http.filter;

/**
 * The target of a {@link CookieFilter}: the Cookie header, with the parts before the value
 * (the prefix "Cookie: ") and after it (the line terminator) that are written around the cookies.
 */
class CookieFilterTarget extends FilterTarget {

	int _prefix_start;
	int _prefix_length;
	int _postfix_start;
	int _postfix_length;
}
