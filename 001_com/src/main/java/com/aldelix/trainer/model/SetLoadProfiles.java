package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;

import java.util.Enumeration;

/**
 * A Set of LoadProfiles.
 *
 * @see Set
 */ 
public class SetLoadProfiles extends Set
{
  public SetLoadProfiles()
  {
  }


/**
 * Constructor used to construct SetLoadProfiles from 2.3 (and earlier) files.
 * @param profile_list  A set of LoadProfile's
 */
  public SetLoadProfiles(Set profile_list)
  {
    Enumeration profiles = profile_list.elements();
    while (profiles.hasMoreElements())
    {
      Object o = profiles.nextElement();
      // Any element other than a LoadProfile is logged and aborts the import with
      // IllegalArgumentException.
      if(!(o instanceof LoadProfile))
      {
        String message = "SetLoadProfiles() - unexpected element when importing 2.3(and earlier) file - expected a LoadProfile, found a " + o.getClass().getName();
        Debug.log.out(message);
        throw new IllegalArgumentException(message);
      }
      addElement(o);
    }
  }


/**
 * Returns a profile name not used by any profile in this set.
 */
  public String getNextProfileName()
  {
    String new_name = null;

    // The search starts at size+1. For example, with two profiles where one is named "Profile3",
    // the candidate "Profile3" collides and "Profile4" is returned.
    int iSize = size() + 1;

    new_name = "Profile" + iSize;
    
    Enumeration profiles = this.elements();

    while (profiles.hasMoreElements())
    {
      // Elements are cast to TestCase to read their names.
      TestCase tc = (TestCase) profiles.nextElement();
      
      if (new_name.equals(tc.getName()))
      {
        iSize++;
        new_name = "Profile" + iSize;
        // restart the scan with the new candidate name
        profiles = this.elements();
      }
    }
    return new_name;
  }


/**
 * Creates a new load profile, and returns it.
 */
  public LoadProfile createLoadProfile()
  {
    LoadProfile lp = new LoadProfile(getNextProfileName());
    addElement(lp);
    return lp;
  }


/**
 * Looks up a LoadProfile by name.
 */
  public LoadProfile getLoadProfile(String strName)
  {
    LoadProfile lp;
    for(int i=0; i<size(); i++)
    {
      lp = (LoadProfile) elementAt(i);
      // Exact match on the first profile found. Returns null, and logs, when no name matches.
      if(strName.equals(lp.getName()))
      {
        return lp;
      }
    }
    Debug.log.out("getLoadProfile - couldn't find "+strName);
    return null;
  }


  static final long serialVersionUID = -2263356382382008022L;
}
