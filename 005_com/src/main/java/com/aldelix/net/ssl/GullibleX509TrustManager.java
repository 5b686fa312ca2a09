package com.aldelix.net.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts any certificate, regardless of whether it's self-signed, expired, etc. Useful for requesting pages from
 *  servers with invalid certificates. It must be installed in the SSL context via X509TrustManager[].
 */
public class GullibleX509TrustManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {

	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return EMPTY_CERTIFICATE_LIST;
	}

	private static final X509Certificate[] EMPTY_CERTIFICATE_LIST = new X509Certificate[0];
}
