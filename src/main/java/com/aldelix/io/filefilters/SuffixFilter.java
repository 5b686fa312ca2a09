package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

public class SuffixFilter implements FilenameFilter, Serializable {

  private final String _suffix;
  private static final long serialVersionUID = -1348863251321357001L;

  public SuffixFilter( String suffix ) {
    _suffix = suffix.toUpperCase();
  }

  public boolean accept( File dir, String name ) {
    return name.toUpperCase().endsWith( _suffix );
  }

}
