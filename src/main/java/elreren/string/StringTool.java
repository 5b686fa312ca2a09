package elreren.string;

public abstract class StringTool {
  /**
   * Appends the strings in strings to target, with the prefix added before each string, and the suffix added
   * after each string.
   * @param target The target StringBuffer where the results of appending the list of strings is to go.
   * @param strings The list of strings to add to target.  If you need to include a newline,
   *                include "\n" in the list.
   * @param prefix The string to include as a prefix for each string in strings.  Null for none.
   * @param suffix The string to include as a suffix for each string in strings.  Null for none.
   */
  public static void append(StringBuffer target, String[] strings, String prefix, String suffix) {
    // A null prefix or suffix is skipped, not appended as "null".
    for (int idx = 0; idx < strings.length; idx++) {
      if (prefix != null)
        target.append(prefix);
      target.append(strings[idx]);
      if (suffix != null)
        target.append(suffix);
    }
  }

  /**
   * Appends the strings in strings to source, with the prefix added before each string, and the suffix added
   * after each string.
   * @param source The source String to append the list of strings to.  This string is untouched.
   * @param strings The list of strings to add to source.  If you need to include a newline,
   *                include "\n" in the list.
   * @param prefix The string to include as a prefix for each string in strings.  Null for none.
   * @param suffix The string to include as a suffix for each string in strings.  Null for none.
   */
  public static String append(String source, String[] strings, String prefix, String suffix) {
    // Works on a copy of source, so the caller's string is left unchanged.
    StringBuffer sb = new StringBuffer(source);
    append(sb, strings, prefix, suffix);
    return sb.toString();
  }

  /**
   * Takes in a source String, and replaces any occurrence of substring with replacement.
   * @param substring The substring to be replaced.
   * @param replacement The replacement string.
   * @param source The source string to perform the replacement on.
   */
  public static String replaceText(String substring, String replacement, String source) {
    StringBuffer result = new StringBuffer(32768);
    int findindex = 0;
    int tmpindex = 0;
    int lastindex = 0;
    // The search resumes after the inserted text, so matches never overlap and the replacement is
    // not searched again. For example, replacing "aa" with "X" in "aaa" gives "Xa".
    while (substring.length() > 0 && (findindex = source.indexOf(substring, tmpindex)) >= 0) {
      char[] carr = new char[findindex - lastindex];
      source.getChars(lastindex, findindex, carr, 0);
      result.append(carr);
      result.append(replacement);
      lastindex = findindex + substring.length();
      tmpindex = lastindex;
    }
    // Copies the text after the last match, or the whole source when nothing matched.
    char[] carr = new char[source.length() - lastindex];
    source.getChars(lastindex, source.length(), carr, 0);
    result.append(carr);
    return result.toString();
  }
}
