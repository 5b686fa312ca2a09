package com.dalvinia.net.hostname;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Hostname with dot separators.
 *
 * Provides comparables priorities that are similar to domain registration privileges.  That is,
 * hostnames with the same domain will be adjacent in comparator ordering.
 *
 */
public final class QualifiedHostname extends Hostname
{
    QualifiedHostname(String punyname)
    {
        super(punyname);
    }

    public int compareTo(Hostname o)
    {
        if (! (o instanceof QualifiedHostname)) {
            return compareType(this, o);
        }

        QualifiedHostname that = (QualifiedHostname)o;

        Iterator<String> it = that.getComponents().iterator();
        for (String component : getComponents()) {
            if (! it.hasNext()) {
                // "that" ran out of address components, so "that" comes first
                return 1;
            }
            String other = it.next();
            int cmp = component.compareToIgnoreCase(other);
            if (cmp != 0) {
                return cmp;
            }
        }
        if (it.hasNext()) {
            // "this" ran out of address components, so "this" comes first
            return -1;
        }

        // They're at the same level and equal
        return 0;
    }

    /**
     * Built lazily and cached. The field is transient, so it is rebuilt after deserialization. The
     * list is reversed to put the top-level label first.
     */
    private synchronized List<String> getComponents()
    {
        if (_components == null) {
            _components = new ArrayList<String>();
            StringTokenizer tok = new StringTokenizer(getPunycodeValue(), ".");
            while (tok.hasMoreTokens()) {
                _components.add(tok.nextToken());
            }
            Collections.reverse(_components);
        }
        return _components;
    }

    static boolean isQualifiedHostname(final String str)
    {
        return QUALIFIED_HOSTNAME_PATTERN.matcher(str).matches();
    }

    /**
     * Requires at least one dot; labels use ASCII letters, digits and hyphens only, so punycode
     * names match.
     */
    private static final Pattern QUALIFIED_HOSTNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)+");

    private transient List<String> _components;
}
