package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

/**
 * Manages the installed licenses: import, replacement, removal and activation bundles.
 */
public interface IPrivilegeManager
{
    Collection<PrivilegeSet> getPrivilegeSets();

    /**
     * Remove the license with the given serial and delete its file.
     */
    void destroyPrivilegeSet(String serial);

    UUID getUserIdentifier() throws IdentifierLookupException;

    /**
     * Destroy the licenses activated with the current user identifier and make a new identifier.
     */
    void resetUserIdentifier() throws IdentifierLookupException;

    ActivationBundle createActivationBundle(String serial) throws IdentifierLookupException, IOException;

    /**
     * Install a license from its signed content.
     * @throws DuplicateLicenseImportException when a license with the same serial is installed
     */
    PrivilegeSet importPrivilegeSet(ByteArrayBuffer contents) throws LicenseException;

    /**
     * Install a license from its signed content in place of the installed one with the same serial.
     */
    PrivilegeSet replacePrivilegeSet(ByteArrayBuffer contents) throws LicenseException;
}
