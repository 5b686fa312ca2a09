package com.dalvinia.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Insets the first child by fixed edge spaces. Other children are neither sized nor placed, and
 * the composite must have at least one child.
 */
public class EdgeSpaceLayout extends Layout {

	public EdgeSpaceLayout (int left, int right, int top, int bottom) {
		_left = left;
		_right = right;
		_top = top;
		_bottom = bottom;
	}
	
	/**
	 * Compute preferred size and return it.
	 */
	@Override
	protected Point computeSize (Composite composite, int width, int height, boolean flushCache) {

		Control[] children = composite.getChildren();
		// The hints are passed to the child unchanged, without removing the edge spaces.
		Point kid_size = children[0].computeSize (width, height,	flushCache);
		return new Point (kid_size.x + _left + _right, kid_size.y + _top + _bottom);
	}

	/**
	 * Position the first child inside the client area, inset by the edge spaces.
	 */
	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Control[] children = composite.getChildren();
		Control kid = children [0];
		Rectangle bounds = composite.getClientArea();
		// Example: a 200x100 client area at (0,0) with left and right 10 and top and bottom 5 gives a
		// 180x90 child at (10,5).
		int kid_width = bounds.width - _left - _right;
		int kid_height = bounds.height - _top - _bottom;

		// The new composite will be positioned to align with the parent edges with an offset
		kid.setBounds(bounds.x + _left, bounds.y + _top, kid_width, kid_height);
	}
	
	private int	_left;
	private int	_right;
	private int	_top;
	private int	_bottom;

}
