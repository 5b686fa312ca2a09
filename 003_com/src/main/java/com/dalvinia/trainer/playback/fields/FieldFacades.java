/*
 * Static helpers that navigate a FieldFacade tree through getParent, getChildren and name/value
 * pairs. Name lookups start at a value node and step to its parent pair to read the sibling name.
 * The other helpers search downward depth-first or walk upward. No state is kept between calls.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

public class FieldFacades
{
  /**
   * Fields for which lookupName finds no name are dropped. The TreeMap sorts the groups by name,
   * and each LinkedList keeps input order. So values v1 named a, v2 named b and v3 named a give
   * {a=[v1,v3], b=[v2]}.
   */
  public static <F extends FieldFacade> SortedMap<String, Collection<F>> groupFieldsByName(
      Collection<? extends F> fields)
  {
    SortedMap<String, Collection<F>> grouped = new TreeMap<String, Collection<F>>();
    for (F field : fields)
    {
      String name = FieldFacades.lookupName(field);
      if (name == null)
      {
        continue;
      }

      Collection<F> group = grouped.get(name);
      if (group == null)
      {
        group = new LinkedList<F>();
        grouped.put(name, group);
      }

      group.add(field);
    }
    return grouped;
  }

  /**
   * Yields the name facade only for a field displayed as a pair's value whose parent is a
   * NameValueFieldFacade; in every other case it returns null.
   */
  public static FieldFacade lookupNameField(FieldFacade field)
  {
    if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
    {
      return null;
    }

    FieldFacade namefield = field.getParent();
    if (!(namefield instanceof NameValueFieldFacade))
    {
      return null;
    }

    return ((NameValueFieldFacade) namefield).getName();
  }

  public static String lookupName(FieldFacade field)
  {
    FieldFacade nameField = FieldFacades.lookupNameField(field);
    if (nameField == null)
    {
      return null;
    }

    return nameField.getStringValue();
  }

  /**
   * Scans only the direct members of the collection, not their descendants. The first pair whose
   * name matches wins, and name must be non-null because equals is called on it.
   */
  public static FieldFacade selectFirstValueByName(Collection<? extends FieldFacade> fields, String name)
  {
    for (FieldFacade field : fields)
    {
      if (!(field instanceof NameValueFieldFacade))
      {
        continue;
      }

      NameValueFieldFacade nvfield = ((NameValueFieldFacade) field);

      String fieldname = nvfield.getName().getStringValue();
      if (name.equals(fieldname))
      {
        return nvfield.getValue();
      }
    }

    return null;
  }

  /**
   * Tests the field itself before its children, so the first match in pre-order wins.
   */
  public static NameValueFieldFacade findFieldByName(FieldFacade field, String name)
  {
    if (field instanceof NameValueFieldFacade)
    {
      NameValueFieldFacade nvfacade = ((NameValueFieldFacade) field);
      if (name.equals(nvfacade.getName().getStringValue()))
      {
        return nvfacade;
      }
    }

    Collection<? extends FieldFacade> fields = field.getChildren();
    if (fields == null)
    {
      return null;
    }

    for (FieldFacade child : fields)
    {
      NameValueFieldFacade value = findFieldByName(child, name);
      if (value != null)
      {
        return value;
      }
    }

    return null;
  }

  public static HttpRequestFieldFacade getRequest(FieldFacade field)
  {
    while (!(field instanceof HttpRequestFieldFacade))
    {
      field = field.getParent();
      if (field == null)
      {
        return null;
      }
    }
    return (HttpRequestFieldFacade) field;
  }

  /**
   * A field is reachable when its parent still lists a child with the same absolute identity and
   * that parent is itself reachable. A parentless node ends the recursion as true.
   */
  public static boolean isReachable(FieldFacade field)
  {
    String childUid = field.getAbsoluteIdentity();

    FieldFacade parent = field.getParent();
    if (parent == null)
    {
      return true;
    }

    boolean found = false;
    for (FieldFacade child : parent.getChildren())
    {
      if (child.getAbsoluteIdentity().equals(childUid))
      {
        found = isReachable(parent);
      }
    }

    return found;
  }
}
