package com.dalvinia.windows.registry;

import com.dalvinia.windows.WindowsHandle;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Represents an open key in the Windows registry.
 * Closing a RegistryRoot instance has no effect, but closing other instances makes them
 * invalid.
 */
public class RegistryKey extends WindowsHandle implements Closeable, Flushable {

	/**
	 * Access masks that can be combined with OR and passed as the security argument.
	 */
	public static final int KEY_QUERY_VALUE = 0x1;
	public static final int KEY_SET_VALUE = 0x2;
	public static final int KEY_CREATE_SUB_KEY = 0x4;
	public static final int KEY_ENUMERATE_SUB_KEYS = 0x8;
	public static final int KEY_NOTIFY = 0x10;

	// Windows defined constants.
	public static final int KEY_WOW64_32KEY = 0x0200;
	public static final int KEY_WOW64_64KEY = 0x0100;

	public static final int KEY_ALL_ACCESS = 0xf003f;

	public static final int REG_NONE = 0;
	public static final int REG_SZ = 1;
	public static final int REG_EXPAND_SZ = 2;
	public static final int REG_BINARY = 3;
	public static final int REG_DWORD = 4;
	/**
	 * Alias of REG_DWORD, so both share slot 4 in RegistryType's table.
	 */
	public static final int REG_DWORD_LITTLE_ENDIAN = 4;
	public static final int REG_DWORD_BIG_ENDIAN = 5;
	public static final int REG_LINK = 6;
	public static final int REG_MULTI_SZ = 7;
	public static final int REG_RESOURCE_LIST = 8;
	public static final int REG_FULL_RESOURCE_DESCRIPTOR = 9;
	public static final int REG_RESOURCE_REQUIREMENTS_LIST = 10;
	public static final int REG_QWORD = 11;
	/**
	 * Alias of REG_QWORD, the highest code in RegistryType's table.
	 */
	public static final int REG_QWORD_LITTLE_ENDIAN = 11;

	/**
	 * 11 + 1 = 12 slots, so native codes 0 to 11 index RegistryType's table directly. Higher codes
	 * cannot be resolved.
	 */
	static final int NUM_KNOWN_TYPES = REG_QWORD + 1;

	/**
	 * Package-private: keys come only from roots, sub key opening or creation.
	 */
	RegistryKey(long handle) {
		super(handle);
	}

	/**
	 * Closes this key.
	 */
	@Override
	public synchronized native void close() throws IOException;

	/**
	 * Flushes changes to this key and its subkeys to disk.
	 */
	@Override
	public synchronized native void flush() throws IOException;

	/**
	 * Returns the total number of values available directly in this key.
	 */
	public synchronized native int getNumberValues() throws IOException;

	/**
	 * The getters declare NoSuchElementException. captureValue treats it as the value being
	 * absent.
	 */
	public synchronized native String getStringValue(String name) throws IOException, NoSuchElementException;

	public synchronized native void setStringValue(String name, String value) throws IOException;

	public synchronized native String getExpandableStringValue(String name) throws IOException, NoSuchElementException;

	public synchronized native void setExpandableStringValue(String name, String value) throws IOException;

	/**
	 * Resolves a native string value and expands any environment variables in the result.
	 */
	public synchronized native String resolveStringValue(String name) throws IOException, NoSuchElementException;

	/**
	 * Returns all strings in this value by creating and returning a new <code>ArrayList</code>
	 * instance. Certain performance requirements may require the use of
	 * <code>addMultiStringValuesTo(...)</code> instance.
	 */
	public ArrayList<String> getMultiStringValue(String param) throws IOException, NoSuchElementException {
		// Builds a new list on every call. Use addMultiStringValuesTo to fill an existing
		// collection.
		ArrayList<String> values = new ArrayList<>();
		addMultiStringValuesTo(param, values);
		return values;
	}

	public synchronized native boolean addMultiStringValuesTo(String name, Collection<? super String> values)
		throws IOException, NoSuchElementException;

	/**
	 * Uses the Iterator overload, so any Iterable works, including the collections from
	 * getMultiStringValue.
	 */
	public void setMultiStringValue(String param, Iterable<String> values) throws IOException {
		setMultiStringValue(param, values.iterator());
	}
	public synchronized native void setMultiStringValue(String name, Iterator<String> values) throws IOException;
	public synchronized native void setMultiStringValue(String name, String... values) throws IOException;

	public synchronized native long getLongValue(String name) throws IOException, NoSuchElementException;

	public synchronized native void setLongValue(String name, long value) throws IOException;

	public synchronized native int getIntValue(String name) throws IOException, NoSuchElementException;

	public synchronized native void setIntValue(String name, int value) throws IOException;

	public synchronized native byte[] getBinaryValue(String name) throws IOException, NoSuchElementException;

	public synchronized native void setBinaryValue(String name, byte[] value) throws IOException;

	/**
	 * Deletes a named value.
	 */
	public synchronized native boolean deleteValue(String name) throws IOException;

	/**
	 * Returns a mapping representing the names of the available values along with their
	 * currently stored types.
	 */
	public SortedMap<String, Integer> getAvailableValues() throws IOException {
		// TreeMap orders names by case-sensitive String order.
		SortedMap<String, Integer> values = new TreeMap<>();
		addAvailableValues(values);
		return values;
	}

	public synchronized native void addAvailableValues(Map<? super String, ? super Integer> values) throws IOException;

	/**
	 * Returns a collection of all sub keys available in this key.
	 */
	public SortedSet<String> getAvailableSubKeys() throws IOException {
		// Sub key names are ordered by case-sensitive String order.
		SortedSet<String> keys = new TreeSet<>();
		addAvailableSubKeys(keys);
		return keys;
	}

	public synchronized native boolean addAvailableSubKeys(Collection<? super String> keys) throws IOException;

	/**
	 * Returns the number of sub keys this key has.
	 */
	public synchronized native int getNumberSubKeys() throws IOException;

	/**
	 * The returned key is separate from this one, and the caller must close it.
	 */
	public synchronized native RegistryKey openSubKey(String name, int security)
		throws IOException, NoSuchElementException;

	public synchronized native RegistryKey createAndGetSubKey(String name, boolean volatileKey, int security)
		throws IOException;

	public synchronized native boolean deleteSubKey(String name) throws IOException;

	/**
	 * Returns the time this key was last written to.
	 */
	public synchronized native long getLastWriteTime() throws IOException;

	/**
	 * getAbsolutePath resolves a relative File against the JVM's working directory before the
	 * native call.
	 */
	public void saveTo(File file) throws IOException {
		saveToFile(file.getAbsolutePath());
	}

	private native void saveToFile(String path) throws IOException;
}
