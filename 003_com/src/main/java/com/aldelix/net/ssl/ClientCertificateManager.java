package com.aldelix.net.ssl;

import com.aldelix.io.FileUtilities;
import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * Keeps track of key/certificate objects for multiple clients.
 * Reads the certificate list from a directory. 
 *
 */
public class ClientCertificateManager extends KeyStoreManager {

  /**
   * Returns a handle to the state information.
   * 
   * @return client certificate manager.
   */
  public static ClientCertificateManager getInstance() {
    if (_instance == null) {
      _instance = new ClientCertificateManager();
    }
    return _instance;
  }
  
  /**
   * Config/preferences subdirectory where client certificate keystore files are stored.
   */
  public static final String PREFS_CLIENT_CERT_PATH = "certificates/client/";
  
  /**     
   * Returns Datasets used to parametize certificate access.
   * <P>
   * The actual datasets used are stored in
   * SystemProperties; this list holds those that may be available.
   * 
   * @return Datasets used to parametize certificate access.
   */
  public List<DataSet> getDatasets() {
    return _datasets;
  }

  /**
   * Registers set of Datasets used to parametize certificate access.
   */
  public void setDatasets(List<DataSet> datasets) {
    _datasets = datasets;
  }


  
  /**
   * Loads certificate pool, opens certificate and returns KeyManagerFactory.
   * <P>
   * A HashMap is used as a pool of already-loaded certificates. 
   * 
   * @param filename filename of certificate.
   * @param password password to open certificate.
   * 
   * @return KeyManagerFactory initialized using contents of specified certificate; null if
   * filename or password is null.
   * @throws KeyStoreException 
   * @throws IOException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   * @throws NoSuchProviderException 
   * @throws UnrecoverableKeyException 
   */
  protected KeyManagerFactory getCertificateFromPool(String filename, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException {
    if (filename == null || password == null) {
      return null;
    }

    KeyManagerFactory certificate = null;
    synchronized (_map) {
      if (!_map.containsKey(filename)) {
        certificate = loadKeyManagerFactory(filename, password);
        _map.put(filename, certificate);
      } else {
        certificate = (KeyManagerFactory)_map.get(filename);
      }
    }
    return certificate;
  }

  /**
   * Returns name of default certificate.
   * 
   * @return name of default certificate; null if none.
   */
  public String getDefaultCertificateName() {
    String cert = SystemProperties.getInstance().getDefaultClientCertificate().trim();
    if ("".compareTo(cert) == 0 || NONE.compareTo(cert) == 0) {
      cert = null;
    }
    return cert;
  }

  /**
   * Registers name of default certificate.
   * 
   * @param cert name of default certificate; null if none.
   */
  public void setDefaultCertificate(String cert) {
    if (cert == null) {
      cert = "";
    }
    SystemProperties.getInstance().setDefaultClientCertificate(cert);
  }

  /**
   * Returns name of datset containing certificates/passwords.
   * <P>
   * This value may be null if Playback Style does not use dynamic data.
   * 
   * @return name of datset containing certificates/passwords.
   */
  public String getDatasetName() {
    return SystemProperties.getInstance().getClientCertificateDataset();
  }
  
  /**
   * Registers name of datset containing certificates/passwords.
   * <P>
   * This value may be null if Playback Style does not use dynamic data.
   * 
   * @param datasetName name of datset containing certificates/passwords.
   */
  public void setDatasetName(String datasetName) {
    SystemProperties.getInstance().setClientCertificateDataset(datasetName);
  }

  /**
   * Returns name of column containing certificate filenames.
   * <P>
   * This value may be null if Playback Style does not use dynamic data.
   * 
   * @return name of column containing certificate filenames.
   */
  public String getDatasetColumn() {
    return SystemProperties.getInstance().getClientCertificateDatasetColumn();
  }

  /**
   * Registers name of column containing certificate filenames.
   * <P>
   * This value may be null if Playback Style does not use dynamic data.
   * 
   * @param colName name of column containing certificate filenames.
   */
  public void setDatasetColumn(String colName) {
    SystemProperties.getInstance().setClientCertificateDatasetColumn(colName);
  }

  /**
   * Returns column containing certificate passwords.
   * <P>
   * This value may be null if Playback Style does not use dynamic data.
   * 
   * @return name of column containing certificate passwords.
   */
  public String getDatasetPasswordColumn() {
    return SystemProperties.getInstance().getClientCertificateDatasetPasswordColumn();
  }

  /**
   * Registers name of column containing certificate passwords.
   * <P>
   * This value may be null if Playback Style does not use dynamic data.
   * 
   * @param colName name of column containing certificate passwords.
   */
  public void setDatasetPasswordColumn(String colName) {
    if (colName == null) {
      colName = "";
    }
    SystemProperties.getInstance().setClientCertificateDatasetPasswordColumn(colName.trim());
  }


  /**
   * Returns password of default certificate.
   * 
   * @return password for default certificate.
   */
  public String getDefaultCertificatePassword() {
    return SystemProperties.getInstance().getDefaultClientCertificatePassword().trim();
  }

  /**
   * Registers password of default certificate.
   * 
   * @param pwd password for default certificate.
   */
  public void setDefaultCertificatePassword(String pwd) {
    if (pwd == null) {
      pwd = "";
    }
    SystemProperties.getInstance().setDefaultClientCertificatePassword(pwd);
  }
    
  
  /**
   * Loads PKCS #12 keystore and initializes KeyManagerFactory.
   * 
   * @param filename name of PSE file.
   * @param password password to open PSE file.
   *  
   * @return KeyManagerFactory
   * @throws KeyStoreException 
   * @throws IOException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   * @throws NoSuchProviderException 
   * @throws UnrecoverableKeyException 
   */
  public KeyManagerFactory loadKeyManagerFactory(String filename, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException {
    if (!containsFile(filename)) {
        throw new FileNotFoundException();
    }

    char[] pwd = password.toCharArray();
  
    KeyStore ks = loadKeystore(filename, password);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, pwd);
    
    return kmf;
  }

  /**
   * Opens certificate and returns KeyStore.
   * 
   * @param filename name PSE file containing certificate.
   * @param password password for PSE file.
   * 
   * @return KeyStore loaded with the certificate; null if the file is not present.
   * @throws KeyStoreException 
   * @throws IOException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   */
  @Override
  public KeyStore loadKeystore(String filename, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    if (!containsFile(filename)) {
      return null;
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    InputStream in = new FileInputStream(getFileAndPathName(filename));
    try {
      ks.load(in, password.toCharArray());
    } finally {
      in.close();
    }

    return ks;
  }
  
  /**
   * Returns the name of the next keystore file to be used. 
   * <P>
   * There are different getNext methods to encapsulate the different ways that keystore
   * filenames can be found.
   * 
   * @return filename of next keystore or null if none available.
   * @throws OutOfDataError 
   */
  public synchronized String getNextKeyStoreFilename(ParameterProvider provider) throws OutOfDataError {
    String filename = null;
    if (getPlaybackStyle() == NO_CERTIFICATE) {
      filename = null;
    } else if (getPlaybackStyle() == RECORDING_CERTIFICATE) {
      filename = getDefaultCertificateName();
    } else if (getPlaybackStyle() == UNIQUE_CERTIFICATE && provider != null) {
      filename = provider.getValue(new ParamID(getDatasetName(), getDatasetColumn()));
    }
    if (_debug_certificates) {
      Debug.log.out("ClientCertificateManager: getNextKeyStoreFilename() returns " + filename);
    }
    return filename;
  }

  /**
   * Returns the password of the next keystore file to be used. 
   * 
   * @return password of next keystore or null if none available.
   * @throws OutOfDataError 
   */
  public synchronized String getNextKeyStorePassword(ParameterProvider provider) throws OutOfDataError {
    String password = null;
    if (getPlaybackStyle() == NO_CERTIFICATE) {
      password = null;
    } else if (getPlaybackStyle() == RECORDING_CERTIFICATE) {
      password = getDefaultCertificatePassword();
    } else if (getPlaybackStyle() == UNIQUE_CERTIFICATE) {
      if (provider != null) {
        password = provider.getValue(new ParamID(getDatasetName(), getDatasetPasswordColumn()));
      } else {
        password = null;
      }
    }
    return password;
  }


  
  /**
   * Copies client certificates from external source to Replay keystore directory.
   * 
   * @param fileList array of File objects indicating which certificates to copy.
   * May be a list of directories or files (or a combination of both).
   * @param nameFilter file name filter which selects all client certificate types.
   * @throws IOException if a certificate cannot be copied.
   */
  public void importCertificates(File[] fileList, FilenameFilter nameFilter) throws IOException {
    
    for (int i = 0; i < fileList.length; i++) {
      if (fileList[i].isDirectory()) {
        File[] files = fileList[i].listFiles(nameFilter);
        for (int k = 0; k < files.length; k++) {
          File destFile = new File(this.getDirectory() + File.separator + files[k].getName());
          FileUtilities.copyFile(files[k], destFile);
        }
      } else {
        File destFile = new File(this.getDirectory() + File.separator + fileList[i].getName());
        FileUtilities.copyFile(fileList[i], destFile);
      }
    }

  }

      
  /**
   * Returns name of client certificate being used for script playback.
   * 
   * @param provider object responsible for returning the data set's data.
   * 
   * @return name of client certificate being used for script playback.
   * @throws OutOfDataError 
   */
  private String getClientCertificateFilename(ParameterProvider provider) throws OutOfDataError {
    ClientCertificateManager manager = ClientCertificateManager.getInstance();
    if (provider == null) {
      return manager.getDefaultCertificateName();
    } 
    return manager.getNextKeyStoreFilename(provider);
  }

  /**
   * Returns password of client certificate being used for script playback.
   * 
   * @param provider object responsible for returning the data set's data.
   * 
   * @return password of client certificate being used for script playback.
   * @throws OutOfDataError 
   */
  private String getClientCertificatePassword(ParameterProvider provider) throws OutOfDataError {
    ClientCertificateManager manager = ClientCertificateManager.getInstance();
    if (provider == null) {
      return manager.getDefaultCertificatePassword();
    } 
    return manager.getNextKeyStorePassword(provider);
  }


  /**
   * Opens the next client certificate to be used.
   * 
   * @param provider object responsible for returning the data set's data.
   * @return KeyManagerFactory loaded with client certificate information.
   * @throws OutOfDataError 
   * @throws KeyStoreException 
   * @throws IOException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   * @throws NoSuchProviderException 
   * @throws UnrecoverableKeyException 
   */
  public KeyManagerFactory getNextClientCertificate(ParameterProvider provider) throws OutOfDataError, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException {
    return getCertificateFromPool(getClientCertificateFilename(provider), getClientCertificatePassword(provider));
  }


  /**
   * Client certificate not used during script playback.
   */
  public static final int NO_CERTIFICATE = 0;

  /**
   * Same certificate is used for all users.
   */
  public static final int RECORDING_CERTIFICATE = 1;

  /**
   * Datasets can be used to parametize client certificates.
   */
  public static final int UNIQUE_CERTIFICATE = 2;


  /**
   * Returns style of client certificate playback used.
   * 
   * @return style of client certificate playback
   */
  public int getPlaybackStyle() {
    return SystemProperties.getInstance().getClientCertificatePlaybackStyle();
  }

  /**
   * Returns true if dynamic data (i.e. Datasets) are used to configure client certificates (even
   * if dynamic data is not currently being used to configure all row-specific data).
   * <P>
   * Used to determine whether Datasets should be readily accessable from GUI.
   * @return true   true if dynamic data (i.e. Datasets) are used to configure certificates (even
   * if dynamic data is not currently being used to configure all row-specific data).
   * false otherwise
   */
  public boolean playbackStyleIncludesDynamicContent() {
    switch (getPlaybackStyle()) {
      case NO_CERTIFICATE:
      case RECORDING_CERTIFICATE: return false;
      case UNIQUE_CERTIFICATE: return true;
      default: return true;
    }
  }


  /**
   * Registers style of client certificate playback to use.
   * <P>
   * Should be one of NO_CERTIFICATE, RECORDING_CERTIFICATE or UNIQUE_CERTIFICATE.
   * 
   * @param playbackStyle style of client certificate playback.
   */
  public void setPlaybackStyle(int playbackStyle) {
    SystemProperties.getInstance().setClientCertificatePlaybackStyle(playbackStyle);
  }


  /**
   * Returns suffix used to denote this type of store.
   * 
   * @return empty string; client certificate files keep their own suffix.
   * @see com.aldelix.net.ssl.KeyStoreManager#getSuffix()
   */
  @Override
  public String getSuffix() {
    return "";
  }
  

  
  /**
   * Returns the name of the directory from where the client certificate files can be
   * read, creating it if it does not exist.
   * 
   * @return directory from where certificates are located.
   */
  @Override
  public String getDirectory() {
    String prefsLocation = SystemProperties.resolveDirectoryName(SystemProperties.getPreferencesFileLocation(), PREFS_CLIENT_CERT_PATH).replace('/', File.separatorChar);
    File file = new File(prefsLocation);
    if (!file.exists()) {
      file.mkdir();
    }
    return prefsLocation;
  }


  /**
   * Tests the default client certificate and password.
   * 
   * @throws KeyStoreException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   * @throws InterruptedException
   * @throws CertificateLoadException if unable to open certificate.
   */
  public void testDefaultCertificate() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException, CertificateLoadException {
    testCertificate(getDefaultCertificateName(), getDefaultCertificatePassword());
  }
  

  /**
   * Opens client certificate and throws if error is encountered.
   * 
   * @param certName filename of certificate to be tested.
   * @param defaultCertPwd password to open certificate.
   * 
   * @throws KeyStoreException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   * @throws InterruptedException  
   * @throws CertificateLoadException if unable to open certificate.
   */
  public void testCertificate(String certName, String defaultCertPwd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException, CertificateLoadException {

      KeyStore ks = KeyStore.getInstance("PKCS12");
      
      String filename = getFileAndPathName(certName);
      File checkFile = new File(filename);
      if (!checkFile.exists()) {
        throw new CertificateLoadException(TextFactory.getText("ClientCertificateManager.file_not_found") + checkFile.getName(), null);
      }

      InputStream in = null;
      try {
        in = new FileInputStream(checkFile);
        ks.load(in, defaultCertPwd.toCharArray());
      } catch (IOException ex) {
        Debug.log.out("ClientCertificateManager.testCertificate() - unable to load keystore.", ex);
        throw new CertificateLoadException(TextFactory.getText("ClientCertificateManager.file_not_opened", checkFile.getName(), defaultCertPwd), ex);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ex) {
            // nothing more can be done with the stream
          }
        }
      }
  }
  
  /**
   * Deletes one certificate from the Replay certificate folder.
   * 
   * @param certName filename of certificate to be deleted.
   * 
   * @return true if the file existed and deletion was attempted; false otherwise.
   */
  public boolean deleteCertificate(String certName) {
    File file = new File(getFileAndPathName(certName));
    if (file.exists()) {
      file.delete();
      return true;
    } 
    return false;
  }

  
  /**
   * Opens all client certificates and throws if error is encountered.
   * 
   * @param datasetName name of Dataset containing certificates/passwords.
   * @param certCol name of Dataset column containing filenames of certificates.
   * @param pwdCol name of Dataset column containing passwords.
   * 
   * @throws KeyStoreException 
   * @throws NoSuchAlgorithmException 
   * @throws CertificateException 
   * @throws InterruptedException  
   * @throws CertificateLoadException if unable to open certificate.
   */
  public void testCertificates(String datasetName, String certCol, String pwdCol) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException, CertificateLoadException {
    int nRows = 0;
    DataSet dataset = null;
    
    for (DataSet ds : _datasets) {
      if (ds.getName().equals(datasetName)) {
        dataset = ds;
        break;
      }
    }

    if (dataset != null) {
      nRows = dataset.getNumberRows();
    }
    
    for (int row = 0; row < nRows; row++) {
      String certName = dataset.getValue(certCol, row);
      String certPwd = dataset.getValue(pwdCol, row);
      String filename  = stripSuffix(certName);
    
      testCertificate(filename, certPwd);
    }
  }
    
  /**
   * Datasets that may be used to parametize certificate access. 
   */
  private List<DataSet> _datasets;

  /**
   * Singleton object for storing information.
   */
  private static ClientCertificateManager _instance = null;
  
  /**
   * Pool of already-loaded KeyManagerFactory objects, keyed by certificate filename. 
   */
  private HashMap _map = new HashMap();
  
  /**
   * Text to display when no certificate is specified.
   */
  public static String NONE = TextFactory.getText("<none>");
  
  /**
   * Is debugging turned on?
   */
  public static boolean _debug_certificates = DebugProperties.getDebugState("ClientCertificateManager.dump_client_certs");  
}
