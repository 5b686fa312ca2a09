package com.aldelix.net.ssl;

import com.aldelix.browser.OSXProxySettings;
import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Generation and storage of rootCA key and certificate. Generation of
 * end-entity key and certificate.
 */
public class CredentialsGenerator {
	/** Alias ({@value #ROOT_ID}) under which root certificate is added */
	public static final String ROOT_ID = "root";

	/** Public key length to use for server keys */
	public static final int SERVER_PUBLIC_KEY_LENGTH = 2048;
	/** Public key length to use for certification authority keys */
	public static final int CA_PUBLIC_KEY_LENGTH = 2048;
	/** Version number for signing certificates */
	public static final String VERSION_NUMBER = "5";

	/**
	 * Including VERSION_NUMBER in every file name means a changed version finds no keystore and
	 * generates a fresh root instead of loading the old one.
	 */
	private static final String ROOT_CERT_BASE_FILENAME = "rootCA" + VERSION_NUMBER;

	/** Validity period of the root certificate, in milliseconds (3650 days) */
	private static final long VALIDITY_PERIOD = 10*365*24*60*60*1000L;
	
	/**
	 * The signature algorithm for root certificates and signed certificates
	 * must be compatible with the public keys in order for certificate
	 * verification to succeed.
	 */
	private static final String CERTIFICATE_SIGNATURE_ALGORITHM = "SHA256withRSA";

	private X509Certificate _rootCertificate;

	private PrivateKey _rootPriv;

	private long _serialNumber = 1;

	/**
	 * Loads the root key and certificate from the keystore, creating and saving them on first run.
	 * The serial number is reread on every call, but the root is loaded only once per instance.
	 */
	void init() throws GeneralSecurityException, IOException,
			InterruptedException {
		_serialNumber = readSerialNumberFile();
		if (_rootCertificate == null) {
			char[] password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
			File rootStoreFile = getRootcaFile();

			KeyStore rootStore = KeyStore.getInstance("JKS");

			if (rootStoreFile.exists()) {
				InputStream in = new BufferedInputStream(
						new FileInputStream(rootStoreFile));
				try {
					rootStore.load(in, password);
				} finally {
					in.close();
				}
			} else {
				// create a new root key and certificate
				KeyPair rootPair = generateRSAKeyPair(CA_PUBLIC_KEY_LENGTH);
				// The new root is written as a keystore (.ks), DER (.cer) and PEM (.pem) file. The
				// .cer must exist before the OS X registration below reads it.
				X509Certificate rootCert = generateRootCert(rootPair);

				// create new keystore file
				rootStore.load(null, null);
				// This alias must equal ROOT_ID, since the key and certificate are read back under
				// that name after this branch.
				rootStore.setKeyEntry("root", rootPair.getPrivate(), password,
						new Certificate[] { rootCert });

				// write keystore file out
				OutputStream out = new BufferedOutputStream(
						new FileOutputStream(rootStoreFile));
				try {
					rootStore.store(out, password);
				} finally {
					out.close();
				}

				// write .cer file out for installation
				// assumes certificate is already X509, otherwise some
				// conversion is needed
				File cer_file = getRootcaCerFile();
				FileOutputStream cer_stream = new FileOutputStream(cer_file);
				try {
					cer_stream.write(rootCert.getEncoded());
				} finally {
					cer_stream.close();
				}

				// write .pem file out
				File pem_file = getRootcaPemFile();
				Writer pem_stream = new FileWriter(pem_file);
				try {
					// Closing the writer in the finally block releases the file even if
					// writeObject throws.
					PEMWriter pem_writer = new PEMWriter(new BufferedWriter(pem_stream));
					pem_writer.writeObject(rootCert);
					pem_writer.flush();
					pem_writer.close();
				} finally {
					pem_stream.close();
				}
				
				// on Mac OS X, register the new root certificate as a certificate authority
				iSystem system = SystemFactory.getInstance().getSystem();
				if (system.isOSX()) {
					OSXProxySettings.setCertificateAuthority(cer_file);
				}
			}

			// grab root cert for public access
			_rootPriv = (PrivateKey) rootStore.getKey(ROOT_ID, password);
			_rootCertificate = (X509Certificate) rootStore
					.getCertificate(ROOT_ID);
		}
	}

	X509Certificate getRootCertificate() {
		if (_rootCertificate == null) {
			throw new IllegalStateException("generator not initialised.");
		}
		return _rootCertificate;
	}

	/**
	 * Generates a key pair for a server certificate.
	 * @return key pair
	 * @throws GeneralSecurityException
	 */
	KeyPair generateServerKeyPair() throws GeneralSecurityException {
		if (_rootCertificate == null) {
			throw new IllegalStateException("generator not initialised.");
		}
		return generateRSAKeyPair(SERVER_PUBLIC_KEY_LENGTH);
	}

	/**
	 * Signs a certificate for hostName with the root key. The serial advanced by
	 * generateEndEntityCert is saved at once, so the next run continues from the next unused
	 * value.
	 */
	X509Certificate generateHostCertificate(String hostName,
			PublicKey hostPublicKey) throws GeneralSecurityException {
		if (_rootCertificate == null) {
			throw new IllegalStateException("generator not initialised.");
		}
		X509Certificate certificate = generateEndEntityCert(hostName,
				hostPublicKey, getRootPrivateKey(), getRootCertificate());
		writeSerialNumberFile(_serialNumber);
		return certificate;
	}

	private PrivateKey getRootPrivateKey() {
		return _rootPriv;
	}

	private KeyPair generateRSAKeyPair(int keylength)
			throws NoSuchAlgorithmException {
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
		kpGen.initialize(keylength, new SecureRandom());

		return kpGen.generateKeyPair();
	}

	/**
	 * Subject and issuer are the same name, so this certificate is self-signed by pair's own
	 * private key.
	 */
	private static X509Certificate generateRootCert(KeyPair pair)
			throws GeneralSecurityException {
		X500Principal issuer = new X500Principal(
				"CN=Example Proxy Root,OU=Engineer,O=ExampleOrg,L=Springfield,S=ExampleState");
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

		long current_time = System.currentTimeMillis();

		// The creation time in milliseconds is used as the root's serial number.
		certGen.setSerialNumber(BigInteger.valueOf(current_time));
		certGen.setIssuerDN(issuer);
		certGen.setNotBefore(new Date(current_time));
		certGen.setNotAfter(new Date(current_time + VALIDITY_PERIOD));
		certGen.setSubjectDN(issuer); // note: same as issuer
		certGen.setPublicKey(pair.getPublic());
		certGen.setSignatureAlgorithm(CERTIFICATE_SIGNATURE_ALGORITHM);

		// add the basic constraints extension
		certGen.addExtension(X509Extensions.BasicConstraints, false,
				new BasicConstraints(0));

		return certGen.generate(pair.getPrivate());
	}

	private X509Certificate generateEndEntityCert(String hostName,
			PublicKey entityKey, PrivateKey caKey, X509Certificate caCert)
			throws GeneralSecurityException {
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

		// Post-increment gives this certificate the current serial and leaves the next one in the
		// field. Example: with the field at 7, the certificate gets 7 and 8 is then persisted.
		certGen.setSerialNumber(BigInteger.valueOf(_serialNumber++));
		certGen.setIssuerDN(caCert.getSubjectX500Principal());
		// Host certificates copy the root's validity window, so they expire together with the
		// root.
		certGen.setNotBefore(caCert.getNotBefore());
		certGen.setNotAfter(caCert.getNotAfter());
		certGen.setSubjectDN(new X500Principal("CN=" + hostName
				+ ",OU=Engineer,O=ExampleOrg,L=Springfield,S=ExampleState"));
		certGen.setPublicKey(entityKey);
		certGen.setSignatureAlgorithm(CERTIFICATE_SIGNATURE_ALGORITHM);

		// add the extensions

		// identifies the signing CA certificate
		certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
				new AuthorityKeyIdentifierStructure(caCert));

		// identifier derived from the entity's public key
		certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				new SubjectKeyIdentifierStructure(entityKey));

		// this is for basic constraints
		certGen.addExtension(X509Extensions.BasicConstraints, true,
				new BasicConstraints(false));
				
		// allowed key usages: key encipherment and digital signature
		certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
		
		return certGen.generate(caKey);
	}

	/**
	 * Returns the keystore file holding the root key and certificate.
	 * 
	 * @return root keystore file
	 */
	static File getRootcaFile() {
		return new File(WPTFileUtilities.getPrefsFolder(),
				ROOT_CERT_BASE_FILENAME + ".ks");
	}

	/** Returns the PEM file of the root certificate. */
	public static File getRootcaPemFile() {
		return new File(WPTFileUtilities.getPrefsFolder(),
				ROOT_CERT_BASE_FILENAME + ".pem");
	}

	/** Returns the DER encoded .cer file of the root certificate. */
	public static File getRootcaCerFile() {
		return new File(WPTFileUtilities.getPrefsFolder(),
				ROOT_CERT_BASE_FILENAME + ".cer");
	}

	/** Returns the PKCS#12 file of the root certificate. */
	public static File getRootcaPkcs12File() {
		return new File(WPTFileUtilities.getPrefsFolder(),
				ROOT_CERT_BASE_FILENAME + ".p12");
	}

	/**
	 * Returns 1 when no serial file exists. If reading fails, it returns the current time in
	 * milliseconds, a serial most likely above any issued before.
	 */
	static long readSerialNumberFile() {
		try {
			File serial_file = new File(WPTFileUtilities.getPrefsFolder(),
					"rootCA.serialnum");
			if (!serial_file.exists()) {
				return 1;
			}
			DataInputStream instream = new DataInputStream(
					new FileInputStream(serial_file));
			try {
				long number = instream.readLong();
				return number;
			} finally {
				instream.close();
			}
		} catch (IOException e) {
			Debug.log.out("CredentialsGenerator.writeSerialNumberFile()", e);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Stores the value as one 8-byte big-endian long. Write failures are only logged.
	 */
	static void writeSerialNumberFile(long number) {
		try {
			File serial_file = new File(WPTFileUtilities.getPrefsFolder(),
					"rootCA.serialnum");
			DataOutputStream outstream = new DataOutputStream(
					new FileOutputStream(serial_file));
			try {
				outstream.writeLong(number);
				outstream.flush();
			} finally {
				outstream.close();
			}
		} catch (IOException e) {
			Debug.log.out("CredentialsGenerator.writeSerialNumberFile()", e);
		}

	}
}
