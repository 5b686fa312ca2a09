/*
 * Builds SSLContext objects for both sides of a proxied connection. The server-side context uses
 * the protocol from the given preferences and an optional key manager factory. The browser-side
 * context loads a per-host keystore from the certificate manager and uses the protocol set in the
 * system properties for recording. Both use the same trust manager type.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.net.ssl.GullibleX509TrustManager;
import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.trainer.model.SystemProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLContextFactory
{
  
  public static SSLContext createServerSSLContext(SslConnectionPreferences prefs,KeyManagerFactory km_factory) throws GeneralSecurityException,KeyManagementException
  {
    SSLContext ssl_context = SSLContext.getInstance(prefs.getProtocol());
    
    GullibleX509TrustManager manager = new GullibleX509TrustManager();
    TrustManager[] trust_managers = { manager };
    
    
    // With key managers, this context gets its own new SecureRandom. Without them it has no key
    // material and uses the shared random source.
    if(km_factory != null) 
    {
      ssl_context.init(km_factory.getKeyManagers(),trust_managers,new SecureRandom());
    }
    else
    {
  
      ssl_context.init(null,trust_managers,_random);
    }
    
   
    
    
    return ssl_context;
  }
  
  public static SSLContext createBrowserSSLContext(String host) throws GeneralSecurityException,InterruptedException,IOException
  {
    TrustManager[] trust_managers = new TrustManager[] { new GullibleX509TrustManager() };

    ServerCertificateManager cert_manager = ServerCertificateManager.getInstance();
    // The keystore for this host is fetched with the certificate manager's own password.
    KeyStore keystore = cert_manager.get(host,cert_manager.getPassword());
    KeyManagerFactory key_manager_factory = KeyManagerFactory.getInstance("SunX509");
    // The key managers come from this keystore, using the fixed key password given here.
    key_manager_factory.init(keystore, "j9hi36".toCharArray());

    // The protocol comes from the system properties, not from connection preferences as in
    // createServerSSLContext.
    String protocol = SystemProperties.getInstance().getRecordingSslProtocolPreference();
    
    SSLContext context = SSLContext.getInstance(protocol);
    

    context.init(key_manager_factory.getKeyManagers(), trust_managers, _random);

    return context;
  }
  
  /**
   * Shared by contexts created in this class, except a server context built with key managers.
   */
  private final static SecureRandom _random = new SecureRandom();
}
