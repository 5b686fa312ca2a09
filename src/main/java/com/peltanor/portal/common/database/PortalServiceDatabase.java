/*
 * Declares the remote calls of the portal service: registration, license activation, deactivation
 * and validation, lite licenses, license listing and upgrades, shutdown surveys, demo time, and
 * reporting headless controller test results. It extends PortalRemoteInterface. Some methods carry
 * the @Anonymous marker and the rest do not. The deprecated license listing and upgrade calls sit
 * beside newer variants that return LicenseMetaData2.
 */
package com.peltanor.portal.common.database;

import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.peltanor.portal.common.webservice.Anonymous;
import com.peltanor.portal.common.webservice.PortalRemoteInterface;

public interface PortalServiceDatabase
    extends PortalRemoteInterface
{

    @Anonymous
    Boolean createRegistration( final String inEmail, final String inOrganization, final String inLanguage );

    /**
     * There are two overloads: this one takes the e-mail, the organization and the old and new
     * activation keys, and the next takes serialized license metadata in place of the old key.
     */
    byte[] getActivatedLicenseKey( final String inEmail,
                                   final String inOrganization,
                                   final String inOldVersionNumberActivationKey,
                                   final String inNewVersionNumberActivationKey )
        throws Exception;

    @Anonymous
    byte[] getActivatedLicenseKey( final byte[] licenseMetadata, final String inEmail, final String inOrganization,
                                   final String inNewVersionNumberActivationKey )
        throws Exception;

    @Anonymous
    byte[] deactivateLicenseKey( final byte[] licenseMetadata )
        throws Exception;

    LicenseMetaData createLiteLicense( final Integer inDuration )
        throws Exception;

    @Anonymous
    ValidationResult validateLicense( final byte[] byt );

    @Deprecated
    LicenseMetaData[] getAvailableLicenses();

    LicenseMetaData2[] getAvailableLicenses2();

    @Deprecated
    @Anonymous
    LicenseMetaData getLicenseUpgrade( final byte[] metaData, final Integer version )
        throws IllegalArgumentException;

    @Anonymous
    LicenseMetaData2 getLicenseUpgrade2( final byte[] metaData, final Integer version )
        throws IllegalArgumentException;

    /**
     * Takes several serialized metadata blobs at once, one byte array for each element of
     * metaData.
     */
    @Anonymous
    UpgradeRecommendation getUpgradeRecommendation( final byte metaData[][], Integer param )
        throws IllegalArgumentException;

    @Anonymous
    Boolean shouldSurveyAtShutdown(final String versionNumber, final String inEmail, final String[] licenseNames,
                String inLanguage );

    @Anonymous
    long getDemoTimeRemaining( final String inEmail, final String inLanguage, final Integer version );

    /**
     * Receives a HeadlessControllerTestResult as built up through its chained setters.
     */
    @Anonymous
    void newTestResult( final HeadlessControllerTestResult result );

}
