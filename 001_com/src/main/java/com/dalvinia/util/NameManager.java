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

public class NameManager {
	// singleton pattern
	private static NameManager _instance = null;
	public static NameManager getInstance()
	{
		if(_instance == null)
		{
			_instance = new NameManager();
		}
		return _instance;
	}
	// end singleton pattern
	

	public String getCopiedItemName(String old_name, List<String> list)
	{
		// Returns one past the highest bracketed index already used for this name, or index 1 if
		// none is used.
		int num = 0;
		String exp = getStartText();
		// weed out non-relevant itmes
		ArrayList<String> matches = new ArrayList<String>();
		for(int i = 0; i < list.size(); i++)
		{
			if(list.get(i).startsWith(exp))
			{
				matches.add(list.get(i));
			}
		}
		// 	look at remaining elements
		String start_exp = NameUtils.genStartExp(NameManager.getStartText() + " " + old_name);
		for(int i = 0; i < matches.size(); i++)
		{
			String matched_name = matches.get(i);
			if(matched_name.startsWith(start_exp) &&
					matched_name.endsWith("]"))
			{
				// The text between the prefix and the closing bracket must parse as an int,
				// otherwise NumberFormatException propagates.
				String num_str = matched_name.substring(start_exp.length(), matched_name.length() - 1);
				int matchNum = Integer.valueOf(num_str).intValue();
				if(matchNum > num)
				{
					num = matchNum;
				}
			}
		}
		num++;
		return start_exp + num + "]";
	}
	
	public String getNewItemNameForInsertionInto(String proposedname,
			List<? extends iNamed> existing) {
		List<String> names = new ArrayList<String>(existing.size());
		for (iNamed named: existing)
			names.add(named.getName());
		return NameUtils.getNewItemName(proposedname, names);
	}

	
	/**
	 * New names always have this as the leading text
	 * @return
	 */
	private static String getStartText() {
		return TextFactory.getText("NameManager.preceding.text");
	}
	
	
	/**
	 * Returns a name suitable for use in a collection.
	 * 
	 * If the name violates uniqueness constraints in the supplied collection, a
	 * new, automatically generated name will be returned. If not, the name is returned unchanged.
	 * @param name
	 * @param extant_names
	 * @return
	 */
	public static String synthesizeName(String name, Collection<String> extant_names) {
		// initial test
		if(!extant_names.contains(name))
			return name;
		
		// Example: "Report" with existing {"Report", "Report [2]"} gives base "Report", and the
		// loop below makes it "Report [3]".
		ParsedName parsed_name = parseName(name);
		if(parsed_name == null)
		{
			parsed_name = new ParsedName();
			parsed_name._base_name = name;
		}
		
		// find big int
		int greatest_number = 0;
		// Only names whose base matches exactly, case included, count toward the highest index.
		for(String n : extant_names) {
			ParsedName other = parseName(n);
			if ((other != null) && (other._base_name.equals(parsed_name._base_name))) {
				if (other._index > greatest_number) {
					greatest_number = other._index;
				}
			}
		}
		
		// add soln
		parsed_name._index = greatest_number + 1;
		
		return parsed_name.toString(); // name with increment
	}

	public static <N extends iNamed> void makeNameSafeForTargetCollection(N element, Collection<N> other_elements) {
		// Precondition: the element is not yet in the target collection, otherwise its own name
		// would count as a collision.
		if (other_elements.contains(element))
			throw new IllegalStateException("element should not yet have been added");
		Set<String> extant_names = new LinkedHashSet<String>();
		for (iNamed named: other_elements) extant_names.add(named.getName());
		String oldname = element.getName();
		String newname = NameManager.synthesizeName(oldname, extant_names);
		// Reference comparison is enough because synthesizeName returns the same String instance
		// when no rename is needed.
		if (oldname != newname) {
			element.setName(newname);
		}
	}

	/**
	 * Returns a unique name for a new recording, for addition to the chosen repository.
	 * 
	 * This method collects the names of the testcases within the 
	 * repository.  If the default recording name collides with one of them, it
	 * returns a new name with the common base name, plus a different index,
	 * ensuring a unique name. If not, the default name is returned unmodified.
	 * 
	 * @param repository
	 * @return
	 */
	static public String synthesizeName(Repository repository) {
		// do checks
		Collection<? extends ITestcase> testcases_http = repository.getTestcaseList();
		Collection<? extends ITestcase> testcases_rb = repository.getBrowserTestcaseList();
		// Names of HTTP and browser testcases are pooled so the new recording name collides with
		// neither kind.
		List<String> related = new ArrayList<String>();
		// A null list is treated as empty.
		if(testcases_http != null)
		{
			for(ITestcase testcase :  testcases_http)
			{
				related.add(testcase.getName());
			}
		}
		if(testcases_rb != null)
		{
			for(ITestcase testcase : testcases_rb)
			{
				related.add(testcase.getName());
			}
		}
		// use that collection to synthesize.
		return synthesizeName(TextFactory.getText("New_Recording"), related);
	}


	public static class ParsedName implements Comparable<ParsedName> {
		String _base_name = "";
		int _index = 0;
		@Override
		public int compareTo(ParsedName other) {
			// Bases compare without regard to case, and then indexes compare numerically, so "a
			// [2]" sorts before "A [10]".
			int c = this._base_name.compareToIgnoreCase(other._base_name);
			if (c != 0) return c;
			return Integer.valueOf(this._index).compareTo(Integer.valueOf(other._index));
		}
		@Override
		public String toString() {
			String result = this._base_name;
			// Index 0 means no suffix, so "Report [0]" parses and prints back as "Report".
			if (this._index != 0) result += " [" + this._index + "]";
			return result; 
		}

		public String getBaseName() {
			return this._base_name;
		}
		public String getTags() {
			String result = "";
			return result;
		}

		public int getIndex() {
			return this._index;
		}

		public String getIndexString() {
			return (this._index == 0) ? "" : " [" + this._index + "]";  
		}
		

	}
	public static ParsedName parseName(String name) {
		// detect tail
		Pattern pat = Pattern.compile("^\\s*+(.+?)\\s*+\\[\\s*+(\\d{1,9})\\s*+\\]\\s*+$");
		Matcher m = pat.matcher(name);
		ParsedName result = new ParsedName();
		if (!m.matches()) {
			// no match
			result._base_name = name;
		} else {
			result._base_name = m.group(1);
			if (m.group(2) != null)
				result._index = Integer.parseInt(m.group(2));
		}
		// Never null: a name without a trailing bracketed number keeps its whole text as base and
		// index 0.
		return result;
	}
}
