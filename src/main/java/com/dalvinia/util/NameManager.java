package com.dalvinia.util;

import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Methods dealing with generating unique names for test cases, page data sets and other named items.
 */
public class NameManager
  {
  /**
   * Breaks an existing name into its parts, base name and index.  The name manager can re-assemble a
   * ParsedName into a complete name, increment its index, and perform other operations such as comparing
   * names.
   */
  public static class ParsedName implements Comparable<ParsedName>
    {
    /**
     * Compared with equals() in synthesizeName(), so matching there is case-sensitive, while
     * compareTo() ignores case.
     */
    String _base_name = "";
    int _index = 0;            // 0 means no index

    /**
     * Compares the base names ignoring case.  If the base names are equal, then
     * the index is considered.
     */
    public int compareTo(ParsedName other)
      {
      int c = this._base_name.compareToIgnoreCase(other._base_name);
      if (c != 0) return c;
      // An index of 0 (no index) sorts before any bracketed index, so "Test" comes before "Test
      // [2]".
      return Integer.valueOf(this._index).compareTo(Integer.valueOf(other._index));
      }

    public String toString()
      {
      String result = _base_name;
      if (_index != 0)
        {
        // For example, base "Test" with index 3 gives "Test [3]", which parseName() splits back
        // into the same two parts.
        result += " [" + _index + "]";
        }
      return result;
      }

    public String getBaseName()
      {
      return this._base_name;
      }

    /**
     * Always returns an empty string.
     */
    public String getTags()
      {
      String result = "";
      return result;
      }

    public int getIndex()
      {
      return this._index;
      }


    /**
     * This is the same suffix that toString() appends, and it is empty when there is no index.
     */
    public String getIndexString()
      {
      if (this._index == 0)
        {
        return "";
        }
      return " [" + this._index + "]";
      }

    }

  private static NameManager _instance = null;

  /**
   * Created on the first call; later calls return that same instance.
   */
  public static NameManager getInstance()
    {
    if (_instance == null)
      _instance = new NameManager();
    return _instance;
    }

  /**
   * Generates a new unique name for a copied Page set name.  If other
   * Page set names with the same name and a bracketed number exist, the
   * highest number plus one is used.

   @param oldName old page data set name
   @param list list of all of the names of the Page data sets currently in use
   @return a newly synthesized Page set name
   */
  public String getCopiedItemName(String oldName, List<String> list)
    {
    String matched_name;
    String numStr;
    int matchNum;
    int num = 0;
    String exp = getStartText();
    ArrayList<String> matches = new ArrayList<String>();

    // Search for all items starting with the starter text string
    for (int i = 0; i < list.size(); i++)
      {
      // Only names that begin with the localized starter text can contribute a number.
      if (list.get(i).startsWith(exp))
        {
        matches.add(list.get(i));
        }
      }

    // Find the next number in the series
    String startExp = NameUtils.genStartExp(getStartText() + " " + oldName);
    for (int i = 0; i < matches.size(); i++)
      {
      matched_name = matches.get(i);
      if (matched_name.startsWith(startExp) && matched_name.endsWith("]"))
        {
        // The text between startExp and the closing bracket is taken as the number.
        numStr = matched_name.substring(startExp.length(), matched_name.length()-1);
        // A remainder that is not an integer throws NumberFormatException out of this method.
        matchNum = Integer.valueOf(numStr);
        if (matchNum > num)
          {
          num = matchNum;
          }
        }
      }

    // num starts at 0, so with no numbered copies the result ends in "1]"; if copies 2 and 5
    // exist, it ends in "6]".
    num++;  // Increment past the largest number

    return startExp + num + "]";
    }

  /**
   * Creates a suitable name for passing to an insert-a-new-entry dialog
   * that will not collide with any of the old entries.
   */
  public String getNewItemNameForInsertionInto(String proposedname,
                                     List<? extends iNamed> existing)
    {
    // Names are kept in the order of the existing items.
    List<String> names = new ArrayList<String>(existing.size());
    for (iNamed named : existing)
      {
      names.add(named.getName());
      }
    return NameUtils.getNewItemName(proposedname, names);
    }

  /** See {@link NameUtils#getNewItemName(String, List)}. */
  public String getNewItemName(String base, List<String> names)
    {
    return NameUtils.getNewItemName(base, names);
    }

  /** See {@link NameUtils#getItemName(String, List)}. */
  public String getItemName(String item_name, List<String> names)
    {
    return NameUtils.getItemName(item_name, names);
    }

  public static List<String> getNames(Collection<? extends iNamed> items)
    {
    return NameUtils.getNames(items);
    }

  private static String getStartText()
    {
    // Localized text looked up by key, so the prefix depends on the active text resources.
    return TextFactory.getText("NameManager.preceding.text");
    }

  /**
   * If the name doesn't already exist in the provided list of extant names, it is
   * returned unchanged.  If it already exists, " [<i>n</i>]" is appended to its base name, where <i>n</i>
   * is one more than the largest index used by an extant name with the same base name.
   * For example, if "Test", "Test [2]" and "Test [8]" exist, then "Test [9]" is returned.
   *
   * @return a name that is not among the extant names
   */
  public static String synthesizeName(String name, Collection<String> extant_names)
    {
    // contains() uses exact, case-sensitive string equality. The same String instance is returned
    // here, and makeNameSafeForTargetCollection() relies on that identity.
    if (! extant_names.contains(name)) return name;   // if the original name does not exist yet, use it unamended.
    ParsedName parsed_name = parseName(name);
    if (parsed_name == null)
      {
      // if the input name could not be parsed, use it whole as the base name
      parsed_name = new ParsedName();
      parsed_name._base_name = name;
      }
    int greatest_number = 0;
    // The name itself is among extant_names, so its own index counts: "Test [2]" alone yields
    // "Test [3]".
    for (String n : extant_names)
      {
      ParsedName other = parseName(n);
      if (   other != null
          && other._base_name.equals(parsed_name._base_name)
          && other._index > greatest_number)
        {
        greatest_number = other._index;
        }
      }
    // parseName() accepts at most 9 digits, so greatest_number + 1 is at most 1,000,000,000 and
    // fits in an int.
    parsed_name._index = greatest_number + 1;
    return parsed_name.toString();
    }

  /**
   * Renames the element, if needed, so that its name does not collide with the names of other_elements.
   * The element must not yet have been added to other_elements.
   *
   * If the element name does not already exist in other_elements, it is left unchanged.  Otherwise the
   * element name is set to a new name synthesized by synthesizeName().
   */
  public static <N extends iNamed> void makeNameSafeForTargetCollection(N element, Collection<N> other_elements)
    {
    // Uses the element's equals(); an element found here would otherwise be compared against its
    // own name.
    if (other_elements.contains(element)) throw new IllegalStateException("element should not yet have been added");

    // Duplicate names collapse into one entry; iteration order follows other_elements.
    Set<String> extant_names = new LinkedHashSet<String>();

    for (iNamed named : other_elements)
      {
      extant_names.add(named.getName());
      }

    String oldname = element.getName();
    String newname = NameManager.synthesizeName(oldname, extant_names);
    // synthesizeName returns the same instance when no rename is needed
    if (oldname != newname)
      element.setName(newname);
    }

  public static String synthesizeName(Repository repository)
    {
    // HTTP and browser test case names share one namespace, so the new name must avoid both. A
    // null list is skipped.
    Collection<? extends ITestcase> testcases_http = repository.getTestcaseList();
    Collection<? extends ITestcase> testcases_rb = repository.getBrowserTestcaseList();
    List<String> related = new ArrayList<String>();
    if (testcases_http != null)
      {
      for (ITestcase testcase : testcases_http)
        {
        related.add(testcase.getName());
        }
      }
    if (testcases_rb != null)
      {
      for (ITestcase testcase : testcases_rb)
        {
        related.add(testcase.getName());
        }
      }

    // Returned unchanged if no test case already uses this base name.
    String base_name = TextFactory.getText("New_Recording");
    return NameManager.synthesizeName(base_name, related);
    }

  /**
   * Splits a name of the form "base [n]" into its base name and index.
   * A name without a trailing bracketed index becomes the base name with index 0.
   */
  public static ParsedName parseName(String name)
    {
    Pattern pat;
    Matcher m;
    // Surrounding whitespace is dropped, so " Test [ 4 ] " gives base "Test" and index 4. The base
    // must be non-empty, so "[3]" stays whole with index 0. Capping at 9 digits keeps parseInt()
    // within int range.
    pat = Pattern.compile("^\\s*+(.+?)\\s*+\\[\\s*+(\\d{1,9})\\s*+\\]\\s*+$");
    m = pat.matcher(name);
    ParsedName result = new ParsedName();
    if (!m.matches())
      {
      // A name with "[0]" parses to index 0, and toString() then omits the brackets.
      result._base_name = name;
      }
    else
      {
      result._base_name = m.group(1);
      if (m.group(2) != null)
        {
        result._index = Integer.parseInt(m.group(2));
        }
      }
    return result;
    }

  }
