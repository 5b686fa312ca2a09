package com.dalvinia.windows.ras;

import java.io.File;

/**
 * An active RAS connection, as listed by the native RasEnumConnections call.
 */
public class RasConnection {

	RasConnection(String entry_name, String phonebook) {
		_entry_name = entry_name;
		_phonebook = phonebook;
	}

	/** @return the name of the phonebook entry the connection was dialed from */
	public String getEntryName() {
		return _entry_name;
	}

	/** @return the phonebook file holding the entry, or null for the user's default phonebook */
	public File getPhonebook() {
		return (_phonebook != null && _phonebook.length() > 0) ? new File(_phonebook) : null;
	}

	private final String _entry_name;
	private final String _phonebook;
}
