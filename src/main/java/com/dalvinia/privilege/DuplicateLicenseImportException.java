package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

/**
 * An imported license has the serial of a license that is already installed. Carries both
 * licenses, and the content of the imported one so that it can replace the installed one.
 */
public class DuplicateLicenseImportException extends LicenseException
{
    private static final long serialVersionUID = 1L;

    private final PrivilegeSet _existing;
    private final PrivilegeSet _replacement;
    private ByteArrayBuffer _replacement_content = null;

    public DuplicateLicenseImportException(String message, PrivilegeSet existing, PrivilegeSet replacement)
    {
        super(message);
        _existing = existing;
        _replacement = replacement;
    }

    public PrivilegeSet getExistingPrivilegeSet()
    {
        return _existing;
    }

    public PrivilegeSet getReplacementPrivilegeSet()
    {
        return _replacement;
    }

    public void setReplacementLicenseContent(ByteArrayBuffer content)
    {
        _replacement_content = content;
    }

    public ByteArrayBuffer getReplacementLicenseContent()
    {
        return _replacement_content;
    }
}
