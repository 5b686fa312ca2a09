/*
 * A hostname resolver whose lookups all fail with UnknownHostException naming the requested host;
 * it also serves as its own factory, so one shared instance can be used wherever resolution must
 * never succeed.
 */
package com.dalvinia.net.hostname;

import java.net.UnknownHostException;

public class UnresolvableHostnameResolver
extends AbstractHostnameResolver
implements HostnameResolver, HostnameResolverFactory {
  public HostnameRecord getRecord(String hostname, RecordType types, RefreshMode mode)
  throws UnknownHostException {
    throw new UnknownHostException(hostname);
  }
  protected HostnameRecord lookupRecord(String hostname, RecordType type, RefreshMode mode)
  throws UnknownHostException, NoAddressException {
    throw new UnknownHostException(hostname);
  }

  public HostnameResolver createResolver() {
    // Hands back this same object rather than a new resolver.
    return this;
  }
  
  public static final UnresolvableHostnameResolver INSTANCE = new UnresolvableHostnameResolver();
}
