package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Notifications from a TreeContentChangeProvider. EmptyTreeNodeFilter uses them to re-show nodes
 * that may no longer be empty.
 */
public interface TreeContentChangeListener {
    /**
     * @param viewer the viewer
     * @param provider the content provider reporting the change
     * @param node the changed/updated node
     */
    void treeNodeChanged(StructuredViewer viewer, TreeContentChangeProvider provider, Object node);

    /**
     * @param viewer the viewer
     * @param provider the content provider reporting the addition
     * @param parent_node the parent of the added node
     * @param added_node the added node
     */
    void treeNodeAdded(StructuredViewer viewer, TreeContentChangeProvider provider, Object parent_node, Object added_node);
}
