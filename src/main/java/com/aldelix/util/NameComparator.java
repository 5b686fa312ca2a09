package com.aldelix.util;

import java.util.Comparator;

/**
 * A comparator to order iNamed instances in alphabetical order.
 *
 */
public class NameComparator<T extends iNamed> implements Comparator<T>
{
   public int compare(T key1, T key2)
   {
      // The order is case-sensitive: String.compareTo puts all upper-case letters before
      // lower-case ones.
      return key1.getName().compareTo(key2.getName());
   }

   public static final Comparator<iNamed> INSTANCE = new NameComparator();
}
