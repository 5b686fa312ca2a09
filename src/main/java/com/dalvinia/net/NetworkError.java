package com.dalvinia.net;

/**
 * An error that occurs on a network, can have an
 * accompanying exception
 */
public class NetworkError extends com.aldelix.util.Error {

  private static final long serialVersionUID = 8037672936044471456L;

  /**
   * 
   * @param timestamp
   * @param strError
   * @param exception
   */
  public NetworkError(long timestamp, String strError, Throwable exception) {
    super(timestamp, strError);
    setException(exception);
  }

  /**
   * 
   * @param strError
   * @param exception
   */
  public NetworkError(String strError, Throwable exception) {
    // Stamped with the current time.
    this(System.currentTimeMillis(), strError, exception);
  }

  /* (non-Javadoc)
   * @see com.aldelix.util.Error#getLongDescription()
   */
  public String getLongDescription() {
    // The exception's text goes on its own line after the base description.
    if(_exception != null) return super.getLongDescription()+"\n"+_exception.toString();
    return super.getLongDescription();
  }

  /* (non-Javadoc)
   * @see com.aldelix.util.Error#getDescription()
   */
  public String getDescription() {
    String description = super.getDescription();
    // The exception message is merged only when the description was set explicitly. For example,
    // "Connect failed." plus "refused" becomes "Connect failed: refused".
    if(hasExplicitDescription() && _exception != null) {
      String exdesc = _exception.getLocalizedMessage();
      if(exdesc != null) {
        StringBuilder buf = new StringBuilder(description.length()+2+exdesc.length());
        buf.append(description);
        // Only one trailing period is dropped before ": " is added. The capacity above reserves 2
        // chars for ": ".
        if(description.endsWith(".")) buf.deleteCharAt(description.length()-1);
        buf.append(": ");
        buf.append(exdesc);
        description = buf.toString();
      }
    }
    return description;
  }

}
