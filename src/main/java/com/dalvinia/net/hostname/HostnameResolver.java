package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides methods to translate hostnames into IP addresses.
 */
public interface HostnameResolver
	{
	/**
	 * Returns an IP address for the specified hostname.  The address returned will be one of those returned from
	 * {@link #getAddresses(String)} but the method by which the address is selected is left to the implementing class.
	 * @param hostname the hostname of interest
	 * @return an IP address
	 */
	InetAddress getAddress (String hostname) throws UnknownHostException ;

	/**
	 * Returns an array of IP addresses for the specified hostname.  Each hostname should have one or more IP addresses.
	 * @param hostname the hostname of interest
	 * @return an array of IP address
	 */
	InetAddress[] getAddresses (String hostname) throws UnknownHostException ;

	/**
	 * Returns an IP address of the given record type for the hostname.
	 */
	InetAddress getAddress (String hostname, RecordType type, RefreshMode refreshmode) throws UnknownHostException, NoAddressException ;

	/**
	 * Returns the IP addresses of the given record type for the hostname.
	 */
	InetAddress[] getAddresses (String hostname, RecordType type, RefreshMode refreshmode) throws UnknownHostException, NoAddressException ;

	/**
	 * Returns the record holding the addresses of the hostname.
	 */
	HostnameRecord getRecord (String hostname, RecordType type, RefreshMode refreshmode) throws UnknownHostException, NoAddressException ;

	/** Replaces the listeners told of resolution events. */
	void setListeners (HostnameResolverListener... listeners) ;

	void addListener (HostnameResolverListener listener) ;

	void removeListener (HostnameResolverListener listener) ;
	}
