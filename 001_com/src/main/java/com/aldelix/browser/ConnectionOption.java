package com.aldelix.browser;

import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.inet.WinInetOptions;

import java.io.Serializable;

/**
 * Describes an instance of a WinInet connection option, in the specified state.
 *
 * @param <V>	The type of the option's returned value.  This should be a simple or serializable type.
 */
public class ConnectionOption<V> implements Serializable {
	
	/**
	 * Constructs a WinInet option instance.  Takes the option code, the name prefix of the flag constants its value
	 *  refers to, and the value's type.
	 */
	private ConnectionOption(int code, String prefix, Class<V> type) {
		// The prefix is used only by toString() to name flag bits. Null means the value is not
		// made of flags.
		_option_code = code;
		_value_constant_name_prefix = prefix;
		_desired_type = type;
	}
	
	/**
	 * Constructs an option whose value is not made of bit flags.
	 */
	private ConnectionOption(int code, Class<V> type) {
		this(code, null, type);
	}
	
	/**
	 * Checks that another object is also a WinInet option in the same state as a given one.  (Values are compared with Utils.equal() semantics.)
	 */
	@Override public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof ConnectionOption)) return false;
		final ConnectionOption<?> that = (ConnectionOption<?>) o;
		// Equality uses only the option code and value. The prefix and type are ignored, and
		// hashCode() uses the same two fields.
		return _option_code == that._option_code && Utils.equal(_value, that._value);
	}
	
	/**
	 * Looks up the hash-code of the WinInet option code and state value.
	 */
	@Override public int hashCode() {
		// * binds tighter than ^, so this is classHash ^ (code*7) ^ valueHash. For example, code 2
		// contributes 14.
		return ConnectionOption.class.hashCode() ^ _option_code * 7 ^ Utils.lookupHash(_value);
	}
	
	/**
	 * Returns a human-readable description of this option in its set state.
	 */
	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Option: ").append(_option_code);
		builder.append(" (")
			   .append(ClassUtils.findConstant(WinInetOptions.class, "INTERNET_PER_CONN_", _option_code))
			   .append(')');
		
		builder.append(" - Value: ");
		// Strings are quoted so that empty or space-padded values stay visible in logs.
		boolean quote = _value instanceof String;
		if (quote) builder.append('"');
		builder.append(_value);
		if (quote) builder.append('"');
		// Flag names are appended only for flag-style options currently holding an Integer.
		if (_value_constant_name_prefix != null && _value instanceof Integer) {
			builder.append(" (")
				   .append(ClassUtils.getFlags(WinInetOptions.class, _value_constant_name_prefix, false, (Integer) _value))
				   .append(')');
		}
		return builder.toString();
	}
	
	/**
	 * Creates an option for reading or writing the proxy type flags for the current connection (PROXY_TYPE_* from WinInetOptions).
	 */
	public static ConnectionOption<Integer> optionProxyTypeFlags() {
		return new ConnectionOption<Integer>(1, "PROXY_TYPE_", Integer.class);
	}
	
	/**
	 * Creates an option for reading or writing the address of the proxy for the current connection.
	 */
	public static ConnectionOption<String> optionProxyServer() {
		return new ConnectionOption<String>(2, String.class);
	}
	
	/**
	 * Creates an option for reading or writing the "proxy bypass" setting for the current connection.
	 */
	public static ConnectionOption<String> optionProxyBypass() {
		return new ConnectionOption<String>(3, String.class);
	}
	
	/**
	 * Creates an option for reading or writing the URL of the auto-config script for the current connection to use.
	 */
	public static ConnectionOption<String> optionProxyAutoconfigUrl() {
		return new ConnectionOption<String>(4, String.class);
	}
	
	/**
	 * Creates an option for reading or writing the auto-discovery flags in place for the system.
	 */
	public static ConnectionOption<Integer> optionProxyAutoDiscoveryFlags() {
		return new ConnectionOption<Integer>(5, "AUTO_PROXY_FLAG_", Integer.class);
	}
	
	public final int _option_code;
	
	private final String _value_constant_name_prefix;
	/**
	 * Null until set. Because it is public and mutable, changing it alters equals() and
	 * hashCode(), so do not change it while the option is held in a hash-based collection.
	 */
	public V _value;
	
	private final Class<V> _desired_type;
	
	private static final long serialVersionUID = 7907657674317449197L;
	
}
