package com.aldelix.net.ssl;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/** 
 * Handles the creation of trusted certificates designed to negotiate SSL handshakes.
 * <P>
 * CredentialsGenerator creates X.509 certificates used to negotiate SSL handshakes.
 * It not representative of a normal CA technology.
 * 
 */
public class CredentialsGenerator {

    /*
    Notice: The root certificate, root certificate keystore, root certificate password,
   server certificate keystores and server certificate keystore passwords are
   all hardcoded.  The end user must not be shown information as it would
   be deemed as a security violation.  CredentialsGenerator is not ment
   to represent a normal CA technology.
  */

  /**
   * Label for certificate in keystore.
   */
  public static final String ROOT_ID = "root";
  
  private static final long VALIDITY_PERIOD = 10 * 365 * 24 * 60 * 60 * 1000L; // 10 year expiry of root certificate.
  
  private static final String CERTIFICATE_SIGNATURE_ALGORITHM = "SHA256WithRSA";
  
  /**
   * Root CA certificate.
   */
  private X509Certificate _rootCertificate;

  /**
   * Root CA private key.
   */
  private PrivateKey _rootPriv;
  
  private long _serialNumber = 1;

  
  /**
   * Call init before issuing requests for certificates.
   * <p>
   * Loads the root CA keystore, creating it (and the .cer and .pem exports) if it does not exist.
   * @throws GeneralSecurityException if there are false assumptions about the underlying platform
   * the implementation runs on.
   * <br>IOException if vital certificate root key files could not be read
   */
  void init() throws GeneralSecurityException, IOException {
    _serialNumber = readSerialNumberFile();
    if (_rootCertificate == null) {
      char[] password = "wpirootcacert".toCharArray();
      KeyStore keyStore;

      File root = getRootcaFile();

      keyStore = KeyStore.getInstance("JKS");
      if (root.exists()) {
        FileInputStream ksIn = new FileInputStream(root);
        try {
          keyStore.load(ksIn, password);
        } finally {
          ksIn.close();
        }
      } else {
        KeyPair rootPair = generateRSAKeyPair();
        X509Certificate rootTrust = generateRootCert(rootPair);
        keyStore.load(null, null);
        keyStore.setKeyEntry(ROOT_ID, rootPair.getPrivate(), password, new Certificate[] {rootTrust});
        FileOutputStream ksOut = new FileOutputStream(root);
        try {
          keyStore.store(ksOut, password);
        } finally {
          ksOut.close();
        }

        // save rootCA certificate
        {
          File f = getRootcaCerFile();
          FileOutputStream fos = new FileOutputStream(f);
          try {
            fos.write(rootTrust.getEncoded());
          } finally {
            fos.close();
          }
        }

        // save rootCA cerfiticate in PEM format
        {
          File f = getRootcaPemFile();
          FileOutputStream fos = new FileOutputStream(f);
          PEMWriter pw = new PEMWriter(new OutputStreamWriter(fos));
          pw.writeObject(rootTrust);
          pw.flush();
          pw.close();
        }
      }

      _rootPriv = (PrivateKey) keyStore.getKey(ROOT_ID, password);
      
      _rootCertificate = (X509Certificate) keyStore.getCertificate(ROOT_ID);
    }
  }

  
  /**
   * Returns the default certificate, specifically for the root certificate.
   * <p>
   * @return the default X.509 certificate
   * <p>
   * @throws IllegalStateException if the generator is not initialised.
   */
  X509Certificate getRootCertificate() throws GeneralSecurityException {
    if (_rootCertificate == null) {
      throw new IllegalStateException("generator not initialised.");
    }
    return _rootCertificate;
  }

  /**
   * Creates a server keypair.
   * <p>
   * @return Server keypair.
   * @throws IllegalStateException if the generator is not initialised.
   */
  KeyPair generateServerKeyPair() throws GeneralSecurityException {
    if (_rootCertificate == null) {
      throw new IllegalStateException("generator not initialised.");
    }
    return generateRSAKeyPair();
  }

  
  /**
   * Creates a certificate from a public key and host name.
   * <p>
   * @param host  The host name of the origin host
   * @param pub   The public key of the origin host
   * @return Certificate for the origin host
   * @throws IllegalStateException if the generator is not initialised.
   */
  X509Certificate generateHostCertificate(String host, PublicKey pub) throws GeneralSecurityException {
    if (_rootCertificate == null) {
      throw new IllegalStateException("generator not initialised.");
    }
    
    X509Certificate cert = generateEndEntityCert(host, pub, getRootPrivateKey(), getRootCertificate());
    
    // persist serial number
    writeSerialNumberFile(_serialNumber);
    
    return cert;
    
  }
  
  private PrivateKey getRootPrivateKey() {
    return _rootPriv;
  }

  private KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048, new SecureRandom());
    return kpg.generateKeyPair();
  }

  private X509Certificate generateRootCert(KeyPair pair) throws GeneralSecurityException {
    X500Principal subjectName = new X500Principal("CN=Sample Proxy Certificate,OU=Engineer,O=SampleOrg,L=Sampleville,S=SampleState");
    X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
    long now = System.currentTimeMillis();
    gen.setSerialNumber(BigInteger.valueOf(now));
    gen.setIssuerDN(subjectName);
    gen.setNotBefore(new Date(now));
    gen.setNotAfter(new Date(now + VALIDITY_PERIOD));
    gen.setSubjectDN(subjectName);
    gen.setPublicKey(pair.getPublic());
    gen.setSignatureAlgorithm(CredentialsGenerator.CERTIFICATE_SIGNATURE_ALGORITHM); 
    return gen.generate(pair.getPrivate());
  }

  private X509Certificate generateEndEntityCert(String commonName, PublicKey pub, PrivateKey priv, X509Certificate caCert) throws GeneralSecurityException {
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    gen.setSerialNumber(BigInteger.valueOf(_serialNumber++));
    gen.setIssuerDN(caCert.getSubjectX500Principal());
    gen.setNotBefore(caCert.getNotBefore());
    gen.setNotAfter(caCert.getNotAfter());
    gen.setSubjectDN(new X500Principal("CN=" + commonName + ",OU=Engineer,O=SampleOrg,L=Sampleville,S=SampleState"));
    gen.setPublicKey(pub);
    gen.setSignatureAlgorithm(CredentialsGenerator.CERTIFICATE_SIGNATURE_ALGORITHM);
    gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
    gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
    gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
    gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    return gen.generate(priv);
  }

  static File getRootcaFile() {
    File f = new File(FileUtilities.getPrefsFolder(), "rootCA.ks");
    return f;
  }

  public static File getRootcaPemFile() {
    File f = new File(FileUtilities.getPrefsFolder(), "rootCA.pem");
    return f;
  }

  public static File getRootcaCerFile() {
    File f = new File(FileUtilities.getPrefsFolder(), "rootCA.cer");
    return f;
  }

  static long readSerialNumberFile() {
    try {
      File f = new File(FileUtilities.getPrefsFolder(), "rootCA.serialnum");
      if (!f.exists()) {
        return 1;
      }
      DataInputStream dos = new DataInputStream(new FileInputStream(f));
      try {
        return dos.readLong();
      } finally {
        dos.close();
      }
    } catch (IOException ioe) {
      Debug.log.out("CredentialsGenerator.writeSerialNumberFile()", ioe);
      return System.currentTimeMillis();
    }
  }

  static void writeSerialNumberFile(long number) {
    try {
      File f = new File(FileUtilities.getPrefsFolder(), "rootCA.serialnum");
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
      try {
        dos.writeLong(number);
        dos.flush();
      } finally {
        dos.close();
      }
    } catch (IOException ioe) {
      Debug.log.out("CredentialsGenerator.writeSerialNumberFile()", ioe);
    }
  }
}
