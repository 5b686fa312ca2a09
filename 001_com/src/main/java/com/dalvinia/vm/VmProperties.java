package com.dalvinia.vm;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Version;

import java.util.Properties;

public final class VmProperties extends InheritablePropertiesFile {
  
  private static final Version JVM_CURRENT_VERSION = new Version(System.getProperty("java.version"));
  private static final Version JVM_VERSION_17 = new Version("1.7");
  
  private static VmProperties INSTANCE = null;
  
  public static final String PROPERTY_TLS_UNSAFE_RENEGOTIATION = "sun.security.ssl.allowUnsafeRenegotiation";
  public static final String PROPERTY_TLS_LEGACY_HELLO = "sun.security.ssl.allowLegacyHelloMessages";
  public static final String PROPERTY_TLS_ENABLE_SNI = "jsse.enableSNIExtension";
  
  /**
   * Creates a new VmProperties object.
   * 
   * @param file the PreferenceFile to use to store values.
   */
  private VmProperties(PreferenceFile file){
    super(file);
  }
  
  @Override
  protected void applyProperty(String name, String value) {
    // Writes straight into the JVM-wide system properties, so the value is visible to every
    // component in the process.
    System.setProperty(name, value);    
  }

  @Override
  protected String getActiveProperty(String name) {
    return System.getProperty(name);
  }
  
  /**
   * An explicit value for the SNI property wins, and any text other than "true" (in any case)
   * disables SNI. Only when the property is absent does the answer fall back to the JVM version
   * check.
   */
  public static boolean isSNIEnabled(Properties prop){
    String val = prop.getProperty(VmProperties.PROPERTY_TLS_ENABLE_SNI);
    
    if(val != null)
      return Boolean.parseBoolean(val);
    else 
      return isSNISupported();
  }
  
  public static boolean isSNIEnabled(){
    return isSNIEnabled(System.getProperties());
  }

  /**
   * Determine if SNI is supported by the JVM
   * @return true if SNI is supported false otherwise
   */
  public static boolean isSNISupported() {
    
    // True for any runtime version that compares at or above 1.7.
    return (JVM_CURRENT_VERSION.compareTo(VmProperties.JVM_VERSION_17) >= 0);
  }

  /**
   * Returns an instance of VmProperties.  If no instance exists, a default instance will
   * be created.
   * 
   * @return an instance of VmProperties.
   */
  public static synchronized VmProperties getInstance(){
    if(INSTANCE == null){
      initialize();
    }

    return INSTANCE;
  }
  
  /**
   * Initializes/reinitializes an instance of VmProperties with the default file
   * value and forces synchronization.  If an instance of VmProperties already exists
   * it will be synchronized. 
   */
  public static synchronized void initialize(){
    // The instance is created only once, but every call re-synchronizes it with the system
    // properties.
    if(INSTANCE == null){
      PreferenceFile file = new PreferenceFile("vmprops.properties");
      INSTANCE = new VmProperties(file);
    }
    
    INSTANCE.synchronizeWithSystem();
    // Runs on every call, after the VM properties have been synchronized.
    SecurityProperties.getInstance();
  }
}
