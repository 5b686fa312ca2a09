/*
 * Wraps an IStorage as an editor input that cannot be persisted, taking its name from the storage
 * and its tool tip from the constructor. Equality and hash code depend only on the wrapped
 * storage, so two adapters with different tool tips over equal storages count as the same input.
 */
package com.dalvinia.plugin.wpicore.resource;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class StorageInputAdapter
    implements IStorageEditorInput
{
    private final IStorage _storage;
    private final String _tool_tip;

    public StorageInputAdapter(final IStorage storage, final String toolTip) {
        _storage = storage;
        _tool_tip = toolTip;
    }

    public IStorage getStorage() {
        return _storage;
    }

    /**
     * Returning false keeps this input out of the workbench's list of recently opened editors.
     */
    public boolean exists() {
        return false;
    }

    public ImageDescriptor getImageDescriptor() {
        return ImageDescriptor.getMissingImageDescriptor();
    }

    public String getName() {
        return _storage.getName();
    }

    public IPersistableElement getPersistable() {
        return null;
    }

    public String getToolTipText() {
        return _tool_tip;
    }

    public Object getAdapter( final Class adapter) {
        if (adapter.isInstance(this)) {
            return this;
        }
        else if (adapter == IStorage.class) {
            return getStorage();
        }

        return null;
    }

    public boolean equals( final Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        final StorageInputAdapter other = (StorageInputAdapter)o;
        return _storage.equals(other._storage);
    }

    /**
     * Combines the class hash with the storage hash, staying consistent with equals, which
     * compares only the storages.
     */
    public int hashCode() {
        return getClass().hashCode() ^ _storage.hashCode();
    }
}
