package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * A reference to a registry sub key that can be used for opening the given sub key
 * relative to its parent key, which is closed again after the sub key is opened.
 */
public final class SubKeyReference implements RegistryReference {

	private final RegistryReference _parent;
	private final String _keyname;

	private static final long serialVersionUID = -5490996590887003291L;

	public SubKeyReference(RegistryRoot root, String keyname) {
		this(root.createReference(), keyname);
	}

	/**
	 * If parent is additionally a SubKeyReference instance its name is combined and the
	 * true parent is used, rather than another relay of the same type.
	 */
	public SubKeyReference(RegistryReference parent, String keyname) {
		// The non-short-circuit | evaluates both checks. Either null throws.
		if(parent == null | keyname == null) throw new NullPointerException();
		
		// Nested references are flattened. (root, "Software") plus "Vendor" becomes root with
		// "Software\\Vendor", so both ways of building the same path are equal.
		if(parent instanceof SubKeyReference) {
			SubKeyReference skr = (SubKeyReference)parent;
			parent = skr._parent;
			keyname = (skr._keyname + '\\') + keyname;
		}

		_parent = parent;
		_keyname = keyname;
	}

	@Override
	public RegistryKey openKey(int security) throws IOException {
		// 0x20000: read access rights on the parent key
		RegistryKey key = _parent.openKey(131072);
		try {
			return key.openSubKey(_keyname, security);
		}
		finally {
			key.close();
		}
	}

	@Override
	public int hashCode() {
		return getClass().hashCode()
			^ Integer.rotateLeft(_parent.hashCode(), 3)
			^ Integer.rotateRight(_keyname.hashCode(), 4);
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) return true;
		if(!(o instanceof SubKeyReference)) return false;

		SubKeyReference that = (SubKeyReference)o;
		// Compares the flattened name and the topmost parent, so equality does not depend on how
		// the nesting was built.
		return _keyname.equals(that._keyname)
			&& _parent.equals(that._parent);
	}
}
