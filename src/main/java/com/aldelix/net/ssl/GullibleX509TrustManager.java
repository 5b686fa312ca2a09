package com.aldelix.net.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts any SSL certificate.
 * <P>
 * Simply returns null when trusted certificates are requested. Clients create
 * an SSLSocketFactory(keyManagers, trustManagers, random) configured with the
 * TrustManager.
 * <P>
 */
public class GullibleX509TrustManager implements X509TrustManager {

  /**
   * Certificate request approved.
   * <P>
   * Clients of the TrustManager would ask - should I trust this certificate?
   * This implementation answer is that the certificate is always trusted,
   * irrelevant of the content.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  /**
   * Certificate request approved.
   * <P>
   * The server certificate is always trusted, irrelevant of the content.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) {
  }

  /**
   * Return accepted CA.
   * <P>
   * This simply offers servers a way to say: "send me only client side
   * certificates which have been assigned by one of these CAs".
   * 
   * @return null - accept all certified authorities sent by the servers.
   */
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }
}
