/*
 * Decides whether a recorded element takes typed text. A textarea always does; an input does when
 * it has no type attribute or when its lower-cased type is in TEXT_INPUT_TYPES.
 */
package com.dalvinia.realbrowsers.recording.events;

import java.util.ArrayList;
import java.util.List;

public class InputType {
	public static String TEXT_FIELD = "text";
	public static List<String> TEXT_INPUT_TYPES = new ArrayList<String>();
	static {
		TEXT_INPUT_TYPES.add("email");
		TEXT_INPUT_TYPES.add("number");
		TEXT_INPUT_TYPES.add("password");
		TEXT_INPUT_TYPES.add("search");
		TEXT_INPUT_TYPES.add(TEXT_FIELD);
		TEXT_INPUT_TYPES.add("url");
	}
	
	public static boolean isTextInput(Element element) {
		if (ElementTag.TEXTAREA.equals(element.getTagName())) {
			return true;
		}
		else if (ElementTag.INPUT.equals(element.getTagName())) {
			String type = element.getAttribute(AttributeName.TYPE.toString());
			// An input without a type attribute counts as text; type="Email" is lower-cased and
			// matches, while "checkbox" does not.
			if (type != null)
				if (!TEXT_INPUT_TYPES.contains(type.toLowerCase()))
					return false;
			return true;
		}
		else return false;
	}
}
