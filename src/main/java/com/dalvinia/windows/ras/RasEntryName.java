package com.dalvinia.windows.ras;

import java.io.File;

/**
 * The name of an entry of a RAS phonebook, as listed by the native RasEnumEntries call.
 */
public class RasEntryName {

	RasEntryName(String name, String phonebook) {
		_name = name;
		_phonebook = phonebook;
	}

	public String getName() {
		return _name;
	}

	/** @return the phonebook file holding the entry, or null for the user's default phonebook */
	public File getPhonebook() {
		return (_phonebook != null) ? new File(_phonebook) : null;
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
	private final String _phonebook;
}
