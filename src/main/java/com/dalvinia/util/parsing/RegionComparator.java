package com.dalvinia.util.parsing;

import java.util.Comparator;

public class RegionComparator implements Comparator<Region> {

  public static RegionComparator INSTANCE = new RegionComparator();

  @Override
  public int compare(Region o1, Region o2) {
    // Offsets from different arrays cannot be ordered, so mixing documents fails instead of giving
    // a meaningless order.
    if (o1._content != o2._content) throw new IllegalArgumentException("Regions from different documents");
    int delta = o1._start - o2._start;
    // Equal starts put the longer region first, so an enclosing region sorts before what it
    // contains; (2,10) precedes (2,5).
    if (delta == 0) delta = o2._end - o1._end;
    return delta;
  }

}
