package com.dalvinia.net.http.userstate;

import com.dalvinia.net.http.UserState;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Creates {@link IUserStateElement}s.
 */
public final class UserVariables {

	private UserVariables() {
	}

	/** @return an element holding the given bytes. */
	public static IUserStateElement create(byte[] value) {
		return new Value(value);
	}

	/** @return an element holding the bytes of the string (platform default charset). */
	public static IUserStateElement create(String value) {
		return new Value(value.getBytes());
	}

	/** @return an element holding the value captured in the variable of a {@link UserState}. */
	public static IUserStateElement create(UserState.UserVariable variable) {
		return new Value(variable.getCapturedValue());
	}

	private static final class Value implements IUserStateElement, Serializable {

		Value(byte[] value) {
			_value = value;
		}

		public byte[] getValue() {
			return _value;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Value && Arrays.equals(_value, ((Value) obj)._value);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(_value);
		}

		@Override
		public String toString() {
			return _value == null ? "[empty]" : new String(_value);
		}

		private final byte[] _value;
		private static final long serialVersionUID = 1L;
	}
}
