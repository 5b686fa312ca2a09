package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

/**
 * Helper class used to total the number of results samples for each
 * user level.
 */
class UserLevelSamples
{
  UserLevelSamples(int users)
  {
    _users = users;
    // A new entry already counts the sample that created it.
    _samples = 1;
  }

  public int getUsers() { return _users; }

  public boolean equals(Object obj)
  {
    // An entry also equals any Number whose intValue matches _users; fractions are truncated.
    if (!(obj instanceof UserLevelSamples))
    {
      if (obj instanceof Number)
      {
        if (((Number)obj).intValue() == this._users) return true;
      }
    }
    else
    {
      UserLevelSamples other = (UserLevelSamples)obj;
      if (this._users == other._users) return true;
    }

    return false;
  }

  /**
   * Equal entries share a user count, so they hash alike.
   */
  public int hashCode()
  { return _users; }

  public int _users;  // number simultaneous users
  public int _samples;  // number of results samples
}
