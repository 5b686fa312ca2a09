/*
 * An assignment that gives a field a fixed cookie source, and that compares and hashes by that
 * source on top of the base rules.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource.CookieSource;

public class CookieAssignment extends Assignment
{

    private CookieSource _cookie_source;

    public CookieAssignment(final CookieSource cookie)
    {
        // Null is rejected here, so equals and hashCode can use the source without checks.
        if (cookie == null)
            throw new NullPointerException("cookie");
        _cookie_source = cookie;
    }

    /** {@inheritDoc} */
    @Override
    public void configureField(final AssignmentContext context)
    {
        context.setFieldSource(_cookie_source);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
            return true;

        // The cast below happens only after the base comparison has succeeded.
        if (!super.equals(other))
            return false;

        CookieAssignment ca = (CookieAssignment)other;
        return _cookie_source.equals(ca._cookie_source);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return super.hashCode() ^ _cookie_source.hashCode();
    }


}
