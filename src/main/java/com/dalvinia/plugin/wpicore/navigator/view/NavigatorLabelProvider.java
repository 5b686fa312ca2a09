package com.dalvinia.plugin.wpicore.navigator.view;

import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.swt.TooltipProvider;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;

/**
 * NavigatorLabelProvider class is a label provider for navigator
 * viewer. It provides images and text to display on navigator TreeViewer.
 */
public class NavigatorLabelProvider implements ILabelProvider, TooltipProvider, TreeListener {
    private NavigatorView _navigator;


    public NavigatorLabelProvider(NavigatorView navigator) {
        _navigator = navigator;
        // The viewer and its tree must already exist. Listening on the tree keeps each container's
        // expanded flag in step with the widget.
        _navigator.getViewer().getTree().addTreeListener(this);
    }


    public Image getImage(Object element) {
        if(element instanceof NavigatorElement)
            return ((NavigatorElement)element).getImage();
        return null;
    }


    public String getText(Object element) {
        if(element instanceof NavigatorElement)
            return ((NavigatorElement)element).getText();
        // Unknown elements get an empty caption instead of null.
        return "";
    }


    public void addListener(ILabelProviderListener listener) {
    }


    public void dispose() {
        _navigator = null;
    }


    /**
     * Indicate if the given property should be included as part of this
     * label.
     *
     * @param element the object in question
     * @param property the property
     * @return true if the property should be included in this object's label
     */
    public boolean isLabelProperty(Object element, String property) {
        if(element instanceof NavigatorElement)
            return ((NavigatorElement)element).isLabelProperty(property);
        return false;
    }


    public void removeListener(ILabelProviderListener listener) {
    }


    public String findTooltip(Object item, int col) {
        if(item instanceof TreeItem)
            return ((NavigatorElement) ((TreeItem)item).getData()).getTooltip();
        return "";
    }


    public void treeCollapsed(TreeEvent event) {
		Object obj = event.item.getData();
	  if (obj instanceof NavContainerElement) {
		  ((NavContainerElement<?>)obj).setExpanded(false);
		  // The flag is recorded before the update so the label and image are redrawn from the new
		  // expanded state. A null property list requests a full update.
		  _navigator.getViewer().update(obj, null);
	  }
    }


	  public void treeExpanded(TreeEvent event) {
			Object obj = event.item.getData();
		  if (obj instanceof NavContainerElement) {
			  ((NavContainerElement<?>)obj).setExpanded(true);
			  _navigator.getViewer().update(obj, null);
		  }
	  }
	  
}
