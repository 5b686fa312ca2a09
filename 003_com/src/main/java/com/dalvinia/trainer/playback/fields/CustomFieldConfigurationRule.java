package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.Properties;
import java.util.regex.Pattern;

public abstract class CustomFieldConfigurationRule {
    /**
     * The name of the detector, read from the {@code detector.name} property.
     */
    protected final String _name;

    @SuppressWarnings("DesignForExtension")
    public CustomFieldConfigurationRule(Properties config) {
        // _name is null when the property is absent.
        _name = config.getProperty("detector.name");
    }

    protected CustomFieldConfigurationRule(String name) {
        _name = name;
    }

    /**
     * Lookup the property value, if it exists, and parse it to an integer. If it is missing, return -1; if it is not an
     * integer, log a message and return -1.
     */
    static protected int optionalInteger(Properties config, String name) throws IllegalArgumentException {
        final String value = config.getProperty(name);
        if (value == null) {
            // -1 stands for both "missing" and "not an integer", so a configured value of -1
            // cannot be told apart from either.
            return -1;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            Debug.log.out(name + " not an integer: " + value);
            return -1;
        }
    }

    static protected Pattern optionalPattern(Properties config, String name) throws IllegalArgumentException {
        final String value = config.getProperty(name);
        return optionalPattern(value);
    }

    static protected Pattern optionalPattern(String value) throws IllegalArgumentException {
        if (value == null) {
            return null;
        } else {
            // An invalid expression throws PatternSyntaxException, which is an
            // IllegalArgumentException.
            return Pattern.compile(value);
        }
    }

    /**
     * Looks up the property; if it is missing, returns the default value. Otherwise converts it to upper case and returns
     * the constant of the default value's enum with that name.
     */
    static protected <E extends Enum<E>> E lookupEnum(final Properties config, final String property_name, final E default_value) {
        final String enum_name = config.getProperty(property_name);
        if (enum_name == null) {
            return default_value;
        } else {
            // The lookup is case-insensitive only on the config side, because the value is
            // upper-cased first. An unknown name throws IllegalArgumentException.
            return Enum.valueOf(default_value.getDeclaringClass(), enum_name.toUpperCase());
        }
    }

    public String getName() {
        return _name;
    }
}
