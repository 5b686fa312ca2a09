package com.dalvinia.net;

import com.dalvinia.net.hostname.CachingHostnameResolverFactory;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.UnresolvableHostnameResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Represents a connection that is going to be made
 * to some host using a simple name/address pair.
 */
public class DirectConnectionEndPoint extends ConnectionEndPoint {

  private final SocketAddress _address;

  /**
   * @param hostname
   * @param address
   */
  public DirectConnectionEndPoint(String hostname, SocketAddress address) {
    super(hostname);
    // Rejected here so equals, hashCode and toString can dereference _address without a check.
    if(address == null) throw new NullPointerException("address");
    _address = address;
  }

  /**
   * @return the address
   */
  public SocketAddress getSocketAddress() { return _address; }

  /* (non-Javadoc)
   * @see com.dalvinia.net.ConnectionEndPoint#createDirectResolver()
   */
  public HostnameResolver createDirectResolver() {
    // A resolved InetSocketAddress yields a one-entry resolver for this hostname. An unresolved
    // one (null address) falls back to the local resolver.
    if(_address instanceof InetSocketAddress) {
      InetAddress addy = ((InetSocketAddress)_address).getAddress();
      if(addy != null) return CachingHostnameResolverFactory.createSingleEntryResolver(getHostname(), addy);
      return LocalHostnameResolverFactory.INSTANCE.createResolver();
    }
    //TODO: Handle other address types?
    return UnresolvableHostnameResolver.INSTANCE;
  }

  public boolean equals(Object obj) {
    // Relies on super.equals returning false for objects that are not DirectConnectionEndPoints,
    // because the cast below assumes it.
    if(!super.equals(obj)) return false;
    return _address.equals(((DirectConnectionEndPoint)obj)._address);
  }

  public int hashCode() {
    // Combines the same two parts equals compares, so equal end points hash alike.
    return super.hashCode() ^ _address.hashCode();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return new StringBuilder(String.valueOf(getHostname())).append(" (").append(_address).append(')').toString();
  }

}
