package com.aldelix.util;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides text of messages, names, labels and other GUI elements. Use the static getText()
 * to retrieve text. The text can have place holders and replaced with the parameters that will be
 * passed into the getter methods
 */
public class TextFactory {
    /**
     * Convenience static method to retrieve text as String.
     */
    public static String getText( String key, Object... params ) {
        return DEFAULT_FACTORY.getTextString( key, params );
    }
    /**
     * Convenience static method to retrieve text as String.
     */
    public static String getText( String key ) {
        return DEFAULT_FACTORY.getTextString( key );
    }

    /**
     * Keys are looked up without parameters. Each missing key becomes marker text such as (key){}.
     */
    public static String[] getTextForAll( String... keys ) {
        String[] text = new String[keys.length];
        for( int i = 0 ; i < keys.length; i++ ) {
            text[i] = DEFAULT_FACTORY.getTextString( keys[i] );
        }

        return text;
    }

    public static boolean isTextExists( String key ) {
        return DEFAULT_FACTORY.isTextStringExists( key );
    }

    public static TextFactory getDefaultFactory() {
        return DEFAULT_FACTORY;
    }

    /**
     * Initializes text factory to retrieve resources from default resource bundle.
     */
    public TextFactory() {
        // The bundle base name is this class's full name, looked up once in the current default
        // locale. If no such bundle exists, getBundle throws MissingResourceException, which fails
        // initialization of this class.
        _unified_bundle = ResourceBundle.getBundle( TextFactory.class.getName(), // now use TextFactory as the naming scheme
                Locale.getDefault(),
                TextFactory.class.getClassLoader() );
    }

    /**
     * Initialized resource bundle and whether to return null or NO-RESOURCE KEY text if resource name not found.
     * @param this_class_name class whose name is the bundle base name
     * @param language_code locale of the bundle
     * @param return_null_on_not_found whether to return null for missing resources
     */
    public TextFactory( Class this_class_name, Locale language_code, boolean return_null_on_not_found ) {
        // The given class only names the bundle; loading always goes through TextFactory's class
        // loader.
        _unified_bundle = ResourceBundle.getBundle( this_class_name.getName(),
                language_code,
                TextFactory.class.getClassLoader() );

        _return_null_on_not_found = return_null_on_not_found;
    }


    /**
     * Retrieves text as String from resource bundle.
     * @param resource_name  name of text in resource bundle
     * @return  the text
     */
    public String getTextString( String resource_name, Object... args ) {
        String text_str = "";
        try {
            // Any exception counts as missing text, including a non-String value stored under the
            // key.
            text_str = _unified_bundle.getString( resource_name );
        } catch( Exception e ) {
            if( _return_null_on_not_found ) return null;

            // if message not found return string signifying no string
            Debug.log.out("TextFactory.getText() - missing text resource: " + resource_name);
            // Missing text shows as the key in parentheses, then the arguments in braces: key a.b
            // with args 1 and x gives (a.b){1,x}. With no args the braces stay empty, as in
            // (a.b){}.
            return NO_TEXT_START_MARKER + resource_name+ NO_TEXT_END_MARKER + listOfParameters( args );
        }

        // Without arguments the text is returned raw. With arguments it goes through
        // MessageFormat, so a literal apostrophe must be written as two.
        if( args == null || args.length == 0 ) return text_str;

        return MessageFormat.format( text_str, args );
    }

    private String listOfParameters( Object[] params ) {
        if( params == null ) return "";

        StringBuilder sb = new StringBuilder( "{" );
        boolean need_comma = false;
        for( Object s : params ) {
            if( need_comma ) sb.append( "," );
            sb.append( String.valueOf( s ) );
            need_comma = true;
        }

        sb.append( "}" );
        return sb.toString();
    }


    public boolean isTextStringExists( String resource_name ) {
        try {
            _unified_bundle.getString( resource_name );
            return true;
        } catch( Exception e ) {
            return false;
        }
    }

    public ResourceBundle getUnifiedBundle() {
        return _unified_bundle;
    }


/////////////////////////////// privates //////////////////////////////////////////


    private final ResourceBundle _unified_bundle;
    private boolean _return_null_on_not_found = false;
    /**
     * Created during class initialization, before the marker fields below are assigned; the
     * constructor does not read them.
     */
    private static TextFactory DEFAULT_FACTORY = new TextFactory();
    static Hashtable _bundles = new Hashtable();
    public static String NO_TEXT_START_MARKER = "(";
    public static String NO_TEXT_END_MARKER   = ")";
}
