/*
 * Holds a recorded snapshot of a page element: tag, attributes, computed style, text, input state
 * and links to its parent and children. Attribute and style lookups ignore case by scanning the
 * maps' keys. Visibility is decided only from the computed display style, and getSelectedOption
 * finds the chosen option of a select by matching its value against its children's values.
 */
package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Element implements Serializable {
	
	private static final long serialVersionUID = -5812501477779272714L;

	public String	getId() {
		return getAttribute("id");
	}
	
	public String	getName() {
		return getAttribute("name");
	}

	
	/**
	 * Kept as a string and wrapped in a new ElementTag on each getTagName call.
	 */
	private String tagName;
	public Map<String, String> attributes = new HashMap<String, String>();
	public Map<String, String> computedStyle = new HashMap<String, String>();
	
	public String text;
	public int text_count;
	public int text_count_same_tag;
	// for input items
	public String value;
	public boolean checked;
	public int target_index;
	public Element parentElement;
	public Element[] children;
	
	public ElementTag getTagName() {
		return new ElementTag(tagName);
	}
	public void setTagName(ElementTag tagName) {
		this.tagName = tagName.toString();
	}

	/**
	 * Unlike getAttribute, this lower-cases only the argument, so a key matches only if it is
	 * stored in lower case.
	 */
	public boolean hasAttribute(String name) {
		return attributes.containsKey(name.toLowerCase());
	}
	
	// case-insensitive lookup; returns the value of the first matching attribute
	public String getAttribute(String attr_name) {
		String result = null;
		
		if (attributes.size() == 0) {
			return result;
		}
		
		// Linear scan comparing lower-cased keys; if two keys differ only by case, the one
		// returned depends on HashMap order.
		for (Iterator iterator = attributes.keySet().iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (name.toLowerCase().equals(attr_name.toLowerCase())) {
					return attributes.get(name);
				}
		}
		
		return result;
	}

	public boolean hasStyleIgnoreCase(String style_name, String style_value) {
		String item = getComputedStyle(style_name);
		if (item != null) {
			if (item.toLowerCase().equals(style_value.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
	private String getComputedStyle(String name) {
		String result = null;
		
		if (computedStyle.size() == 0) {
			return result;
		}
		
		for (Iterator iterator = computedStyle.keySet().iterator(); iterator.hasNext();) {
				String the_name = (String) iterator.next();
				if (the_name.toLowerCase().equals(name.toLowerCase())) {
					return computedStyle.get(the_name);
				}
		}
		
		return result;
	}
	
	public String toString() {
		String result = null;
		result = ToStringBuilder.reflectionToString( this, ToStringStyle.MULTI_LINE_STYLE );
		return result;
	}
	
	public Element getSelectedOption() {
		// For a select, returns the first child whose value equals the select's value; children
		// must be set when value is set.
		if (ElementTag.SELECT.toString().equals(tagName)) {
			if (value != null) {
				for (int i=0; i<children.length; ++i) {
					if (value.equals(children[i].value)) {
						return children[i];
					}
				}
			}
		}
		return null;
	}
	
	public boolean isVisible() {
		// Only a computed display of "none", in any case, counts as hidden; other ways of hiding
		// are not checked.
		return !(hasStyleIgnoreCase("display", "none"));
	}
}
