package com.dalvinia.net.http.filter;

/**
 * The target of a {@link DeProxyifyHostHeaderFilter}: the Host header value, with the location
 * of the host in the (proxy form) request line that replaces it.
 */
class DeProxifyHostHeaderTarget extends FilterTarget {

	int _host_start;
	int _host_length;
}
