package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * <p>
 * The detector is actually based on the {@link StickyRegExAssignmentDetector} detector. A regular expression is built
 * that identifies a tag name with certain attributes on it, and a {@link StickyRegExAssignmentDetector} is made with
 * it, since that detector implements the nitty gritty details of finding regular expressions.
 * </p>
 */
public class FindXMLTagByNameAndAttributesDetector {
	/**
	 * Factory method to make the regular expression detector for the tag described by the properties.
	 */
	public static StickyRegExAssignmentDetector makeDetector(boolean double_quotes, Properties props,
			FieldAssignmentDetectorContext context) {
		String tagname = props.getProperty("tag-name");
		List<String> keys = CustomFieldConfigurationRule.getList(props, "key-attribute-names");
		String search = props.getProperty("search-attribute-name");
		String pattern = makeRegex(double_quotes, tagname, keys, search);
		String content_type_pattern_prop = props.getProperty("content_type.pattern");
		String unescape_source = props.getProperty("unescape.source");

		// BEGIN MODIFY PROPERTIES
		props = new Properties(props);
		props.setProperty("search.pattern", pattern);
		// Group 1 is the search value; groups 2 to n+1 are the key values. With keys ["id"] this
		// is 2, and group2 is sticky.
		props.setProperty("groups.count", Integer.toString(keys.size() + 1));
		if (content_type_pattern_prop == null) {
			props.setProperty("content_type.pattern", ".*(xml|html).*");
		}
		if (unescape_source == null) {
			props.setProperty("unescape.source", "Only HTML");
		}
		for (int i = 0; i < keys.size(); ++i) {
			props.setProperty("group" + (i + 2) + ".sticky", "true");
		}
		// END MODIFY PROPERTIES

		if (keys.size() == 0) {
			props.setProperty("custom-name", "FindXMLTagByNameAndAttributesDetector.0key.v1" + "|" + tagname + "|"
					+ search);
		} else if (keys.size() == 1) {
			props.setProperty("custom-name", "FindXMLTagByNameAndAttributesDetector.1key.v1" + "|" + tagname + "|"
					+ search + "|" + keys.get(0));
		} else if (keys.size() == 2) {
			props.setProperty("custom-name", "FindXMLTagByNameAndAttributesDetector.2key.v1" + "|" + tagname + "|"
					+ search + "|" + keys.get(0) + "|" + keys.get(1));
		}

		return new StickyRegExAssignmentDetector(props, context);
	}

	public static boolean isDetectorType(String detector) {
		return "FindXMLTagByNameAndAttribute".equals(detector);
	}

	private static final String BEGIN_TAG = "(?s)<";
	private static final String WHITESPACE = "\\s*+";
	private static final String BEGIN_ATTRS = "(?:";
	/**
	 * Possessive quantifiers keep the matcher from backtracking through the attribute list.
	 */
	private static final String END_ATTRS = ")++";
	private static final String ANY_ATTR_DOUBLE = "[^\\s\\=<>\"']++\\s*+\\=\\s*+\"[^\"]*+\"";
	private static final String ANY_ATTR_SINGLE = "[^\\s\\=<>\"']++\\s*+\\=\\s*+'[^']*+'";
	private static final String END_TAG = "/?>";
	private static final String EQUALS_A_THING_DOUBLE = "\\s*+\\=\\s*+\"([^\"]++)\"";
	private static final String EQUALS_A_THING_SINGLE = "\\s*+\\=\\s*+'([^']++)'";

	/**
	 * Example: double quotes, tag "input", keys ["name"], search "value" matches <input name="x"
	 * value="y"/>, giving group 1 "y" and group 2 "x".
	 */
	public static String makeRegex(boolean double_quotes, String tagname, List<String> keys, String search) {
		StringBuilder result = new StringBuilder();

		result.append(BEGIN_TAG);
		result.append(WHITESPACE);
		result.append(Pattern.quote(tagname));
		result.append(WHITESPACE);
		result.append(BEGIN_ATTRS);
		// the search value group
		if (!double_quotes) {
			result.append(Pattern.quote(search));
			result.append(EQUALS_A_THING_SINGLE);
			result.append("|");
		} else {
			result.append(Pattern.quote(search));
			result.append(EQUALS_A_THING_DOUBLE);
			result.append("|");
		}
		// the key value groups
		for (String key : keys) {
			if (!double_quotes) {
				result.append(Pattern.quote(key));
				result.append(EQUALS_A_THING_SINGLE);
				result.append("|");
			} else {
				result.append(Pattern.quote(key));
				result.append(EQUALS_A_THING_DOUBLE);
				result.append("|");
			}
		}
		// any/all other attributes
		result.append(ANY_ATTR_SINGLE);
		result.append("|");
		result.append(ANY_ATTR_DOUBLE);
		result.append("|");
		// whitespace-separated
		result.append("\\s++");
		result.append(END_ATTRS);
		result.append(END_TAG);

		return result.toString();
	}
}
