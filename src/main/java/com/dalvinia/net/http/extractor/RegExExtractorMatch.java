/*
 * Records one captured group: its start offset and length in the searched text, and the user
 * variable it filled.
 */
package com.dalvinia.net.http.extractor;

public class RegExExtractorMatch {
	public final int _start;
	public final int _length;
	public final String _variable_name;
	public RegExExtractorMatch(int start, int length, String var_name) { _start = start; _length = length; _variable_name = var_name; }
}
