package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>
 * This class encapulates equivalency rules for pairs of strings in "families". Each family can have equivalency rules,
 * and you can run checks for equivalency using any family.
 * </p>
 * <p>
 * The definition of equivalency and literal/regex equivalency is the same as defined in the {@link Equivalency}
 * objects inside of this class.
 * </p>
 */
public final class FieldNameEquivalencyContext {
	/**
	 * Rules are groups of four lines: type, family, source, destination. A group cut short throws
	 * from next(); rules read before it stay loaded.
	 */
	public void loadRules(Reader r) throws IOException {
		LinkedList<String> rules = new LinkedList<String>(FileUtilities.readTextLines(r));
		ListIterator<String> i = rules.listIterator();

		i = rules.listIterator();
		try {
			while (i.hasNext()) {
				loadNextRule(i);
			}
		} catch (NoSuchElementException e) {
			// a rule was cut short at the end of the input
			Debug.log.out("Equivalency rules file corrupted - ", e);
			// ...don't quit, keep the rules loaded so far
		}
	}

	/**
	 * Writes the four-line format loadRules reads. Family order follows the hash map, so it can
	 * differ between runs.
	 */
	public void storeRules(Writer r) throws IOException {
		for (Map.Entry<String, Collection<EquivalencyRule>> e : _rules.entrySet()) {
			for (EquivalencyRule equiv : e.getValue()) {
				equiv.store(r, e.getKey());
			}
		}
	}

	private void forceFamily(String family) {
		if (_rules.get(family) == null) {
			_rules.put(family, new ArrayList<EquivalencyRule>());
		}
	}

	private void loadNextRule(ListIterator<String> i) {
		String rule_type = i.next();
		String family = i.next();

		// The family is created before the type is checked, so an unknown type still leaves an
		// empty family behind.
		forceFamily(family);
		if (rule_type.equals(LITERAL)) {
			loadRule(i, family, false);
		} else if (rule_type.equals(REGEX)) {
			loadRule(i, family, true);
		} else {
			Debug.log.out("FieldNameEquivalencyContext: Couldn't understand: " + rule_type);
		}
	}

	private void loadRule(ListIterator<String> i, String family, boolean regex) {
		String source = i.next();
		String destination = i.next();

		_rules.get(family).add(new EquivalencyRule(source, destination, regex));
	}

	/**
	 * An unknown family is never equivalent.
	 */
	public boolean equivalent(String family, String source, String destination) {
		if (!_rules.containsKey(family)) {
			return false;
		}
		for (Equivalency rule : _rules.get(family)) {
			if (rule.equivalent(source, destination)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A live key set: later additions show through it.
	 */
	public Set<String> getFamilies() {
		return _rules.keySet();
	}

	/**
	 * Returns a copy of the list, so changing it doesn't change the rules; the rule objects
	 * themselves are shared.
	 */
	public ArrayList<EquivalencyRule> getFamily(String family) {
		Collection<EquivalencyRule> rule_family = _rules.get(family);

		if (rule_family != null) {
			return new ArrayList<EquivalencyRule>(rule_family);
		}
		return new ArrayList<EquivalencyRule>();
	}

	public EquivalencyRule addRule(String family, String source, String destination, boolean regex) {
		EquivalencyRule result = new EquivalencyRule(source, destination, regex);

		forceFamily(family);
		_rules.get(family).add(result);

		return result;
	}

	/**
	 * EquivalencyRule doesn't override equals, so only this exact object is removed, from every
	 * family. Emptied families remain.
	 */
	public void removeRule(EquivalencyRule rule) {
		for (String family : _rules.keySet()) {
			_rules.get(family).remove(rule);
		}
	}

	// BEGIN FIELDS
	private Map<String, Collection<EquivalencyRule>> _rules = new HashMap<String, Collection<EquivalencyRule>>();
	// END FIELDS

	private static final String LITERAL = "LITERAL";
	private static final String REGEX = "REGEX";

	public static class EquivalencyRule implements Equivalency {
		public EquivalencyRule(String source, String destination, boolean regex) {
			_source = source;
			_destination = destination;
			_regex = regex;
		}

		/**
		 * Compiles lazily and caches; the setters clear the cache. Returns false on a syntax error
		 * instead of throwing.
		 */
		public boolean testPattern() {
			try {
				if (_source_pattern == null) {
					_source_pattern = Pattern.compile(_source);
				}
				if (_destination_pattern == null) {
					_destination_pattern = Pattern.compile(_destination);
				}

				return true;
			} catch (PatternSyntaxException e) {
				return false;
			}
		}

		/**
		 * Uses one of two methods of perfoming equivalency matching.
		 * <p>
		 * Literal matching is valid if the source and the destination are exactly the same as the rule's source and
		 * destination values.
		 * </p>
		 * <p>
		 * In the case of regex equivalency, both strings must match their patterns, and equivalence is decided over
		 * the captured groups of source and destination. If for every non-null source group there is at least one
		 * destination group with the same value, then it's said to be equivalent.
		 * </p>
		 * 
		 * @param source
		 *            string A.
		 * @param destination
		 *            string B.
		 * @return is this equivalent?
		 */
		public boolean equivalent(String source, String destination) {
			if (isRegex()) {
				if (!testPattern()) {
					return false;
				}
				Matcher source_matcher = _source_pattern.matcher(source);
				Matcher destination_matcher = _destination_pattern.matcher(destination);

				if (!source_matcher.matches()) {
					return false;
				}
				if (!destination_matcher.matches()) {
					return false;
				}
				// Example: source "a(\d+)", destination "b_(\d+)": "a12" and "b_12" are
				// equivalent, "a12" and "b_13" are not. A source pattern with no groups makes any
				// two matching strings equivalent.
				for (int s = 1; s <= source_matcher.groupCount(); ++s) {
					String source_group = source_matcher.group(s);
					if (source_group != null) {
						boolean matches = false;
						for (int d = 1; d <= destination_matcher.groupCount(); ++d) {
							String destination_group = destination_matcher.group(d);
							if (destination_group != null && source_group.equals(destination_group)) {
								matches = true;
							}
						}
						if (!matches) {
							return false;
						}
					}
				}

				return true;
			} else {
				// Literal rules need exact, case-sensitive equality on both sides.
				return _source.equals(source) && _destination.equals(destination);
			}
		}

		public void store(Writer w, String family) throws IOException {
			if (isRegex()) {
				w.write(REGEX);
			} else {
				w.write(LITERAL);
			}
			w.write('\n');
			w.write(family);
			w.write('\n');
			w.write(_source);
			w.write('\n');
			w.write(_destination);
			w.write('\n');
		}

		public String getSourceValue() {
			return _source;
		}

		public String getDestinationValue() {
			return _destination;
		}

		public void setSourceValue(String source) {
			_source = source;
			_source_pattern = null;
		}

		public void setDestinationValue(String destination) {
			_destination = destination;
			_destination_pattern = null;
		}

		public boolean isRegex() {
			return _regex;
		}

		public void setRegex(boolean regex) {
			_regex = regex;
		}

		// BEGIN FIELDS
		private Pattern _source_pattern;
		private Pattern _destination_pattern;
		private String _source;
		private String _destination;
		private boolean _regex;
		// END FIELDS
	}

	public interface Equivalency {
		/**
		 * Is there an equivalency relationship between these two strings according to the rules of this Equivalency?
		 * 
		 * @param source
		 *            string A.
		 * @param destination
		 *            string B.
		 * @return is this equivalent?
		 */
		boolean equivalent(String source, String destination);
	}

	/**
	 * Returns an {@link Equivalency} that is just like a call to {@link #equivalent(String, String, String)} with the a
	 * fixed family value.
	 */
	public Equivalency getEquivalencyFamily(final String family) {
		return new Equivalency() {
			public boolean equivalent(String source, String destination) {
				return FieldNameEquivalencyContext.this.equivalent(family, source, destination);
			}
		};
	}
}
