package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;

/**
 * An action was performed on an element that the browser does not show.
 */
public class ElementNotVisibleFailure extends TestcaseFailure
{
	public ElementNotVisibleFailure(DOMElement element)
	{
		super(TextFactory.getText("ElementNotVisibleFailure.message", element.getLocatorDescription()));
	}

	private static final long serialVersionUID = 5032406958271763364L;
}
