package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;

class StandardCachedParameterValue<J> extends CachedParameterValue<J> implements Serializable {

	private final J _cached_value;
	/**
	 * Transient because RegistryType is not Serializable. After deserialization, getType rebuilds
	 * it from _native_type_code.
	 */
	private transient RegistryType<J> _type;
	private final int _native_type_code;

	private static final long serialVersionUID = 1L;
	
	StandardCachedParameterValue(RegistryReference ref, String param, RegistryType<J> type, J value) {
		super(ref, param);

		_type = type;
		_native_type_code = type.getNativeType();

		// A null read value throws here. Absent values are represented by MissingParameterValue,
		// not by null.
		if(value == null) throw new NullPointerException("value");
		
		_cached_value = value;

	}

	@Override
	public J getCachedValue() {
		return _cached_value;
	}

	@Override
	protected void restoreValue(RegistryKey key) throws IOException {
		getType().setValue(key, _param_name, _cached_value);
	}

	/**
	 * Synchronized so the lazy lookup after deserialization happens once per call race. The
	 * unchecked cast holds because the code came from a RegistryType<J>.
	 */
	private synchronized RegistryType<J> getType() throws InvalidRegistryTypeException {
		if (_type == null) {
			_type = (RegistryType<J>) RegistryType.fromNativeType(_native_type_code);
		}

		return _type;
	}

	/**
	 * Given a parent reference, a parameter name, and the given registry type, returns
	 * an instance of this class representing a recorded value. This method assumes valid
	 * parameters, and throws a <code>NoSuchElementException</code> if the named parameter
	 * is not found. If it is found, but the parameter is not the given type it will throw the
	 * exception <code>InvalidRegistryTypeException</code>
	 */
	static <J> StandardCachedParameterValue<J> readAndCaptureStoredValue(
		RegistryReference ref, RegistryKey key, String param, RegistryType<J> type)
		throws IOException, NoSuchElementException
	{
		// The value is read before construction, so NoSuchElementException and
		// InvalidRegistryTypeException reach captureValue without creating an instance.
		return new StandardCachedParameterValue<>(ref, param, type, type.getValue(key, param));
	}

}
