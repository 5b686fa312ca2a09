/*
 * Carries a license validation outcome in public fields; the no-argument constructor means valid,
 * not revoked and with no reason.
 */
package com.peltanor.portal.common.database;

public class ValidationResult
{

    public boolean _invalid;

    public boolean _revoked;

    public String _reason;

    public ValidationResult()
    {
        _invalid = false;
        _revoked = false;
        _reason = null;
    }

    public ValidationResult( boolean invalid, boolean revoked, String reason )
    {
        _invalid = invalid;
        _revoked = revoked;
        _reason = reason;
    }
}
