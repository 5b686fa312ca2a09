package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.Comparator;

/**
 * Utility class for comparing two UserLevelSamples objects by their sample
 * values in decreasing sample order, so the UserLevelSamples with the most
 * samples sorts first; and if the sample values are the same, then the
 * objects are ordered by decreasing number of users.
 */
class UlsDecreasingSamplesComparator implements Comparator
{
  /**
   * Compares two UserLevelSamples objects.
   *
   * @param o1 the first UserLevelSamples
   * @param o2 the second UserLevelSamples
   * @return -1 if o1 sorts before o2; 0 if they are equal; 1 if o1 sorts
   *   after o2
   * @throws IllegalArgumentException if o1 and o2 are not
   *   UserLevelSamples objects
   */
  public int compare(Object o1, Object o2)
  {
    // A null argument fails this test and then throws NullPointerException while the message is
    // built.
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

    // More samples sort first, and on a tie more users sort first. Example: (10 users, 5 samples)
    // precedes (20, 3), and (20, 5) precedes (10, 5).
    if (first._samples < second._samples) { return 1; }

    if (first._samples == second._samples)
    {
      if (first._users < second._users) { return 1; }

      if (first._users == second._users) { return 0; }
      else { return -1; }
    }
    else { return -1; }
  }
}
