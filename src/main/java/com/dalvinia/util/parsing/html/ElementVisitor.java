package com.dalvinia.util.parsing.html;

/**
 * Visits the elements of an HTML document one by one; a non-null result ends the walk and is its
 * result.
 */
public interface ElementVisitor<R>
{
	/** @return null to go on to the next element, else the result of the walk */
	R visit(Element element);
}
