/*
 * Gives every child of a composite an equal slot along one axis, horizontal unless SWT.VERTICAL is
 * passed, with margins and spacing taken from public fields. computeSize ignores every child
 * except the dominant one and multiplies its preferred size by the child count. layout ignores
 * preferred sizes: it splits the client area evenly and gives any remainder of the split to the
 * first and last slots.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/*
 * Lays out all children in equal slots in a row or column; the preferred
 * size is derived from the size of the dominant child.
 */
public class DominantFillLayout extends Layout {

	public DominantFillLayout(int dominant_child_index) {
		_dominant_child_index = dominant_child_index;
	}

	public DominantFillLayout(int dominant_child_index, int sash_type) {
		_dominant_child_index = dominant_child_index;
		this.type = sash_type;
	}


	/*
	* @see org.eclipse.swt.widgets.Layout#computeSize(org.eclipse.swt.widgets.Composite, int, int, boolean)
	*/
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Control[] children = composite.getChildren();
		int count = children.length;

		// Precondition: the dominant index must name an existing child, or indexing the array
		// throws.
		Control dominant_child = children[_dominant_child_index];

		Point dominant_size = dominant_child.computeSize(-1, -1, flushCache);

		int width = 0;
		int height = 0;

		if (type == SWT.HORIZONTAL) {
			// Example: 3 children, a dominant width of 50 and spacing 4 give 3*50 + 2*4 = 158,
			// plus twice marginWidth.
			width = count * dominant_size.x;
			if (count != 0)
				width += (count - 1) * spacing;
			height = dominant_size.y;
		} else {
			width = dominant_size.x;
			height = dominant_size.y * count;
			if (count != 0)
				height += (count - 1) * spacing;
		}

		width += marginWidth * 2;
		height += marginHeight * 2;

		return new Point(width, height);
	}

	/*
	 * @see org.eclipse.swt.widgets.Layout#layout(org.eclipse.swt.widgets.Composite, boolean)
	 */
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle clientArea = composite.getClientArea();
		Control[] children = composite.getChildren();
		
		int count = children.length;

		if (count == 0)
			return;

		int availableWidth = clientArea.width - marginWidth * 2;
		int availableHeight = clientArea.height - marginHeight * 2;

		int width, height, x, y;

		if (type == SWT.HORIZONTAL) {
			// Example: an available width of 101, 3 children and spacing 5 give (101-10)/3 = 30
			// with a remainder of 1.
			width = (availableWidth - (count - 1) * spacing) / count;
			height = availableHeight;
			int left = (availableWidth - (count - 1) * spacing) % count;
			x = clientArea.x + marginWidth;
			y = clientArea.y + marginHeight;

			for (int i = 0; i < count; i++) {
				Control child = children[i];
				int excess = width;

				if (i == 0) {
					// The remainder is split between the first and last slots: with a remainder of
					// 1 the first gets 0 and the last gets 1, so the slots are 30, 30 and 31, and
					// with the spacing they fill exactly 101.
					excess += left / 2;
				} else if (i == count - 1) {
					excess += (left + 1) / 2;
				}
				child.setBounds(x, y, excess, height);
				x = x + excess + spacing;
			}

		} else {
			width = availableWidth;
			// The vertical case repeats the horizontal arithmetic on heights, and every child gets
			// the full available width.
			height = (availableHeight - (count - 1) * spacing) / count;
			int left = (availableHeight - (count - 1) * spacing) % count;
			x = clientArea.x + marginWidth;
			y = clientArea.y + marginHeight;

			for (int i = 0; i < count; i++) {
				Control child = children[i];
				int excess = height;

				if (i == 0) {
					excess += left / 2;
				} else if (i == count - 1) {
					excess += (left + 1) / 2;
				}
				child.setBounds(x, y, width, excess);
				y = y + excess + spacing;
			}
		}

	}

	/*attributes*/
	public int _dominant_child_index = 0;
	public int type = SWT.HORIZONTAL;
	public int marginWidth = 0;
	public int marginHeight = 0;
	public int spacing = 0;
}
