/*
 * Finds field values that sit between a configured prefix and suffix, both MessageFormat patterns
 * whose argument 0 is a field name. For the value half of a name/value pair, the name comes from
 * the pair's name field; for other fields that are not themselves pairs, the display name is used.
 * Optional regexes filter on that name and on the raw value. When the delimiters are built from
 * the name field's full value, assignments re-read that name at playback; otherwise constant byte
 * delimiters are used.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableDelimitedDetector extends DelimitedDetectorBase {

	protected final MessageFormat _prefix;
	protected final MessageFormat _suffix;
	private final Pattern _accept_name_pattern;
	private final Pattern _accept_value_pattern;

	/**
	 * Accepts the full class name exactly, or the short alias "vdd" in any letter case.
	 */
	static boolean isDetectorType(String detector) {
		if (!"VariableDelimitedDetector".equals(detector) &&
			!"vdd".equalsIgnoreCase(detector))
		{
			return false;
		}
		return true;
	}

	public VariableDelimitedDetector(Properties props) {
		super(props);
		// Both patterns are parsed once and shared with every VariableDelimitedAssignment this
		// detector creates, which is why every format call locks on them.
		_prefix = new MessageFormat(props.getProperty("string.prefix"));
		_suffix = new MessageFormat(props.getProperty("string.suffix"));
		_accept_name_pattern = optionalPattern(props, "accept.fieldname");
		_accept_value_pattern = optionalPattern(props, "accept.fieldvalue");
	}
	
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {	
		FieldFacade field = fieldsource.getField();
		String name = field.getDisplayName();
		
		FieldFacade parent = field.getParent();
		FieldFacade namefield = null;
		
		if (parent instanceof NameValueFieldFacade) {
			// Only the value child of a pair is examined; the name child and any other child
			// return here.
			if (!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) return;
			namefield = ((NameValueFieldFacade)parent).getName();
			name = namefield.getStringValue();
		} else {
			// A pair field itself is skipped; its value child reaches the branch above because
			// that child's parent is the pair.
			if (field instanceof NameValueFieldFacade) return;
			// fall-through to detection of delimiters on non-named-value fields
		}
		String nametoken = name;
		if (_accept_name_pattern != null) {
			Matcher matcher = _accept_name_pattern.matcher(name);
			if (!matcher.matches()) return;
			// With a capture group, group 1 becomes the format argument: pattern "item_(.*)" on
			// name "item_7" gives "7".
			if (matcher.groupCount() >= 1) nametoken = matcher.group(1);
		}
		// matches against the raw string value, not the decoded bytes
		if (_accept_value_pattern != null && !_accept_value_pattern.matcher(field.getStringValue()).matches()) return;
		
		String[] format_args = new String[] { nametoken };
		byte[] prefixdelim = getDelimiter(_prefix, format_args, source);
		byte[] suffixdelim = getDelimiter(_suffix, format_args, source);
				
		AssignmentFactory assignmentfactory;
		// Constant delimiters are chosen when there is no name field, or when group 1 trimmed the
		// name. The dynamic assignment substitutes the name field's whole value and would not
		// reproduce a trimmed token.
		if (namefield == null || !nametoken.equals(name)) {
			assignmentfactory = new ConstantDelimitedAssignmentFactory(prefixdelim, suffixdelim);
		} else {
			assignmentfactory = createDynamicAssignmentFactory(namefield);
		}
		
		// The byte delimiters built from the recorded name go to the inherited search along with
		// the factory that turns each match into an assignment.
		findAssignments(fieldsource, source, collector, prefixdelim, suffixdelim, assignmentfactory);
	}
	
	private AssignmentFactory createDynamicAssignmentFactory(final FieldFacade namefield) {
		return new AssignmentFactory() {
			public DelimitedAssignment createAssignment(AssignmentSource source, EncodingMatch encodingspec, DataSourceValueAdapter valueadapter, int matches) {
				return new VariableDelimitedAssignment(source, valueadapter, matches, encodingspec, namefield, _prefix, _suffix);
			}
		};
	}

	private static byte[] getDelimiter(MessageFormat message, String[] format_args, AssignmentSource source) {
		String delimiter;
		synchronized (message) {
			delimiter = message.format(format_args);
		}
		// The formatted delimiter is encoded in the response's content text charset before
		// searching.
		Charset charset = source.getTransaction().getResponse().getContentTextCharset();
		return delimiter.getBytes(charset);
	}

	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

}
