package com.dalvinia.util;

import java.util.regex.Pattern;

/**
 * All static methods.
 */
public abstract class RegEx
  {
  /**
   * Creates a pattern that matches a single address of the form local@domain.tld.
   * An atom character is any character other than whitespace, control characters and
   * ( ) &lt; &gt; @ , ; : . \ / [ ].  The part before the "@" is one or more atom characters or dots,
   * followed by one or more atom characters, a dot, and one or more atom characters or dots.
   */
  public static Pattern createEmailSingleGlobalAddressValidator()
    {
    // \Q...\E quotes the punctuation so that [, ], \ and / are literal members of the excluded
    // set.
    String atom = "[^\\Q()<>@,;:.\\/[]\\E\\s\\p{Cntrl}]";
    String atom_or_dot = "[" + atom + "\\.]";  // atom or a full stop (dot)
    return Pattern.compile(atom_or_dot + "+@" + atom + "+\\." + atom_or_dot + "+");
    }

  }
