/*
 * Builds a pattern matching local@domain, whose parts exclude whitespace, control and special
 * characters, where the domain needs a dot.
 */
package com.dalvinia.util;

import java.util.regex.Pattern;

public abstract class RegEx {
	public static Pattern createEmailSingleGlobalAddressValidator() {
		final String atom = "[^\\Q()<>@,;:.\\/[]\\E\\s\\p{Cntrl}]";
		final String atom_or_dot = "["+ atom + "\\.]";
		return Pattern.compile(atom_or_dot + "+@" + atom + "+\\." + atom_or_dot + "+");
	}
}
