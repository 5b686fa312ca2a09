/*
 * Serializable holder of a registry root code and an optional subkey path that converts into a
 * registry reference.
 */
package com.aldelix.win32;

import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RootReference;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.Serializable;

@Deprecated
public class RegistryKey implements Serializable {

    private final int _root;
    private final String _path;
    /**
     * A fixed UID keeps stored instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -8981277172776211446L;

    private RegistryKey(int root, String path) {
        _root = root;
        _path = path;
    }

    public RegistryReference upgradeToReference() {
        final RegistryReference ref;
        ref = new RootReference(_root);
        // A null path yields the bare root reference; otherwise the path is wrapped as a subkey
        // beneath that root.
        if (_path != null) {
            return new SubKeyReference(ref, _path);
        }
        return ref;
    }
}
