package com.aldelix.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Text factory facility.
 */
public class TextFactory
{

    /**
     * A call with only a key resolves to the single-argument overload. An empty values array
     * returns the bundle text unformatted.
     */
    public static String getText( String key, Object ... values )
    {
        return DEFAULT_FACTORY.getTextString( key, values );
    }

    public static TranslatableText getTranslatableText( String key,
            Serializable ... values )
    {
        return new TranslatableText( key, values );
    }

    public static String getText( String key )
    {
        return DEFAULT_FACTORY.getTextString( key );
    }

    public static String [] getTextForAll( String ... keys )
    {
        String [] texts = new String [ keys.length ];
        for ( int i = 0; i < keys.length; ++i )
        {
            texts[ i ] = DEFAULT_FACTORY.getTextString( keys[ i ] );
        }
        return texts;
    }

    public static boolean isTextExists( String key )
    {
        return DEFAULT_FACTORY.isTextStringExists( key );
    }

    public static TextFactory getDefaultFactory()
    {
        return DEFAULT_FACTORY;
    }

    public TextFactory()
    {
        // The bundle's base name is this class's fully qualified name. If no such bundle exists,
        // getBundle throws MissingResourceException, and DEFAULT_FACTORY then fails during class
        // initialization.
        _unified_bundle = ResourceBundle.getBundle( TextFactory.class.getName(),
                Locale.getDefault(), TextFactory.class.getClassLoader() );
    }

    /**
     * @param base_class
     *            Class whose full name is used as the base name of the
     *            resource bundle.
     * @param locale
     *            Locale to load the resources for
     * @param return_null_if_not_found
     *            When a requested text item is not found, return null
     *            instead of a marker text string.
     */
    public TextFactory( Class base_class, Locale locale, boolean return_null_if_not_found )
    {
        _unified_bundle = ResourceBundle.getBundle( base_class.getName(), locale,
                TextFactory.class.getClassLoader() );
        // Any other constructor leaves this false, so missing keys give marker text.
        _return_null_on_not_found = return_null_if_not_found;
    }

    /**
     * Get the formatted text string for the given resource identifier and
     * locale.
     * 
     * @param key
     *            Key to the text string to find in the aggregated resource
     *            bundle
     * @param objects
     *            Objects to be substituted into the text
     * 
     * @return The formatted string for the given key and arguments. (If return
     *         null if not found and not found, return is null, not a marker
     *         text string!).
     */
    public String getTextString(String key, Object ... objects)
    {
        String value;
        try
        {
            // Catching Exception covers MissingResourceException for an absent key and
            // ClassCastException for a non-string value.
            value = _unified_bundle.getString( key );
        }
        catch ( Exception e )
        {
            if ( _return_null_on_not_found )
            {
                return null;
            }
            Debug.log.out( "TextFactory.getText() - missing text resource: " + key );
            // With the default markers, key "a.b" and arguments 5 and "x" give "(a.b){5,x}". With
            // no arguments the result is "(a.b){}".
            return NO_TEXT_START_MARKER + key + NO_TEXT_END_MARKER + listOfParameters( objects );
        }
        // Without arguments the text skips MessageFormat, so quotes and braces stay literal. With
        // arguments, single quotes act as escapes and {n} is replaced.
        if ( objects == null || objects.length == 0 )
        {
            return value;
        }
        return MessageFormat.format( value, objects );
    }

    private String listOfParameters( Object [] objects )
    {
        if ( objects == null )
        {
            return "";
        }

        StringBuilder builder = new StringBuilder( "{" );
        // The flag turns true after the first element, so commas appear only between elements, and
        // a null prints as "null".
        boolean first = false;
        for ( Object o : objects )
        {
            if ( first )
            {
                builder.append( "," );
            }

            if ( o != null )
            {
                builder.append( o.toString() );
            }
            else
            {
                builder.append( "null" );
            }

            first = true;
        }
        builder.append( "}" );

        return builder.toString();
    }

    /**
     * Uses the same lookup as getTextString but never logs and never returns a marker.
     */
    public boolean isTextStringExists(String key)
    {
        try
        {
            _unified_bundle.getString(key);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
    
    public ResourceBundle getUnifiedBundle()
    {
        return _unified_bundle;
    }

    private final ResourceBundle _unified_bundle;

    /** Whether to return null on not found (default is as marker text) */
    private boolean _return_null_on_not_found = false;

    /**
     * Default text factory for no class
     */
    private static TextFactory DEFAULT_FACTORY = new TextFactory();

    // Strings placed around a key to mark text that was asked for
    // and not found in the bundle.
    public static String NO_TEXT_START_MARKER = "(";
    public static String NO_TEXT_END_MARKER = ")";
}
