package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * A tree content provider that tells its TreeContentChangeListeners of the nodes it changes or adds.
 */
public interface TreeContentChangeProvider extends ITreeContentProvider {

    void addTreeElementListener(TreeContentChangeListener listener);

    void removeTreeElementListener(TreeContentChangeListener listener);
}
