package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * A cell label provider that shows the text, and the image if any, of each element; list viewers
 * take it as their label provider too.
 */
public abstract class SimpleCellLabelProvider extends CellLabelProvider implements ILabelProvider
{
	/**
	 * @return the element's text, null for none
	 */
	public abstract String getText(Object element);

	/**
	 * @return the element's image, null for none
	 */
	public Image getImage(Object element)
	{
		return null;
	}

	@Override
	public void update(ViewerCell cell)
	{
		Object element = cell.getElement();
		String text = getText(element);
		cell.setText(text == null ? "" : text);
		cell.setImage(getImage(element));
	}
}
