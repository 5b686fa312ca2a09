package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An Object of this type can be used to create and apply a collection
 * of rules to extract matching fields from Strings.  These rules
 * match on Set membership, and can use "regular expressions" or
 * "string literals" to define fields in both the source and destination
 * strings.  
 */
public final class FieldNameEquivalencyContext {
	


	/**
	 * Useful Nested Interface:  Equivalency.  This
	 * interface declares a single test -- two Strings are either 
	 * equivalent according to the test, or they are not.  Conveniently,
	 * the FieldNameEquivalencyContext can return Equivalency objects
	 * for specific equivalency families, so instances of this nested
	 * Interface can be used to detect whether strings belong to matching
	 * sets. 
	 */
	public static interface Equivalency {
		/**
		 * Returns true if the source string is equivalent 
		 * (in some sense of equivalence not currently defined) to the 
		 * destination.
		 * 
		 * @param source The source field value
		 * @param destination The destination field value
		 * @return True if the two values are equivalent
		 */
		public boolean equivalent(String source, String destination);
	}
	
	
	/**
	 * Loads recorded equivalency rules from a textual source.
	 * 
	 * @param in A character reader from which to load rules
	 * @throws IOException
	 */
	public void loadRules(Reader in) throws IOException {
		// The rules text is read as groups of four lines: rule type (LITERAL or REGEX), family ID,
		// source value, destination value. This is the same order that store() writes them.
		List<String> file_content = FileUtilities.readTextLines(in);
		List<String> delimited_content = new LinkedList<String>(file_content);
		delimited_content.listIterator();
		ListIterator<String> token_iter = delimited_content.listIterator();
		
		try {
			while(token_iter.hasNext()) {
				loadNextRule(token_iter);
			}
		} catch(NoSuchElementException nsee) {
			Debug.log.out("Equivalency rules file corrupted - ", nsee);
		}
	}
	
	
	/**
	 * Store the rules in this FieldNameEquivalencyContext as text.
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void storeRules(Writer out) throws IOException {
		// Families are written in HashMap order, not insertion order. A family with no rules
		// writes nothing, so it does not come back after a store/load round trip.
		for(Map.Entry<String, Collection<EquivalencyRule>> entry : _rules.entrySet()) {
			for(EquivalencyRule rule : entry.getValue()) {
				rule.store(out, entry.getKey());
			}
		}
	}
	
	
	/**
	 * Every family that is read or added to must have a list first, because callers use
	 * _rules.get(id).add(...) without checking for null.
	 */
	private void forceFamily(String family_id) {
		if(_rules.get(family_id) == null) {
			_rules.put(family_id, new ArrayList<EquivalencyRule>());
		}
	}
		
	private void loadNextRule(ListIterator<String> token_iter) {
		String rule_type_token = token_iter.next();
		String family_id_token = token_iter.next();
		// The family is created before the type token is checked, so an unrecognised type still
		// leaves an empty family behind.
		forceFamily(family_id_token);
		if(rule_type_token.equals(LITERAL)) {
			loadRule(token_iter, family_id_token, false);
		} else if(rule_type_token.equals(REGEX)) {
			loadRule(token_iter, family_id_token, true);
		} else {
			Debug.log.out("FieldNameEquivalencyContext: Couldn't understand: " + rule_type_token);
		}
	}
	
	
	/**
	 * Patterns are not compiled while loading. An invalid regex still loads and only makes
	 * equivalent() return false later.
	 */
	private void loadRule(ListIterator<String> token_iter, String family_id,
			boolean regex) {
		String source_value_token = token_iter.next();
		String destination_value_token = token_iter.next();
		_rules.get(family_id).add(new EquivalencyRule(source_value_token, 
				destination_value_token, regex));
	}
	
	
	/**
	 * Returns true if any rule of the given equivalency family considers
	 * the source and destination strings equivalent.
	 * 
	 * @param family_id The equivalency family ID
	 * @param source The source string
	 * @param destination The destination string
	 * @return True if a rule of the family matches
	 */
	public boolean equivalent(String family_id, String source, String destination) {
		// An unknown family is never equivalent. Rules are tried in the order they were added, and
		// the first match decides.
		if(!_rules.containsKey(family_id)) return false;
		for(EquivalencyRule match : _rules.get(family_id)) {
			if(match.equivalent(source,  destination)) return true;
		}
		return false;
	}
	
	
	
	
	/**
	 * An equivalency rule can determine whether two strings 
	 * are equivalent.  The Equivalency Rule operates on a source
	 * string and a destination string -- only if the two strings
	 * are equivalent in the defined manner will the rule claim the
	 * existence of equivalency.
	 * 
	 * <p>An EquivalencyRule has three variables -- a "source" String,
	 * a "destination" String, and a "regex" flag.
	 * 
	 * <p>If the regex flag is false, the source and destination strings
	 * are treated as constants, and the rule will assert equivalency when:
	 * <ul>
	 * <li>The source string presented to equivalent() is equal to the source
	 * field textual value of the rule
	 * <li>The destination string presented to equivalent() is equal to the destination
	 * field textual value of the rule
	 * </ul>
	 * <p>If the regex flag is true, the source and destination strings are treated
	 * as regular expressions using the features of java.util.regex.  Both patterns
	 * need to match their whole strings, and each captured group of the source
	 * must be equal to some captured group of the destination.
	 */
	public static class EquivalencyRule implements Equivalency {
		
		/**
		 * Patterns are compiled lazily by testPattern(), not here.
		 */
		public EquivalencyRule(String source, String destination, boolean regex) {
			_source = source;
			_destination = destination;
			_regex = regex;
		}
		
		/**
		 * Compiles the regular expressions represented by the source
		 * and destination strings of this EquivalencyRule if necessary. 
		 * 
		 * @return True if the regular expressions were compiled successfully
		 */
		public boolean testPattern() {
			// A null pattern field means "not compiled yet". If source compiles but destination
			// fails, the source pattern stays cached and only the destination is retried on later
			// calls.
			try {
				if(_source_pattern == null) {
					_source_pattern = Pattern.compile(_source);
				}
				if(_destination_pattern == null) {
					_destination_pattern = Pattern.compile(_destination);
				}
			} catch(PatternSyntaxException pse) {
				return false;
			}
			return true;
		}

		
		/**
		 * For literal rules, returns true if both strings equal the rule's
		 * source and destination values.  For regular expression rules, both
		 * patterns must match their strings, and every non-null group captured
		 * from the source must be equal to some group captured from the
		 * destination.
		 * 
		 * @param source
		 * @param destination
		 */
		public boolean equivalent(String source, String destination) {
			if(!isRegex()) {
				return _source.equals(source) && _destination.equals(destination);
			} else {
				// An invalid pattern makes the rule never match; it does not throw.
				if(!testPattern()) return false;
				Matcher src_matcher = _source_pattern.matcher(source);
				Matcher dest_matcher = _destination_pattern.matcher(destination);
				if(!src_matcher.matches()) return false;
				if(!dest_matcher.matches()) return false;
				
				// Source groups that took no part in the match are skipped. Each remaining source
				// group must equal some destination group, at any index. Example: source
				// "(\d+)-(\d+)" on "12-12" and destination "id(\d+)" on "id12" are equivalent,
				// because both source groups equal "12". A source pattern with no groups only
				// needs both patterns to fully match.
				for(int i = 1; i <= src_matcher.groupCount(); i++) {
					String src_grp = src_matcher.group(i);
					if(src_grp == null) continue;
					boolean found_match = false;
					for(int j = 1; j <= dest_matcher.groupCount(); j++) {
						String dest_grp = dest_matcher.group(j);
						if(dest_grp == null) continue;
						if(src_grp.equals(dest_grp)) found_match = true;
					}
					
					if(!found_match) return false;
				}
				return true;
			}
		}
		
		
		/**
		 * Stores this rule in text form.
		 * 
		 * @param out
		 * @param family_id
		 * @throws IOException
		 */
		public void store(Writer out, String family_id) throws IOException {
			if(isRegex()) out.write(REGEX);
			else out.write(LITERAL);
			out.write('\n');
			out.write(family_id);
			out.write('\n');
			out.write(_source);
			out.write('\n');
			out.write(_destination);
			out.write('\n');
		}
		
		/**
		 * Returns the source generation pattern.
		 */
		public String getSourceValue() {
			return _source;
		}
		
		/**
		 * Returns the destination generation pattern.
		 */
		public String getDestinationValue() {
			return _destination;
		}
		
		/**
		 * Sets the source generation pattern.
		 * @param value
		 */
		public void setSourceValue(String value) {
			// Clearing the cached pattern makes the next regex test compile the new value.
			_source = value;
			_source_pattern = null;
		}
		
		/**
		 * Sets the destination generation pattern.
		 * @param value
		 */
		public void setDestinationValue(String value) {
			_destination = value;
			_destination_pattern = null;
		}
		
		/**
		 * Returns true if this rule uses regular expressions, 
		 * false if it uses literal comparison.
		 * 
		 * @return True if regular expressions are used
		 */
		public boolean isRegex() {
			return _regex;
		}
		
		/**
		 * Sets the regular expression flag.
		 * @param value
		 */
		public void setRegex(boolean value) {
			_regex = value;
		}
		
		private Pattern _source_pattern, _destination_pattern;
		private String _source, _destination;
		private boolean _regex;
	}

	/**
	 * Retrieve all of the currently defined field equivalency families.  For
	 * each of these families, you can get the equivalency rules using 
	 * getFamily(String).
	 * 
	 * <p> Equivalency families are identified by a String, which is returned
	 * from this method.
	 * 
	 * @return The equvalency family IDs as a Set
	 */
	public Set<String> getFamilies() {
		// This is the live key set of the rule map, so later changes to the context show through
		// it.
		return _rules.keySet();
	}
	
	
	/**
	 * Retrieves all of the equivalency rules defined by a given equivalency
	 * family.
	 * 
	 * @param family_id The equivalency family ID
	 * @return A collection of equivalency rules for the given field family
	 */
	public ArrayList<EquivalencyRule> getFamily(String family_id) {
		// The returned list is a copy, so adding or removing entries does not change the context.
		// The rule objects are shared, so changing them does. An unknown family gives an empty
		// list without creating the family.
		Collection<EquivalencyRule> family_collection = _rules.get(family_id);
		if(family_collection != null) return new ArrayList<EquivalencyRule>(family_collection);
		return new ArrayList<EquivalencyRule>();
	}
	
	
	/**
	 * Adds a new equivalency rule to the passed equivalency family.  Equivalency
	 * families can be given any name, including ones that have not been used.  If
	 * the family doesn't exist, then it will be created.
	 * 
	 * @param family The name of the equivalency family
	 * @param source The source string
	 * @param destination The destination string
	 * @param regex True if source and destination should be regular expressions to be
	 * tested with java.util.regex, false if they are constants.
	 * @return The equivalency rule that was added to the family
	 */
	public EquivalencyRule addRule(String family, String source, String destination, boolean regex) {
		// Duplicate rules are allowed, and every call adds another entry.
		EquivalencyRule new_rule = new EquivalencyRule(source, destination, regex);
		forceFamily(family);
		_rules.get(family).add(new_rule);
		return new_rule;
	}
	
	
	/**
	 * Removes a rule from its equvalency family.  
	 * @param rule
	 */
	public void removeRule(EquivalencyRule rule) {
		// EquivalencyRule does not override equals, so this removes by identity. At most the first
		// occurrence in each family is removed, and families left empty remain.
		for(String family : _rules.keySet()) {
			_rules.get(family).remove(rule);
		}
	}
	
	
	
	
	private Map<String, Collection<EquivalencyRule>> _rules = new HashMap<String, Collection<EquivalencyRule>>(); 
	private final static String LITERAL = "LITERAL";
	private final static String REGEX = "REGEX";


	/**
	 * Returns an Equivalency object which can determine whether two
	 * strings are equivalent, according to the rules present in this 
	 * FieldNameEquivalencyContext. If there is no equivalency family
	 * with the given name, all objects will return false.
	 * 
	 * @param family_id The name of the family
	 */
	public Equivalency getEquivalencyFamily(final String family_id) {
		// The family is looked up on every call, so rules added or removed later are seen.
		return new Equivalency() {
			public boolean equivalent(String source, String destination) {
				return FieldNameEquivalencyContext.this.equivalent(family_id, source, destination);
			}
		};
	} 

	

}
