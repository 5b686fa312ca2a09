package com.peltanor.portal.datastore;

import com.peltanor.portal.common.database.VersionNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * Software and license releases.
 */
public class SoftwareRelease implements Serializable { 
    
    public static final SoftwareRelease RELEASE_54 = new SoftwareRelease(54);
    public static final SoftwareRelease RELEASE_55 = new SoftwareRelease(55);

    /**
     * @param majorminor is int that represents the major and minor versions. 
     * For example, 40 for version 4.0. Values below 1000 are multiplied by 1000.
     */
    public SoftwareRelease(int majorminor) {
        this(majorminor, false, false);
    }
    
    /**
     * @param majorminor is int that represents the major and minor versions. 
     * For example, 40 for version 4.0. Values below 1000 are multiplied by 1000.
     */
    public SoftwareRelease(int majorminor, boolean reinstall_required, boolean upgrade_software_before_license) {
       _software_version = majorminor;
       if (_software_version < 1000) {
           _software_version *= 1000;
       }
       _license_version = _software_version + 999;
       _reinstall_required = reinstall_required;
       _upgrade_software_before_license = upgrade_software_before_license;
    }
    
    /**
     * @return Version for software.
     */
    public VersionNumber getSoftwareVersion() {
        return new VersionNumber(_software_version);
    }
    
    /**
     * @return Version for license.
     */
    public VersionNumber getLicenseVersion() {
        return new VersionNumber(_license_version);
    }
    
    /**
     * @return Same as getSoftwareVersion().toString().
     */
    @Override
    public String toString() {
        return getSoftwareVersion().toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SoftwareRelease) {
            return ((SoftwareRelease)obj)._software_version == _software_version;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return getClass().hashCode() ^ _software_version;
    }
    
    
    /**
     * Get the latest software release for the given license version.
     * 
     * @param license_version the license version.
     * @return The software release for the latest software version that 
     *            can run the given license version or null if there is none.
     */
    public static SoftwareRelease getLatestForLicenseVersion(int license_version) {
        SoftwareRelease last = null;
        for (SoftwareRelease release : ALL) {
            if (release.getLicenseVersion().getValue() <= license_version) {
                last = release;
            }
        }
        return last;
    }
    
    public static SoftwareRelease getLatestRelease() {
        return LATEST_RELEASE;
    }
    
    /**
     * Set version list for software and license versions.
     */
    public static void setVersionList(SoftwareRelease... versions) {
        ALL.clear();
        Collections.addAll(ALL, versions);
        LATEST_RELEASE = versions[versions.length - 1];
    }
    
    @Deprecated
    private boolean _reinstall_required;
    
    @Deprecated
    private boolean _upgrade_software_before_license;
    
    /** 
     * Software version as an int. 
     */
    private int _software_version;
    
    /** 
     * License version as an int. 
     */
    private int _license_version;
    
    private static SoftwareRelease LATEST_RELEASE;   
    
    public static List<SoftwareRelease> ALL = new ArrayList<SoftwareRelease>();
    
    static {
        ALL.add(new SoftwareRelease(30));
        ALL.add(new SoftwareRelease(31));
        ALL.add(new SoftwareRelease(32));
        ALL.add(new SoftwareRelease(33));
        ALL.add(new SoftwareRelease(34));
        ALL.add(new SoftwareRelease(35));
        ALL.add(new SoftwareRelease(36));
        ALL.add(new SoftwareRelease(40));
        ALL.add(new SoftwareRelease(41));
        ALL.add(new SoftwareRelease(42));
        ALL.add(new SoftwareRelease(43));
        ALL.add(new SoftwareRelease(50, true, true));
        ALL.add(new SoftwareRelease(51));
        ALL.add(new SoftwareRelease(52));
        ALL.add(new SoftwareRelease(53));
        ALL.add(RELEASE_54);
        ALL.add(RELEASE_55);
        ALL.add(new SoftwareRelease(60, true, false));
        ALL.add(new SoftwareRelease(61, false, false));
        ALL.add(new SoftwareRelease(62, false, false));
        ALL.add(new SoftwareRelease(63, false, false));
        ALL.add(new SoftwareRelease(64, false, false));
        ALL.add(new SoftwareRelease(65, false, false));
        ALL.add(new SoftwareRelease(66, true, false));
        ALL.add(new SoftwareRelease(67, false, false));
        ALL.add(new SoftwareRelease(68, false, false));
        ALL.add(new SoftwareRelease(70, false, false)); 
        
        LATEST_RELEASE = SoftwareRelease.getLatestForLicenseVersion(VersionNumber.LOAD_TESTER_70.getValue());
    }
    
    private static final long serialVersionUID = 5801753595270913417L;
    
}
