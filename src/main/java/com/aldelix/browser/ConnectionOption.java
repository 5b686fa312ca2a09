/*
 * Holds one entry of a WinINet per-connection option list: an INTERNET_PER_CONN_ option code plus
 * a typed value that callers fill in through the public _value field. The constructors are
 * private, so instances come from the static factories. The two integer options also carry a
 * constant-name prefix, which lets toString expand the value into flag names from WinInetOptions.
 * Equality and hashing use only the option code and the value.
 */
package com.aldelix.browser;

import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.inet.WinInetOptions;

import java.io.Serializable;

/**
 * Class contains information for INTERNET_PER_CONN_OPTION_LIST
 **/
public class ConnectionOption<V> implements Serializable {
    public final int _option_code;
    private final String _value_constant_name_prefix;
    @SuppressWarnings("unused")
    private final Class<V> _desired_type;
    public V _value;

    /**
     * Used for the string-valued options, which have no flag prefix, so toString prints only the
     * raw value for them.
     */
    private ConnectionOption(int code, Class<V> type) {
        this(code, null, type);
    }

    private ConnectionOption(int code, String prefix, Class<V> type) {
        _option_code = code;
        _value_constant_name_prefix = prefix;
        _desired_type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof ConnectionOption<?>))
            return false;

        ConnectionOption<?> that = (ConnectionOption<?>) o;

        // The prefix and the desired type are left out of the comparison, which matches what
        // hashCode combines.
        if (_option_code == that._option_code && Utils.equal(_value, that._value))
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        // Because _value is public and mutable, assigning it changes this hash, so set the value
        // before putting the option into a hash-based collection.
        return (ConnectionOption.class.hashCode() ^ (_option_code * 7) ^
                Utils.lookupHash(_value));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Option: ").append(_option_code);
        builder.append(" (");
        builder.append(ClassUtils.findConstant(WinInetOptions.class, "INTERNET_PER_CONN_",
                _option_code));
        builder.append(") - Value: ");
        boolean quote = (_value instanceof String);
        if (quote)
            builder.append('"');
        builder.append(_value);
        if (quote)
            builder.append('"');
        // Flag names are appended only when a prefix was given and the value is an Integer. The
        // two flag options therefore render both the number and the names, while a string option
        // renders only its quoted value.
        if (_value_constant_name_prefix != null && _value instanceof Integer) {
            builder.append(" (");
            builder.append(ClassUtils.getFlags(WinInetOptions.class,
                    _value_constant_name_prefix, false, (Integer) _value));
            builder.append(')');
        }
        return builder.toString();
    }

    public static ConnectionOption<Integer> optionProxyTypeFlags() {
        return new ConnectionOption<Integer>(WinInetOptions.INTERNET_PER_CONN_FLAGS, "PROXY_TYPE_",
                Integer.class);
    }

    public static ConnectionOption<String> optionProxyServer() {
        return new ConnectionOption<String>(WinInetOptions.INTERNET_PER_CONN_PROXY_SERVER, String.class);
    }

    public static ConnectionOption<String> optionProxyBypass() {
        return new ConnectionOption<String>(WinInetOptions.INTERNET_PER_CONN_PROXY_BYPASS, String.class);
    }

    public static ConnectionOption<String> optionProxyAutoconfigUrl() {
        return new ConnectionOption<String>(WinInetOptions.INTERNET_PER_CONN_AUTOCONFIG_URL, String.class);
    }

    public static ConnectionOption<Integer> optionProxyAutoDiscoveryFlags() {
        return new ConnectionOption<Integer>(WinInetOptions.INTERNET_PER_CONN_AUTODISCOVERY_FLAGS,
                "AUTO_PROXY_FLAG_", Integer.class);
    }

    private static final long serialVersionUID = 7907657674317449197L;
}
