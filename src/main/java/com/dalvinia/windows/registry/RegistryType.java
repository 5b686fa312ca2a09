/*
 * Maps each native registry type code to an object that reads and writes values of that kind
 * through the matching RegistryKey accessor. Each constructor stores its instance in TYPES at its
 * own code, so fromNativeType can turn a code reported by the registry back into a type, as
 * captureValue does after an InvalidRegistryTypeException. Six types are registered: string,
 * expandable string, binary, DWORD, multi-string and QWORD.
 */
package com.dalvinia.windows.registry;

import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

public abstract class RegistryType<J> {

	private final int _native_type;

	/**
	 * A code at or above NUM_KNOWN_TYPES would throw ArrayIndexOutOfBoundsException here, and a
	 * second instance for the same code replaces the first.
	 */
	RegistryType(int nativetype) {
		_native_type = nativetype;
		//
		// Order matters, the TYPES array must be initialized before any of the
		// static instances below.
		TYPES[nativetype] = this;
	}

	public abstract J getValue(RegistryKey key, String param) throws IOException, NoSuchElementException;

	public abstract void setValue(RegistryKey key, String param, J value) throws IOException;

	public int getNativeType() {
		return _native_type;
	}

	/**
	 * Resolves a registry type instance by native code.
	 */
	public static RegistryType<?> fromNativeType(int nativetype) throws InvalidRegistryTypeException {
		RegistryType<?> type = null;
		
		if(Utils.checkBoundries(RegistryKey.REG_NONE, nativetype, TYPES.length)) {
			type = TYPES[nativetype];
		}

		// Codes with no registered instance, such as REG_LINK (6), leave the slot null and end up
		// here carrying that code.
		if(type == null) throw new InvalidRegistryTypeException(nativetype);
		return type;
	}

	/**
	 * Twelve slots, indexes 0 to REG_QWORD (11); static fields initialize in declaration order, so
	 * this must stay above the instances.
	 */
	private static RegistryType<?>[] TYPES = new RegistryType<?>[RegistryKey.NUM_KNOWN_TYPES];

	public static RegistryType<String> TYPE_STRING = new RegistryType<String>(RegistryKey.REG_SZ) {

		@Override
		public void setValue(RegistryKey key, String param, String value) throws IOException {
			key.setStringValue(param, value);
		}

		@Override
		public String getValue(RegistryKey key, String param) throws IOException, NoSuchElementException {
			return key.getStringValue(param);
		}
	};

	public static RegistryType<String> TYPE_EXPAND_STRING = new RegistryType<String>(RegistryKey.REG_EXPAND_SZ) {

		@Override
		public void setValue(RegistryKey key, String param, String value) throws IOException {
			key.setExpandableStringValue(param, value);
		}

		@Override
		public String getValue(RegistryKey key, String param) throws IOException, NoSuchElementException {
			return key.getExpandableStringValue(param);
		}
	};

	public static RegistryType<byte[]> TYPE_BINARY = new RegistryType<byte[]>(RegistryKey.REG_BINARY) {

		@Override
		public void setValue(RegistryKey key, String param, byte[] value) throws IOException {
			key.setBinaryValue(param, value);
		}

		@Override
		public byte[] getValue(RegistryKey key, String param) throws IOException, NoSuchElementException {
			return key.getBinaryValue(param);
		}
	};

	public static RegistryType<Integer> TYPE_DWORD = new RegistryType<Integer>(RegistryKey.REG_DWORD) {

		@Override
		public void setValue(RegistryKey key, String param, Integer value) throws IOException {
			// Unboxing a null Integer throws NullPointerException before the key is touched.
			key.setIntValue(param, value);
		}

		@Override
		public Integer getValue(RegistryKey key, String param) throws IOException, NoSuchElementException {
			return key.getIntValue(param);
		}
	};

	public static RegistryType<Collection<String>> TYPE_MULTI_STRING = new RegistryType<Collection<String>>(RegistryKey.REG_MULTI_SZ) {

		@Override
		public void setValue(RegistryKey key, String param, Collection<String> value) throws IOException {
			// A Collection resolves to the Iterable overload, which passes its iterator on to the
			// native writer.
			key.setMultiStringValue(param, value);
		}

		@Override
		public Collection<String> getValue(RegistryKey key, String param) throws IOException, NoSuchElementException {
			// Returns a new ArrayList filled by addMultiStringValuesTo.
			return key.getMultiStringValue(param);
		}
	};

	public static RegistryType<Long> TYPE_QWORD = new RegistryType<Long>(RegistryKey.REG_QWORD) {

		@Override
		public void setValue(RegistryKey key, String param, Long value) throws IOException {
			key.setLongValue(param, value);
		}

		@Override
		public Long getValue(RegistryKey key, String param) throws IOException, NoSuchElementException {
			return key.getLongValue(param);
		}
	};
}
