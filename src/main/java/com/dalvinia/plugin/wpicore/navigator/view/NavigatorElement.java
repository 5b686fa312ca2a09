package com.dalvinia.plugin.wpicore.navigator.view;

import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * NavigatorElement class provides basic interface for different NavigatorViews nodes.
 * Each implementing classes must provide themselves interface to top level viewer,
 * children, owner CONTAINER interface.
 */
public abstract class NavigatorElement{  
    /**
     * Public and assigned in the constructor. getRepository and getView dereference it, so an
     * element without a parent must override both.
     */
    public NavContainerElement<?> _parent = null; // Parent of this NavigatorElement
    public String _name;                // Caption text for this NavigatorElement
    public String _tooltip;             // Tooltip text for this NavigatorElement

    /**
     * Create a new NavigatorElement.
     * @param name caption for element
     * @param parent container element of this new element.
     */
    public NavigatorElement(String name, NavContainerElement<?> parent) {
        _name = name;
        // The tooltip starts out equal to the caption.
        _tooltip = name;
        _parent = parent;
    }

    /**
     * Clear element. The implementing class must handle cases
     * where NavigatorElement has object ancestor variables. These must
     * be set to null.
     */
    public abstract void clear();

    /**
     * Return the image for this element.
     * @return image for this element
     */
    public abstract Image getImage();

    /**
     * Get a repository dependent image. If the repository is
     * readonly then return the read-only image, otherwise
     * return the normal image.
     *
     * @param normalImage the normal image to use
     * @param readOnlyImage the read-only image to use
     * @return the correct image for this repository
     */
    protected Image getReadOnlyImage(String normalImage, String readOnlyImage) {
        String imageName = normalImage;
        // getRepository must return non-null here. The read-only image is used whenever the
        // repository is not write-enabled.
        if(!this.getRepository().isWriteEnabled())
            imageName = readOnlyImage;
        return WPImageCache.getInstance().getImage(imageName);
    }

    /**
     * Return the text for this element.
     * @return caption for this element
     */
    public String getText() {
        return _name;
    }

    /**
     * Return the full text (path + caption) for this element.
     * @return full text for this element
     */
    public String getFullText() {
        // By default the full text is just the caption. Subclasses that need a path prefix
        // override this.
        return _name;
    }

    /**
     * Return the tooltip text for this element.
     * @return tooltip for this element
     */
    public String getTooltip() {
        return _tooltip;
    }

    /**
     * Set a new name for this element.
     * @param name new name for element
     */
    public void setText(String name) {
        _name = name;
        // Renaming also replaces any tooltip set through setTooltip. ReportElement overrides this
        // to keep its tooltip.
        _tooltip = _name;
    }

    /**
     * Set new selection for this NavigatorElement's owner.
     * @param element selected element
     * @param viewer repository viewer
     */
    public void setSelection(Object element, TreeViewer viewer) {
    }

    /**
     * Dispose this element.
     */
    public void dispose() {
        // After dispose, getText returns null, and getRepository and getView throw
        // NullPointerException.
        _parent = null;
        _name = null;
    }

    /**
     * The method to use to sort the children of this container.
     * @param tree the tree to apply the sort order to
     */
    public void sortChildren(TreeViewer tree) {
    }

    /**
     * Indicate if the given property should be included as part of this
     * element's label text.
     */
    public abstract boolean isLabelProperty(String property);

    /**
     * Return container element for this element.
     * @return container element.
     */
    public NavContainerElement<?> getParent() {
        return _parent;
    }


    /**
     * Get the selected element in this NavigatorElement
     * @return selected element/node
     */
    public abstract Object getSelection();

    /**
     * Remove this item from tree.
     * @param item the element to remove from the tree
     */
    public void removeItem(Object item, TreeViewer viewer) {
    }

    /**
     * Add new element to tree. The object needs to be added to
     * correct node in the tree.
     * @param item the element to add to the tree
     */
    public void addItem(Object item, TreeViewer viewer) {
    }

    /**
     * Select this node in the navigator tree. This is the preferred selection
     * action to indicate that this is a user-action based selection, and not
     * an action by the system.
     * @return true if element is selected
     */
    public boolean select () {
        // The default selects nothing. Subclasses that can be selected override this and return
        // true.
        return false;
    }

    /**
     * Process the last item selected after a double-click. This might mean invoking
     * an editor to edit a particular item.
     */
    public void processSelection() {
    }

    /**
     * Return the parent repository for this node.
     * @return repository that owns this element.
     */
    public Repository getRepository() {
        // Walks up the parent chain until a node that overrides getRepository answers.
        return _parent.getRepository();
    }

    /**
     * Set a tooltip for this element.
     * @param tooltip tooltip text for this element
     */
    public void setTooltip(String tooltip) {
        _tooltip = tooltip;
    }

    /**
     * Return the navigator view this item belongs to.
     * @return navigator view of the parent element.
     */
    public NavigatorView getView() {
        return _parent.getView();
    }

}
