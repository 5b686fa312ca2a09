/*
 * Stores a file format version and a compression flag in a property table, and the flag can only
 * be turned on for version 29 or later.
 */
package com.aldelix.trainer.model;

import java.io.Serializable;
import java.util.Hashtable;

class TrainerFileID implements Serializable
{
  public TrainerFileID(int version)
  {
    setVersion(version);
  }
  
  public TrainerFileID(int version, boolean compress)
  {
    this( version );
    setCompression(compress);
  }

  /**
   * Unboxes the stored value; both constructors set it, so it is present.
   */
  public int getVersion()
  {
    return (Integer)_properties.get(VERSION_PROP);
  }
  
  public void setVersion(int version)
  {
    _properties.put(VERSION_PROP, version);
  }
  
  public boolean isCompressed()
  {
    // Reads false when compression was never set, as after the single-argument constructor.
    return Boolean.TRUE.equals( _properties.get(FILE_COMPRESSION_PROP) );
  }

  /**
   * Checks the version stored at call time: with version 27, setCompression(true) stores false,
   * and a later setVersion(29) does not turn it back on.
   */
  public void setCompression(boolean compress)
  {
    compress &= (getVersion() >= TrainerFileID.VERSION_29);
    _properties.put(FILE_COMPRESSION_PROP, compress);
  }

  /**
   * Keyed by VERSION_PROP and FILE_COMPRESSION_PROP, and part of the serialized state.
   */
  private Hashtable<String,Object> _properties = new Hashtable<String,Object>();
  protected static final String VERSION_PROP = "version";
  protected static final String FILE_COMPRESSION_PROP = "file-compression";
  
  protected static final int VERSION_23 = 23;
  protected static final int VERSION_24 = 24;
  protected static final int VERSION_27 = 27;
  protected static final int VERSION_29 = 29;
  protected static final int VERSION_31 = 31;
  protected static final int VERSION_34 = 34;
  protected static final int VERSION_35 = 35;
  protected static final int VERSION_40 = 40;
  protected static final int VERSION_42 = 42;
  protected static final int VERSION_43 = 43;
  protected static final int VERSION_50 = 50;
  protected static final int VERSION_51 = 51;
  protected static final int VERSION_53 = 53;
  protected static final int VERSION_55 = 55;
  protected static final int VERSION_60 = 60;
  protected static final int VERSION_65 = 65;
  protected static final int VERSION_66 = 66;
  
  /**
   * New instances are expected to use this value as the newest format number.
   */
  protected static final int CURRENT_VERSION = VERSION_66;
  
  private static final long serialVersionUID = 935098461878140721L;
}
