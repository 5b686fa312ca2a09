package com.aldelix.io;

import java.io.InputStream;

public class NullInputStream extends InputStream {

  public int read() {
    return -1;
  }

  public int read( byte[] bt, int intOff, int intLen ) {
    return -1;
  }

  public boolean markSupported() {
    return true;
  }

  public void mark( int intLim ) {
  }

  public void reset() {
  }

  public int available() {
    return 0;
  }

}
