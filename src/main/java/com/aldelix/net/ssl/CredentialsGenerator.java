/*
 * Maintains a self-signed RSA root certificate authority and issues host certificates signed by
 * it. init loads the root key and certificate from a JKS file in the preferences folder. On first
 * run it generates them instead, stores them there and also writes DER and PEM copies of the
 * certificate. init also restores the next serial number from a separate file. getRootCertificate,
 * generateServerKeyPair and generateHostCertificate throw IllegalStateException until init has set
 * the root certificate, and each host certificate takes the next serial number and writes the
 * following one back.
 */
package com.aldelix.net.ssl;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;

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
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * This class contains a set of utility methods to generate a "fake" root
 * certificate authority and certificates signed by that authority.
 */
public class CredentialsGenerator
{
	public static final String ROOT_ID = "root";
	public static final int SERVER_PUBLIC_KEY_LENGTH = 2048;
	public static final int CA_PUBLIC_KEY_LENGTH = 2048;
	/**
	 * Part of every root file name, so changing it points init at files that do not exist yet and
	 * a new root authority is generated.
	 */
	public static final String VERSION_NUMBER = "5";

	/**
	 * Base name of the root files, giving for example rootCA5.ks, rootCA5.cer and rootCA5.pem.
	 */
	private static final String ROOT_CERT_BASE_FILENAME = "rootCA" + CredentialsGenerator.VERSION_NUMBER;
	/**
	 * The L suffix makes the product a long: 10*365*24*3600000 is 315,360,000,000 ms, far past the
	 * int range; leap days are not counted.
	 */
	private static final long VALIDITY_PERIOD = 10 * 365 * 24 * 3600000L; // Ten years.
	private static final String CERTIFICATE_SIGNATURE_ALGORITHM = "SHA256withRSA";

	static
	{
		// The certificates generated here find their public keys through the BouncyCastle provider.
		Security.addProvider(new BouncyCastleProvider());
	}

	private X509Certificate _rootCertificate;
	private PrivateKey _rootPriv;
	/**
	 * Next serial for host certificates; init replaces it with the value from the serial file.
	 */
	private long _serialNumber = 1L;

	///////////////////////////////////////////////////////////////////////////
	//																		 //
	// INTERFACE															 //
	//																		 //
	///////////////////////////////////////////////////////////////////////////

	void init()
			throws GeneralSecurityException, IOException,
			InterruptedException
	{
		// Runs on every init call while the root is loaded only once, so calling init again
		// resynchronises the counter with the file.
		_serialNumber = readSerialNumberFile();
		if (_rootCertificate == null)
		{
			// The same fixed password protects the keystore file and the root key entry.
			char[] password = "wpirootcacert".toCharArray();
			File rootStoreFile = getRootcaFile();
			KeyStore rootStore = KeyStore.getInstance("JKS");

			if (rootStoreFile.exists())
			{
				InputStream in = new BufferedInputStream(new FileInputStream(rootStoreFile));

				try
				{
					rootStore.load(in, password);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				KeyPair rootPair = generateRSAKeyPair(CA_PUBLIC_KEY_LENGTH);
				X509Certificate rootCert = generateRootCert(rootPair);

				// A KeyStore must be loaded before entries can be set; loading from null creates
				// an empty store.
				rootStore.load(null, null);

				// The root key is stored under ROOT_ID with a one-certificate chain, the alias
				// read back below.
				rootStore.setKeyEntry(CredentialsGenerator.ROOT_ID,
						rootPair.getPrivate(),
						password,
						new Certificate[]
								{
										rootCert
								});

				OutputStream out = new BufferedOutputStream(new FileOutputStream(rootStoreFile));

				try
				{
					rootStore.store(out, password);
				}
				finally
				{
					out.close();
				}

				File cer_file = getRootcaCerFile();
				FileOutputStream cer_stream = new FileOutputStream(cer_file);
				try
				{
					// getEncoded gives the DER form for the .cer file; the PEM file below holds
					// the same certificate as Base64 text.
					cer_stream.write(rootCert.getEncoded());
				}
				finally
				{
					cer_stream.close();
				}

				File pem_file = getRootcaPemFile();
				Writer pem_stream = new FileWriter(pem_file);
				try
				{
					PEMWriter pem_writer =
							new PEMWriter(new BufferedWriter(pem_stream));
					pem_writer.writeObject(rootCert);
					pem_writer.flush();
					pem_writer.close();
				}
				finally
				{
					pem_stream.close();
				}

				SystemFactory.getInstance().getSystem();

			}

			// Both branches read the key and certificate back from the store, so a newly created
			// root and a loaded one end in the same state.
			_rootPriv = (PrivateKey) rootStore.getKey(CredentialsGenerator.ROOT_ID, password);
			_rootCertificate = (X509Certificate) rootStore.getCertificate(CredentialsGenerator.ROOT_ID);
		}
	}


	X509Certificate getRootCertificate()
	{
		if (_rootCertificate == null)
		{
			throw new IllegalStateException("generator not initialised.");
		}
		return _rootCertificate;
	}


	KeyPair generateServerKeyPair() throws GeneralSecurityException
	{
		if (_rootCertificate == null)
		{
			throw new IllegalStateException("generator not initialised.");
		}
		return generateRSAKeyPair(SERVER_PUBLIC_KEY_LENGTH);
	}


	X509Certificate generateHostCertificate(String hostName, PublicKey hostPublicKey)
			throws GeneralSecurityException
	{
		if (_rootCertificate == null)
		{
			throw new IllegalStateException("generator not initialised.");
		}

		X509Certificate certificate = generateEndEntityCert(
				hostName,
				hostPublicKey,
				getRootPrivateKey(),
				getRootCertificate());

		// Written after signing, and generateEndEntityCert has already advanced the counter, so if
		// serial 7 was just issued the file now holds 8.
		writeSerialNumberFile(_serialNumber);

		return certificate;
	}


	private PrivateKey getRootPrivateKey()
	{
		return _rootPriv;
	}


	private KeyPair generateRSAKeyPair(final int keylength) throws NoSuchAlgorithmException
	{
		final KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
		// Each key pair uses a new SecureRandom instance.
		kpGen.initialize( keylength, new SecureRandom() );
		return kpGen.generateKeyPair();
	}


	private static X509Certificate generateRootCert(KeyPair pair)
			throws GeneralSecurityException
	{
		X500Principal issuer = new X500Principal(
				"CN=Sample Authority Certificate," +
						"OU=Engineer," +
						"O=SampleVendor," +
						"L=Springfield," +
						"S=SampleState");

		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

		long current_time = System.currentTimeMillis();

		// The current time in milliseconds serves as the root serial, apart from the counter used
		// for host certificates.
		certGen.setSerialNumber( BigInteger.valueOf( current_time ) );

		certGen.setIssuerDN(issuer);
		certGen.setNotBefore(new Date( current_time ));
		certGen.setNotAfter( new Date( current_time + VALIDITY_PERIOD ) );
		// Subject equals issuer, and the certificate is signed below with its own private key,
		// making it self-signed.
		certGen.setSubjectDN(issuer);
		certGen.setPublicKey(pair.getPublic());
		certGen.setSignatureAlgorithm( CERTIFICATE_SIGNATURE_ALGORITHM );

		// BasicConstraints(0) marks a CA with path length 0, so it may sign end-entity
		// certificates but no further CAs; the extension is not marked critical.
		certGen.addExtension(
				X509Extensions.BasicConstraints,
				false,
				new BasicConstraints(0));

		return certGen.generate(pair.getPrivate());
	}


	private X509Certificate generateEndEntityCert(
			String hostName,
			PublicKey entityKey,
			PrivateKey caKey,
			X509Certificate caCert)
			throws GeneralSecurityException
	{
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

		// Uses the current counter value, then increments it.
		certGen.setSerialNumber(BigInteger.valueOf(_serialNumber++));
		certGen.setIssuerDN(caCert.getSubjectX500Principal());
		// Host certificates reuse the root's validity window, so they expire together with the
		// root.
		certGen.setNotBefore(caCert.getNotBefore());
		certGen.setNotAfter(caCert.getNotAfter());
		certGen.setSubjectDN(new X500Principal(
				"CN=" + hostName +
						",OU=Engineer," +
						"O=SampleVendor," +
						"L=Springfield," +
						"S=SampleState"));

		certGen.setPublicKey(entityKey);
		certGen.setSignatureAlgorithm(CERTIFICATE_SIGNATURE_ALGORITHM);

		// The host name goes into both the subject CN and a DNS subject alternative name.
		certGen.addExtension(
				X509Extensions.SubjectAlternativeName,
				false,
				new GeneralNames(new GeneralName(GeneralName.dNSName, hostName)));

		certGen.addExtension(
				X509Extensions.AuthorityKeyIdentifier,
				false,
				new AuthorityKeyIdentifierStructure(caCert));

		certGen.addExtension(
				X509Extensions.SubjectKeyIdentifier,
				false,
				new SubjectKeyIdentifierStructure(entityKey));

		// Critical extensions: not a CA, and the key may only make digital signatures and encipher
		// keys.
		certGen.addExtension(
				X509Extensions.BasicConstraints,
				true,
				new BasicConstraints(false));

		certGen.addExtension(
				X509Extensions.KeyUsage,
				true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

		return certGen.generate(caKey);
	}



	static File getRootcaFile()
	{
		// All root files share the preferences folder and ROOT_CERT_BASE_FILENAME, differing only
		// in extension.
		return new File
				( WPTFileUtilities.getPrefsFolder(), CredentialsGenerator.ROOT_CERT_BASE_FILENAME + ".ks" );
	}


	public static File getRootcaPemFile()
	{
		return new File
				( WPTFileUtilities.getPrefsFolder(), CredentialsGenerator.ROOT_CERT_BASE_FILENAME + ".pem" );
	}


	public static File getRootcaCerFile()
	{
		return new File
				( WPTFileUtilities.getPrefsFolder(), CredentialsGenerator.ROOT_CERT_BASE_FILENAME + ".cer" );
	}


	public static File getRootcaPkcs12File()
	{
		return new File
				( WPTFileUtilities.getPrefsFolder(), CredentialsGenerator.ROOT_CERT_BASE_FILENAME + ".p12" );
	}


	static long readSerialNumberFile()
	{
		// A missing file yields 1. Otherwise the file holds one 8-byte big-endian long as
		// DataOutputStream writes it.
		long number = 1L;
		try
		{
			// The serial file name does not include VERSION_NUMBER, so numbering carries on across
			// root regenerations.
			File serial_file = new File(WPTFileUtilities.getPrefsFolder(), "rootCA.serialnum");
			if ( ! serial_file.exists() )
				return number;
			DataInputStream instream = new DataInputStream(new FileInputStream(serial_file));
			try
			{
				number = instream.readLong();
			}
			finally
			{
				instream.close();
			}
		}
		catch ( IOException e )
		{
			Debug.log.out( "CredentialsGenerator.writeSerialNumberFile()", e );
			// Any read failure, including a file shorter than 8 bytes, gives the current time in
			// milliseconds as the next serial.
			return System.currentTimeMillis();
		}
		return number;
	}


	static void writeSerialNumberFile(long number)
	{
		try
		{
			// Overwrites the file with the 8-byte value; failures are logged and otherwise
			// ignored, and the in-memory counter keeps going.
			File serial_file = new File(WPTFileUtilities.getPrefsFolder(), "rootCA.serialnum");
			DataOutputStream outstream = new DataOutputStream(new FileOutputStream(serial_file));
			try
			{
				outstream.writeLong(number);
				outstream.flush();
			}
			finally
			{
				outstream.close();
			}
		}
		catch ( IOException e )
		{
			Debug.log.out( "CredentialsGenerator.writeSerialNumberFile()", e );
		}
	}

}
