/*
 * Stores the SSL protocol name in a Serializable form, copied from any SslConnectionPreferences.
 * The no-argument constructor copies the default preferences constant.
 */
package com.dalvinia.trainer.playback;

import java.io.Serializable;

public class SavedSslConnectionPreferences implements SslConnectionPreferences,Serializable
{
  private static final long serialVersionUID = 1L;
  

  public SavedSslConnectionPreferences() 
  { 
    this(DEFAULT_CONNECTION_PREFERENCES); 
  }
  public SavedSslConnectionPreferences(SslConnectionPreferences prefs)
  {
    this.setProtocol(prefs.getProtocol());
  }
  
  public String getProtocol() { return _protocol; }
  public void setProtocol(String protocol)
  {
    // A null protocol is refused with a NullPointerException, so getProtocol never returns null
    // once an object is built.
    if(protocol == null) throw new NullPointerException();
    
    _protocol = protocol;
  }
  


  
  
  private String _protocol;
}
