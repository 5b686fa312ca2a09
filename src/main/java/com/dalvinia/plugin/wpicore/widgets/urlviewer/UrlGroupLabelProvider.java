/*
 * Renders tree cells for URL groups, showing each group's name and image, while any other element
 * shows its String.valueOf text and no image.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class UrlGroupLabelProvider extends CellLabelProvider implements ILabelProvider {
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		cell.setText(getText(element));
		//set the image
		cell.setImage(getImage(element));

	}

	public Image getImage(Object element) {
		if (element instanceof UrlGroup) {
			return ((UrlGroup)element).getImage();
		} else {
			return null;
		}
	}

	public String getText(Object element) {
		if (element instanceof UrlGroup) {
			return ((UrlGroup)element).getName();
		} else {
			// A null element gives the text "null" here.
			return String.valueOf(element);
		}
	}
	
}
