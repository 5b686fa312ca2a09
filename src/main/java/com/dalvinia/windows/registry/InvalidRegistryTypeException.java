/*
 * An IOException that carries the native registry type code actually found, which captureValue
 * feeds to RegistryType.fromNativeType to retry with the right type.
 */
package com.dalvinia.windows.registry;

import java.io.IOException;

public class InvalidRegistryTypeException extends IOException {

	private static final long serialVersionUID = -4783705544454030736L;

	public final int TYPE;

	public InvalidRegistryTypeException(int type) {
		super("Unexpected type: " + toTypeString(type));
		TYPE = type;
	}

	/**
	 * TYPE keeps the actual code, not the expected one.
	 */
	public InvalidRegistryTypeException(int expected, int actual) {
		super("Expected type: " + toTypeString(expected) + ", but was " + toTypeString(actual));
		TYPE = actual;
	}

	/**
	 * Hex form, e.g. 10 becomes 0xa.
	 */
	private static String toTypeString(int type) {
		return "0x" + Integer.toHexString(type);
	}
}
