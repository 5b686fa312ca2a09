package com.dalvinia.net;

/**
 * Store information about a connection speed setting.
 * <p>
 *   This class works by having a pair of named settings for it,
 *   the name is used for GUI purposes and is whatever we happen to set
 *   it to be when we need it.
 *   In practice we refer to connections this way:
 *   <dl>
 *     <dt>Download speed</dt>
 *     <dd>
 *       Download speed in bits per second. This is used as a standard unit
 *       of measurement. The appearence is Text_Something (Parameter) where
 *       Something is the text and parameter is usually whatever was in the
 *       text line that was specified by a user. So for example you could have
 *       <em>Broadband (2,000,000 bps)</em>. The GUI could also just say
 *       <em>Broadband</em>.
 *       If this is is NOT POSITIVE INFINITY, then we know we are throttling network
 *       speed.
 *     </dd>
 *   </dl>
 * </p>
 */
public class NetworkSpeedSetting implements Comparable<NetworkSpeedSetting> {

  /** The name of the speed */
  private final String _name;
  /** Download speed in bits per second */
  private final double _download_speed;

  /**
   * Create a new Connection Speed Setting
   * @param name The name of the speed, for example you could
   * call a speed of 128000 <em>Dialup</em>
   * @param download_speed download speed in bits per second
   */
  public NetworkSpeedSetting( final String name, double download_speed ) {
    _name = name;
    _download_speed = download_speed;
  }

  /**
   * Get the name of the connection speed. This is what we use for indexing and for
   * putting into the GUI.
   * @return the name of this Network Speed
   */
  public String getName() { return _name; }
  /**
   * Use only for comparison operations
   * @param other - the other option to compare to
   * @return
   */
  public int compareTo( NetworkSpeedSetting other ){
    // Orders by speed only, ignoring the name. POSITIVE_INFINITY (no limit) sorts after every
    // finite speed.
    return Double.compare(_download_speed,other._download_speed);
  }

  /**
   * Return the download speed. Positive infinity means that no speed limit
   * is set.
   * @return the download speed in bits per second
   */
  public double getDownloadSpeedBitsPerSec() { return _download_speed;  }
  
  /**
   * Returns the download speed as an int in a way compatible with older code, where
   * no speed limit is represented by 0.
   */
  @Deprecated
  public int getOldDownloadSpeedBitsPerSec() {
    // No limit maps to 0. Finite values are truncated, so 2000000.7 gives 2000000. Values above
    // Integer.MAX_VALUE saturate to it.
    if(_download_speed == Double.POSITIVE_INFINITY) return 0;
    else return (int)_download_speed;
  }
  /**
   * Only compares the download speed!
   * @param o only
   * @return
   */
  public boolean equals( Object o ){
    // The name is ignored, so "Broadband" and another label at the same speed are equal.
    if( o instanceof NetworkSpeedSetting && 
        ((NetworkSpeedSetting)o)._download_speed == _download_speed ) return true;
    return false;
  }
  /**
   * Only compares the download speed
   */
  public int hashCode(){
    final long speedbits = Double.doubleToLongBits(_download_speed);
    // Folds the 64 speed bits into 32 and mixes in the class hash. That class hash is
    // identity-based, so values differ between JVM runs.
    return ((int)(speedbits ^ (speedbits >>> 32))) ^ NetworkSpeedSetting.class.hashCode();
  }
}
