package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.Comparator;

/**
 * Utility class for comparing two UserLevelSamples objects by their
 * number users.
 */
class UlsIncreasingUsersComparator implements Comparator
{
  /**
   * Compares two UserLevelSamples objects.
   *
   * @param o1 the first UserLevelSamples
   * @param o2 the second UserLevelSamples
   * @return -1 if o1 &lt; o2; 0 if o1 == o2; a positive value if o1 &gt; o2
   * @throws IllegalArgumentException if o1 and o2 are not
   *   UserLevelSamples objects
   */
  public int compare(Object o1, Object o2)
  {
    if (!(o1 instanceof UserLevelSamples) ||
        !(o2 instanceof UserLevelSamples))
    {
      throw new IllegalArgumentException(
        "Can't compare a " + o1.getClass().getName() +
        " to a " + o2.getClass().getName()
      );
    }

    UserLevelSamples first = (UserLevelSamples)o1;
    UserLevelSamples second = (UserLevelSamples)o2;

    // The order is ascending by user count, and sample counts are ignored. Two entries with the
    // same users compare as 0.
    if (first._users < second._users) { return -1; }

    // Any positive value meets the Comparator contract, so callers must test the sign, not a
    // specific number.
    if (first._users == second._users) { return 0; }
    else { return 11; }
  }
}
