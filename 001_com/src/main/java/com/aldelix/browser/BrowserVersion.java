/*
 * Parses and compares four-part dotted version numbers: parse pulls the first such number out of
 * any text into an instance whose fields are fixed at construction, and atLeast orders two
 * instances field by field.
 */
package com.aldelix.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Immutable four part browser version (major.minor.trivial.patch).
 *
 *  This class is currently implemented with multi-digit version values supported.
 */
public final class BrowserVersion {

    public static BrowserVersion parse(String version_string) {
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)").matcher(version_string);
        try {
            if (!matcher.find()) {
                return null;
            }
            return new BrowserVersion(
                Long.parseLong(matcher.group(1)),
                Long.parseLong(matcher.group(2)),
                Long.parseLong(matcher.group(3)),
                Long.parseLong(matcher.group(4)));
        } catch (IllegalStateException e) {
        } catch (IndexOutOfBoundsException e) {
        } catch (NumberFormatException e) {
        }
        // Reached when a group holds more digits than a long can take, since parseLong then throws
        // NumberFormatException.
        return null;
    }

    /**
     * @param   maj        major version number
     * @param   min        minor version number
     * @param   trivial    trivial version number
     * @param   pat        patch or build number
     */
    public BrowserVersion(long maj, long min, long trivial, long pat) {
        _major = maj;
        _minor = min;
        _trivial = trivial;
        _patch = pat;
    }


    public boolean atLeast(BrowserVersion other) {
        if (_major > other._major)
            return true;
        if (_major < other._major)
            return false;
        if (_minor > other._minor)
            return true;
        if (_minor < other._minor)
            return false;
        if (_trivial > other._trivial)
            return true;
        if (_trivial < other._trivial)
            return false;

        return _patch >= other._patch;
    }


    @Override
    public String toString() {
        return _major + "." + _minor + "." + _trivial + "." + _patch;
    }

    public final long _major;
    public final long _minor;
    public final long _trivial;
    public final long _patch;
}
