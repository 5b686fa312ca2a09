/*
 * Parses and compares four-part dotted numeric versions. parse takes the first run of four
 * dot-separated digit groups in a string, and atLeast compares the parts from major down to patch,
 * where the first difference decides.
 */
package com.aldelix.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains information about the version of browser.
 */
public final class BrowserVersion
{
  public static BrowserVersion parse(String version_string)
  {
    Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    Matcher m = p.matcher(version_string);
    try {
      if (!m.find()) return null;
      // A group too large for a long makes parseLong throw NumberFormatException, which is caught
      // so parse returns null.
      return new BrowserVersion(Long.parseLong(m.group(1)),
                                Long.parseLong(m.group(2)),
                                Long.parseLong(m.group(3)),
                                Long.parseLong(m.group(4)));
    }
    catch (IllegalStateException e) {}
    catch (IndexOutOfBoundsException e) {}
    catch (NumberFormatException e) {}

    return null;
  }

  public BrowserVersion(long maj, long min, long trivial, long pat)
  {
    _major = maj;
    _minor = min;
    _trivial = trivial;
    _patch = pat;
  }

  /**
   * other must be non-null.
   */
  public boolean atLeast(BrowserVersion other)
  {
    // major
    if (this._major > other._major) return true;
    if (this._major < other._major) return false;

    // minor
    if (this._minor > other._minor) return true;
    if (this._minor < other._minor) return false;

    // trivial
    if (this._trivial > other._trivial) return true;
    if (this._trivial < other._trivial) return false;

    // last
    if (this._patch >= other._patch) return true;
    return false;
  }


  public String toString()
  {
    return _major + "." + _minor + "." + _trivial + "." + _patch;
  }

  public final long _major;
  public final long _minor;
  public final long _trivial;
  public final long _patch;
}
