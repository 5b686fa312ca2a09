package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out the first child centered both vertically and horizontally within its parent.
 * In a dimension where the child's preferred size does not fit in the parent, the child
 * is given the parent's full client size instead.  The _use_full_width flag makes the
 * child always fill the parent's width.
 */
public class CenterLayout extends Layout {
	
	/* if true, the sub-control always fills the parent horizontally */
	private boolean _use_full_width = false;
	
	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint,
			boolean flushCache) 
	{
		Control[] children = composite.getChildren();
		// Requires at least one child. Only the first child is measured, so the parent's size is
		// that child's size for the same hints.
		return children[0].computeSize(wHint, hHint, flushCache);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Control[] children = composite.getChildren();
		Control main = children[0];
		// Measured without hints, so the preferred size does not depend on the client area.
		Point preferred = main.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = composite.getClientArea();
		int x, y, width, height;
		
		// A preferred width within one pixel of the area counts as not fitting. Example: area 200,
		// preferred 199, so the child fills all 200.
		if ((preferred.x >= area.width - 1) || _use_full_width) {
			x = area.x;
			width = area.width;
		}
		else {
			width = preferred.x;
			int extra_horz = area.width - width;
			// Integer division puts any odd pixel on the right. Example: area 101, width 50 gives
			// an offset of 25, leaving 26 on the right.
			x = area.x + extra_horz / 2;
		}
		
		if (preferred.y >= area.height - 1) {
			y = area.y;
			height = area.height;
		}
		else {
			height = preferred.y;
			int extra_vert = area.height - height;
			y = area.y + extra_vert / 2;
		}	
		
		main.setBounds(x, y, width, height);
	}
	
	/**
	 * Returns true if the sub-control will be expanded horizontally to fill the parent.
	 * If this returns false, the child keeps its preferred width and is centered, unless
	 * that width does not fit in the parent, in which case it fills the parent's width.
	 */
	public boolean isUseFullWidth() {
		return _use_full_width;
	}
	
	/**
	 * If this is set to true, the sub-control will be expanded horizontally to fill the parent.
	 * If this is false, the child keeps its preferred width and is centered, unless
	 * that width does not fit in the parent, in which case it fills the parent's width.
	 *  
	 * @param use_full true if the sub-control should fill horizontally or false if preferred
	 *                 width should be respected.
	 */
	public void setUseFullWidth(boolean use_full) {
		_use_full_width = use_full;
	}
	
	
	public CenterLayout() {
	}
	
	public CenterLayout(boolean use_full) {
		_use_full_width = use_full;
	}
}
