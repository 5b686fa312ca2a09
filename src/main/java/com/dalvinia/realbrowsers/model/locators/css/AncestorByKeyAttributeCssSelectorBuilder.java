/*
 * Builds a CSS path anchored at the nearest ancestor carrying a given key attribute, for example
 * div[id="main"] > ul > li. The element's own attribute is ignored, since the walk starts at its
 * parent. Returns null when the walk reaches the root without finding the attribute.
 */
package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

public class AncestorByKeyAttributeCssSelectorBuilder extends CssSelectorPathBuilder {

	
	public AncestorByKeyAttributeCssSelectorBuilder(String key_attribute_name) {
		super();
		_key_attribute_name = key_attribute_name;
	}


	public WeightedCssSelector getCssSelector(Element element) {
		if (element.parentElement != null) {
			// Anchor distance starts at 0 and each level below adds 1, so the example above has
			// distance 2.
			WeightedCssSelector path = getCssSelectorPathForNode(element.parentElement, 0);
			if (path != null)
			{
				return new WeightedCssSelector(
						path.getDistance() + 1, 
						path.getCssSelector() + " > " + (element.parentElement.children != null
								? buildNodePath(element, element.parentElement.children)
								: element.getTagName())
						);
			}
		}
		return null;
	}
	
	
	@Override
	protected WeightedCssSelector getCssSelectorPathForNode(Element element, int distance) {
		// The override makes the inherited recursion stop at the first ancestor with the
		// attribute.
		String value = element.getAttribute(_key_attribute_name);
		if (value != null) {
			// Backslashes are escaped before quotes so the quote's escape is not doubled; a"b
			// becomes a\"b.
			return new WeightedCssSelector(distance, element.getTagName() + "[" + _key_attribute_name + "=\""+value.replace("\\", "\\\\").replace("\"", "\\\"")+"\"]");
		}
		if (element.parentElement == null) {
			return null;
		}
		
		return super.getCssSelectorPathForNode(element, distance);
	}

	

	private String _key_attribute_name;
	


	
}
