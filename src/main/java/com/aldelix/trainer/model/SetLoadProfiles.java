package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;

import java.util.Enumeration;

public class SetLoadProfiles extends Set {

    /** Empty. */

    public SetLoadProfiles() {
        super();
    }

    /** Copies the load profiles of the given set.  Any other element
     * causes an IllegalArgumentException. */

    public SetLoadProfiles(Set profile_list) {
        // The first element that isn't a LoadProfile ends the copy with an exception.
        super();
        Enumeration profiles = profile_list.elements();
        while (profiles.hasMoreElements()) {
            Object o = profiles.nextElement();
            if (o instanceof LoadProfile) {
                addElement(o);
            }
            else {
                String message = "SetLoadProfiles() - unexpected element when importing 2.3(and earlier) file - expected a LoadProfile, found a " +
                    o.getClass().getName();
                Debug.log.out(message);
                throw new IllegalArgumentException(message);
            }
        }
    }

    static final long serialVersionUID = -2263356382382008022L;

    /** @return the next profile name which has not been yet used in any profile.
     *
     * Names are in the form "ProfileX" - enumerated name.  This function returns
     * the first free one, starting from the size of this set plus one. */

    public String getNextProfileName() {
        String new_name = null;
        // Every element is cast to TestCase. After a name collision the number goes up and the
        // scan restarts, so the result matches no element. E.g. two profiles named "Profile3" and
        // "Profile1": "Profile3" is taken, so "Profile4" is returned.
        int iSize = size() + 1;
        new_name = "Profile" + iSize;
        Enumeration profiles = elements();
        TestCase tc;
        while (profiles.hasMoreElements()) {
            tc = (TestCase) profiles.nextElement();
            if (new_name.equals(tc.getName())) {
                iSize++;
                new_name = "Profile" + iSize;
                profiles = elements();
            }
        }
        return new_name;
    }

    /** Creates a LoadProfile with the next free name and adds it to this set */

    public LoadProfile createLoadProfile() {
        LoadProfile lp = new LoadProfile(getNextProfileName());
        addElement(lp);
        return lp;
    }

    /** Returns instance of the class LoadProfile having given name or null otherwise.
     *
     * @param strName - name of desired load profile */

    public LoadProfile getLoadProfile(String strName) {
        // strName must not be null; the first matching profile is returned.
        for(int i=0;i<size();i++) {
            LoadProfile lp = (LoadProfile) elementAt(i);
            if(strName.equals(lp.getName())) {
                return lp;
            }
        }
        Debug.log.out("getLoadProfile - couldn't find " + strName);
        return null;
    }
}
