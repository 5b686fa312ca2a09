package com.dalvinia.trainer.model.testarchive.diskimpl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of an archive directory whose names begin with a given prefix.
 */
class NamePrefixFilter implements FilenameFilter
{
  NamePrefixFilter(String prefix)
  {
    _prefix = prefix;
  }

  public boolean accept(File dir, String name)
  {
    return name.startsWith(_prefix);
  }

  private final String _prefix;
}
