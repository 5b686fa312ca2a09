/*
 * Produces item names that avoid names already in a list by appending a bracketed counter, "name
 * [n]", one higher than the highest counter already used, and collects the names of named items.
 */
package com.dalvinia.util;

import com.aldelix.util.iNamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NameUtils
{
  /**
   * Always returns a numbered name, even when nothing matches. For example, "Item" with [Item,
   * Item [4], Item [x]] gives "Item [5]" because "x" fails to parse and is ignored, and an empty
   * list gives "Item [1]".
   */
  public static String getNewItemName(String new_name, List<String> list)
  {
    String start_subexp = "";
    int max_num = 0;

    ArrayList prefixed_names = new ArrayList();

    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      String name = (String)iter.next();
      if (name.startsWith(new_name))
        prefixed_names.add(name);
    }

    start_subexp = genStartExp(new_name);
    for (int i = 0; i < prefixed_names.size(); i++)
    {
      String name = (String)prefixed_names.get(i);

      if (name.startsWith(start_subexp) && name.endsWith("]"))
      {
        String num_str = name.substring(start_subexp.length(), name.length() - 1);
        try
        {
          int num = Integer.parseInt(num_str);
          // Counters of zero or below leave max_num at 0, so the result then starts at [1].
          if (num > max_num)
            max_num = num;
        }
        catch (NumberFormatException e)
        {
        }
      }
    }

    max_num++;
    new_name = start_subexp + max_num + "]";

    return new_name;
  }

  static String genStartExp(String new_name)
  {
    return new_name + " [";
  }

  /**
   * Works like getNewItemName but returns new_name unchanged when no entry starts with it. Any
   * entry that merely starts with it counts, so "Item" with [Itemize] gives "Item [1]".
   */
  public static String getItemName(String new_name, List<String> list)
  {
    String start_subexp = "";
    int max_num = 0;

    ArrayList prefixed_names = new ArrayList();

    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      String name = (String)iter.next();
      if (name.startsWith(new_name))
        prefixed_names.add(name);
    }

    if (prefixed_names.isEmpty())
      return new_name;

    start_subexp = genStartExp(new_name);
    for (int i = 0; i < prefixed_names.size(); i++)
    {
      String name = (String)prefixed_names.get(i);

      if (name.startsWith(start_subexp) && name.endsWith("]"))
      {
        String num_str = name.substring(start_subexp.length(), name.length() - 1);
        try
        {
          int num = Integer.parseInt(num_str);
          if (num > max_num)
            max_num = num;
        }
        catch (NumberFormatException e)
        {
        }
      }
    }

    max_num++;
    new_name = start_subexp + max_num + "]";

    return new_name;
  }

  /**
   * Collects each item's getName value in the collection's iteration order.
   */
  public static List<String> getNames(Collection<? extends iNamed> item_list)
  {
    List<String> name_list = new ArrayList<String>(item_list.size());
    for (iNamed item : item_list)
      name_list.add(item.getName());
    return name_list;
  }
}
