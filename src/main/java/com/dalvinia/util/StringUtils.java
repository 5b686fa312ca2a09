package com.dalvinia.util;

import com.aldelix.util.TextFactory;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Trims the strings from the start and end by removing any character that
     * matches {@code ch}.
     *
     * @param str String to trim
     * @param ch char to trim
     * @return trimmed string
     */
    public static String trimChars(String str, char ch) {
        // Trim from beginning
        int i = -1;
        // A string made only of ch, or an empty one, returns "". Otherwise i stops on the first
        // other character. Example: trimChars("xxabxx", 'x') gives "ab" with i = 2 and j = 4.
        do {
            i++;
            if (i == str.length()) {
                return "";
            }
        } while (str.charAt(i) == ch);

        // Trim from end
        int j = str.length();
        // The loop body is empty; the condition steps j down past each trailing ch. j cannot pass
        // i, because str.charAt(i) is not ch.
        do {
        } while (str.charAt(j-1) == ch && --j > 0);

        return str.substring(i, j);
    }

    /**
     * Removes a set of characters from the start or end of the string.
     *
     * @param str Original string
     * @param charList List of characters to trim.
     * @return trimmed string
     */
    public static String trimChars(String str, char charList[]) {
        if (str == null)
            return null;

        // Trim from beginning
        int i = 0;
        boolean done;

        done = false;
        // Each position is tested against every char in charList, so an empty charList trims
        // nothing.
        while (!done && i < str.length()) {
            boolean charMatched = false;

            for (int c = 0; c < charList.length; c++) {
                char ch = charList[c];
                if (str.charAt(i) == ch) {
                    i++;
                    charMatched = true;
                    break;
                }
            }

            if (!charMatched) {
                done = true;
            }
        }

        // Trim from end
        int j = str.length();
        done = false;
        while (!done && j > 0) {
            boolean charMatched = false;

            for (int c = 0; c < charList.length; c++) {
                char ch = charList[c];
                if (str.charAt(j - 1) == ch) {
                    j--;
                    charMatched = true;
                    break;
                }
            }

            if (!charMatched) {
                done = true;
            }
        }

        // Returns the same instance when nothing was trimmed.
        if (i == 0 && j == str.length()) {
            return str;
        }

        if (i >= j) {
            return "";
        }

        return str.substring(i, j);
    }
    /**
     * Returns a sting minus the prefix provided
     *
     * @param string Original String
     * @param prefix Prefix to trim
     * @return Trimmed String
     */
    public static String trimPrefix(String string, final String prefix) {
        // Only one occurrence of the prefix is removed: trimPrefix("aab", "a") gives "ab".
        if(string.startsWith(prefix)) {
            string = string.substring(prefix.length());
        }
        return string;
    }

    /**
     * Trims the component to the first occurance of {@code delimiter}
     *
     * @param component Original String
     * @param delimiter Delimiter to search for
     * @return Trimmed String
     */
    public static String trimToEnd(String component, String delimiter) {
        // Keeps the text before the first delimiter. An empty delimiter is found at 0, so the
        // result is "".
        int pos = component.indexOf(delimiter);
        if (pos == -1) {
            return component;
        }
        return component.substring(0, pos);
    }

    /**
     * Encodes the provided array into a string representation allowing the
     * original array to be reconstructed with
     * {@link #decodeArray(String)}.
     *
     * <p>This method will always yield the same result to enable string
     * comparisson.</p>
     *
     * <p>This mechinism does not allocate any null values or preserve
     * whitespace, but is very efficient in regards to space.</p>
     *
     * @param array characters to encode
     * @return string encoded character array
     */
    public static String encodeArray(String array[]) {
        // Find an unused character
        final char deliminator = StringUtils.findUnusedChar(array);

        // Find the length of the string for efficiency's sake
        int length = array.length + 10;
        // This is only a capacity guess: one delimiter per element plus room for the count. The
        // buffer grows if the guess is short.
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                length += array[i].length();
            }
        }

        // The layout is the delimiter, the element count, then a delimiter before each element and
        // one at the end. Null elements are written as nothing. Example: {"a", null, "c"} encodes
        // as "|3|a||c|" when '|' occurs in no element.
        StringBuffer encoded = new StringBuffer(length);
        encoded.append(deliminator);
        encoded.append(array.length);
        for (int i = 0; i < array.length; i++) {
            encoded.append(deliminator);
            if (array[i] != null) {
                encoded.append(array[i]);
            }
        }
        encoded.append(deliminator);
        return encoded.toString();
    }

    /**
     * Finds a unique character that is unused by a string array.
     *
     * @param array string array to search through
     * @return unique character
     * @throws NoSuchElementException if no unused character can be found
     */
    public static char findUnusedChar(String array[])
        throws NoSuchElementException {
        // Characters are tried in CHARS order and the first unused one is returned, so equal
        // arrays always get the same delimiter. An empty array, or one holding only nulls, gets
        // '|'.
        for (int i = 0; i < StringUtils.CHARS.length; i++) {
            char chr = StringUtils.CHARS[i];

            boolean used = false;
            for (int j = 0; j < array.length; j++) {
                if (array[j] != null) {
                    if (array[j].indexOf(chr) >= 0) {
                        used = true;
                        break;
                    }
                }
            }

            if(!used) {
                return chr;
            }
        }

        throw new NoSuchElementException("No unused character could be found "
            + "in the strings");
    }

    /** Possible characters for use in encoding the array. */
    private final static char CHARS[] = "|*-=+#$@^&()!<>,/\\_[]{}`'\".?~abcdefghijklmnopqrstuvwzyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
                        
    /**
     * Decodes an array that was encoded with {@link #encodeArray(String[])}
     *
     * @param array string representation of the array.
     * @return string array
     */
    public static String[] decodeArray(String array) {
        // The first character is taken as the delimiter, so an empty string throws
        // StringIndexOutOfBoundsException. Example: "|3|a||c|" decodes to {"a", "", "c"}, so a
        // null element that was encoded comes back as "".
        final char deliminator[] = {array.charAt(0)};

        // Include the deliminators so that empty elements can be detected
        StringTokenizer tokenizer = new StringTokenizer(array,
            new String(deliminator), true);

        // Decode the count of the array
        final int count;
        try {
            // This skips the leading delimiter; the next token must be the element count.
            tokenizer.nextToken();
            count = Integer.parseInt(tokenizer.nextToken());
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Improper format for "
                + "decoding the array.", nfe);
        }

        // Instead of dumping the output to a list, just put it into an
        // array at time of decoding.
        String strs[] = new String[count];

        try {
            // Decode the rest of the array
            int i = 0;
            boolean lastReadWasDeliminator = false;
            // The delimiter after the count and the trailing delimiter written by encodeArray only
            // set the flag, so they add no element.
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                // Check for a deliminator token
                if ((token.length() == 1) && (token.charAt(0) == deliminator[0])) {
                    if (lastReadWasDeliminator) {
                        // Two deliminators in a row mark an empty or null string
                        strs[i++] = "";
                    }
                    lastReadWasDeliminator = true;
                } else {
                    strs[i++] = token;
                    lastReadWasDeliminator = false;
                }
            }
        } catch (NoSuchElementException nsee) {
            throw new IllegalArgumentException("Unable to decode all the "
                + "elements in the array.", nsee);
        }

        // Ensure that the array was properly formatted
        if (tokenizer.hasMoreElements()) {
            throw new IllegalArgumentException("Improper format for decoding "
                + "the array: found more elements than expected");
        }

        return strs;
    }

    /**
     * Prints a simple human redable representation of the array that
     * will not be accurate when reencoded
     *
     * @param array string array to print
     * @return string that represents the data in the array.
     */
    public static String printArray(String array[]) {
        // Find the length of the string for efficiency's sake
        int length = 2;
        for (int i = 0; i < array.length; i++) {
            // A null element throws NullPointerException here, before anything is built. Elements
            // are joined by ", ".
            length += array[i].length() + 2;
        }

        StringBuffer buff = new StringBuffer(length);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) buff.append(", ");
            buff.append(array[i]);
        }

        return buff.toString();
    }

    /**
     * Prints a simple human redable representation of the array that
     * will not be accurate when reencoded
     *
     * @param array string array to print
     * @param delimiter delimiter to use or null if no one is to be used.
     * @return string that represents the data in the array.
     */
    public static String printArray(String array[], String delimiter) {
        // Find the length of the string for efficiency's sake
        int length = 2;
        for (int i = 0; i < array.length; i++) {
            length += array[i].length() + 2;
        }

        StringBuffer buff = new StringBuffer(length);
        for (int i = 0; i < array.length; i++) {
            if (delimiter != null) {
                buff.append(delimiter);
            }
            buff.append(array[i]);
        }

        return buff.toString();
    }

    /**
     * Encodes a boolean array to a string
     *
     * @param array Array to convert
     * @return String representation of array, usually containing 1's and 0's
     */
    public static String encodeBooleanArray(boolean array[]) {
        StringBuffer buff = new StringBuffer(array.length);
        for (int i = 0; i < array.length; i++) {
            if (array[i]) {
                buff.append('1');
            } else {
                buff.append('0');
            }
        }
        return buff.toString();
    }

    /**
     * Decodes a boolean array from a string
     *
     * @param string Input String
     * @return Decoded Array
     */
    public static boolean[] decodeBooleanArray(String string) {
        // Any character other than '1' decodes as false, and the array is as long as the string.
        boolean bools[] = new boolean[string.length()];
        for (int i = 0; i < bools.length; i++) {
            bools[i] = (string.charAt(i) == '1');
        }
        return bools;
    }

    public static String encodeIntegerArray(int ints[]) {
        StringBuffer strBuff = new StringBuffer(ints.length);
        // Every value, the last included, is followed by a comma: {1, -2} gives "1,-2,".
        for (int i = 0; i < ints.length; i++) {
            strBuff.append(ints[i]);
            strBuff.append(',');
        }
        return strBuff.toString();
    }

    public static int[] decodeIntegerArray(String string) {
        // StringTokenizer skips empty tokens, so the trailing comma and doubled commas add no
        // element, and "" yields an empty array. A non-numeric token throws NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(string, ",");
        int ints[] = new int[tokenizer.countTokens()];
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            ints[index++] = Integer.parseInt(str);
        }
        return ints;
    }

    /**
     * Checks to see if the string contains nothing but digits and commas.
     * @param string String to check
     * @return true if every character is a digit or a comma
     */
    public static boolean isNumeric(String string) {
        // An empty string counts as numeric. A minus sign does not, so encodeIntegerArray output
        // that holds negative values fails this check. Character.isDigit also accepts digits of
        // other scripts.
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (!Character.isDigit(c) && c != ',') {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks to see if the string represents an email address.
     * @param email address to check
     * @return true if it's an email address
     */
    public static boolean isEmailAddress(String email) {
        // The whole string must fit EMAIL_PATTERN, and a null throws NullPointerException.
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /** Pattern that represents an email address.  */
    private static Pattern EMAIL_PATTERN =
        Pattern.compile("^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[a-zA-Z]{2,4}$",
            Pattern.CASE_INSENSITIVE);

    public static char WHITESPACE[] = {0x20, 0x0d, 0x0a, 0x09};

    /** HTML non breaking space. */
    public final static String NBSP = "&nbsp;";

    /** HTML greater/than symbol. */
    public final static String GT = "&gt;";

    /** HTML less/than symbol. */
    public final static String LT = "&lt;";

    /** HTML ampersand. */
    public final static String AMP = "&amp;";

    /** HTML double quote. */
    public final static String QUOT = "&quot;";

    public final static String CRLF = "\r\n";

    /**
     * Escape string for HTML display.
     *
     * @param str string that may contain HTML characters
     * @return string with HTML escaped
     */
    public static String escapeForHTML(String str) {
        // Returns the same instance when nothing needs escaping, and null for null. Copying starts
        // only at the first character that needs it. Single quotes are left as they are.
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '>' || c == '<' || c == '&' || c == '"') {
                    return internalEscapeForHTML(str, i);
                }
            }
        }
        return str;
    }

    /**
     * Escape string for HTML display.  Assumes that the characters before
     * {@code start} need no escaping.
     *
     * @param str Orignial String
     * @param start first position to start looking for characters
     * @return Encoded String
     */
    private static String internalEscapeForHTML(String str, int start) {
        StringBuffer buff = new StringBuffer(str);
        // Each replacement moves the index to the last character of the entity, so the '&' that
        // starts the entity is not escaped again. Example: "a<b" becomes "a&lt;b", and the loop
        // resumes at 'b'.
        for (int i = start; i < buff.length(); i++) {
            switch (buff.charAt(i)) {
                case '>':
                    buff.replace(i, i+1, GT);
                    i += GT.length()-1;
                    break;
                case '<':
                    buff.replace(i, i+1, LT);
                    i += LT.length()-1;
                    break;
                case '&':
                    buff.replace(i, i+1, AMP);
                    i += AMP.length()-1;
                    break;
                case '"':
                    buff.replace(i, i+1, QUOT);
                    i += QUOT.length()-1;
                    break;
            }
        }
        return buff.toString();
    }

    /** Empty array of Strings.  */
    public final static String EMPTY_STRING_ARRAY[] = new String[0];
    
    /**
     * Escapes a string for a label or menu in SWT.  SWT uses "&amp;" to designate
     * the character afterwards as an short key.  Often, the strings in the interface
     * have the phrase "&amp;&amp;" in them, when this is parsed by SWT, the should
     * turn into a single "&amp;" when displayed to the user.
     * 
     * @param text Text to parse
     * @return Escaped version of the string.
     */
    public static String escapeStringForSwtWidget(String text) {
        if (text.indexOf( '&' ) == -1) {
            return text;
        }
        
        StringBuffer buff = new StringBuffer(text);
        for (int i = 0; i < buff.length(); i++) {
            if (buff.charAt(i) == '&') {
                // The index then steps past the original '&', so each ampersand is doubled exactly
                // once: "a&b" becomes "a&&b".
                buff.insert(i, '&');
                i++;
            }
        }
        return buff.toString();
    }
    
    /**
     * Escapes a string for a label or menu in SWT.  SWT uses "&amp;" to designate
     * the character afterwards as an short key.  Often, the strings in the interface
     * have the phrase "&amp;&amp;" in them, when this is parsed by SWT, the should
     * turn into a single "&amp;" when displayed to the user.
     * 
     * @param text Text to parse
     * @return Escaped version of the string.
     */
    public static String escapeStringForSwtTooltip(String text) {
        if (text.indexOf( '&' ) == -1) {
            return text;
        }
        
        StringBuffer buff = new StringBuffer(text);
        for (int i = 0; i < buff.length(); i++) {
            if (buff.charAt(i) == '&') {
                // Two ampersands are inserted before each '&', and the index then steps past all
                // three, so "a&b" becomes "a&&&b".
                buff.insert(i, '&');
                buff.insert(i, '&');
                i += 2;
            }
        }
        return buff.toString();
    }

    /**
     * Converts a list of objects to a human readable version that replies on the
     * objects' {@link Object#toString} method.
     * @param items Items to print
     * @return Human readable version of the list.
     */
    public static String formatForHumansViaToString( Collection<Object> items ) {
        // The HashSet drops duplicate texts and does not keep the input order, so the output order
        // is not fixed. A null item throws NullPointerException.
        Collection<String> strings = new HashSet<String>();
        for ( Object item : items ) {
            strings.add( item.toString() );
        }
        return formatForHumans( strings );
    }

    /**
     * Formats a list of strings to a human readable string.
     * <p>Example output:</p>
     * <ul>
     *  <li>'' for a list of size zero</li>
     *  <li>'a' for a list of one element containg 'a'.</li>
     *  <li>'a or b' for a list of two elements containing 'a' and 'b'.</li>
     *  <li>'a, b, or c' for a list of three elements containing 'a', 'b', and 'c'.</li>
     *  <li>'a, b, c, or d' for a list of four elements containing 'a', 'b', 'c', and 'd'.</li>
     * </ul>
     * @param items list of items to print
     * @return Human readable version of the list.
     */
    public static String formatForHumans( Collection<String> items ) {
        switch ( items.size() ) {
        case 0:
            return "";
        case 1:
            return items.iterator().next();
        case 2: {
            Iterator<String> i = items.iterator();
            // The arguments are evaluated left to right, so the first item fills the first text
            // argument.
            return TextFactory.getText( "StringUtils.list_size_two", i.next(), i.next() );
        }
        default: {
            String separator = TextFactory.getText( "StringUtils.list_size_more_separator" );
            // The capacity is a guess of 15 characters per item. All items but the last two are
            // followed by the normal separator, and the last two are joined by the last separator
            // text. Example: with separators ", " and ", or ", the items a, b, c give "a, b, or
            // c".
            StringBuilder out = new StringBuilder( items.size() * 15 );
            int nonfinalItemCount = items.size() - 2;
            Iterator<String> i = items.iterator();
            for ( int n = 0; n < nonfinalItemCount; n++ ) {
                out.append( i.next() ).append( separator );
            }
            out.append( i.next() );

            out.append( TextFactory.getText( "StringUtils.list_size_more_last_separator" ) );
            out.append( i.next() );
            return out.toString();
        }
        }
    }
    
    /**
     * Writes out the collection as a string with the given separator.
     * @param collection Collection to write out.
     * @param separator Separator to place between objects.
     * @return String representation of the collection.
     */
    public static String writeWithSeparator( Collection<?> collection, String separator ) {
        final int size = collection.size();
        switch ( size ) {
        case 0:
            return "";
        case 1:
            return String.valueOf( CollectionUtils.first( collection ) );
        default: {
            // StringBuilder.append(Object) writes null elements as "null".
            StringBuilder out = new StringBuilder( size * 15 );

            Iterator<?> i = collection.iterator();
            out.append( i.next() );
            while ( i.hasNext() ) {
                out.append( separator );
                out.append( i.next() );
            }

            return out.toString();
        }
        }
    }
    
    /**
     * Fetches the first sentence from the document.  Breaks on any ". " character
     * sequence.
     *
     * @param string String to parse.
     * @return Fist sentence.
     */
    public static String getFirstSentence(String string) {
        // The period is not returned. A period with no space after it, as at the end of the text,
        // does not end a sentence. Example: "A. B" gives "A".
        final int i = string.indexOf(". ");
        if (i == -1) {
            return string;
        } else {
            return string.substring(0, i);
        }
    }

    /**
     * Fetches the first line from the document
     *
     * @param string String to parse.
     * @return First line.
     */
    public static String getFirstLine(String string) {
        // A line feed anywhere takes precedence; a carriage return is searched for only when there
        // is no line feed.
        int i = string.indexOf("\n");
        if (i == -1) {
            i = string.indexOf("\r");
        }

        if (i == -1) {
            return string;
        } else {
            return string.substring(0, i);
        }
    }

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		int len = prefix.length();
		if (s.length() < len) {
			return false;
		}

		return s.regionMatches(true, 0, prefix, 0, len);
	}

    public static int indexOf(CharSequence string, char ch) {
        // Search for the first instance of char in the string
        for (int i = 0, size = string.length() ; i < size ; ++i) {
            if (string.charAt( i ) == ch) {
                return i;
            }
        }
        return -1;
    }

    public static int positionOf(CharBuffer string, char ch) {
        // Scans from position() to limit() with absolute get, so the buffer's position does not
        // move. The returned index is absolute, not relative to position().
        int size = string.limit();
        // Search for the first instance of char in the CharBuffer
        for (int i = string.position(); i < size; ++i) {
            if (string.get( i ) == ch) {
                return i;
            }
        }
        return -1;
    }

    public static boolean sequenceEquals( CharSequence s1, CharSequence s2 ) {
        // The same reference, two nulls included, is equal, and exactly one null is not. Otherwise
        // characters are compared from the end, so different CharSequence types holding the same
        // characters are equal.
        if ( s1 == s2) {
            return true;
        } else {
            if ( (s1 == null) | (s2 == null) ) {
                return false;
            } else {
                // All the checks ensure that both are non-null.
                int len = s1.length();
                if ( s2.length() != len ) {
                    return false;
                } else {
                    while ( --len >= 0 ) {
                        if ( s1.charAt( len ) != s2.charAt( len ) ) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
    }
    
    public static String poorMansWordWrap( String text ) {
        // The first alternative lazily takes at least 80 characters of a line and then the run of
        // blanks after them, so a line breaks at the first space or tab after its first 80
        // characters. Words are never split, and a piece can run past 80. The second alternative
        // takes the rest of a line that has no such blank. The third matches a single line
        // terminator, which '.' does not match.
        Matcher m = Pattern.compile( ".{80,}?[ \\t]++|.++|[\\n\\r]" ).matcher( text );
        StringBuilder out = new StringBuilder();
        boolean previousLineExists = false;
        while( m.find() ) {
            String s = m.group();
            if ( "\n".equals( s ) ||
                 "\r".equals( s ) ) {
                out.append( s );
                previousLineExists = false;
            } else {
                // A newline is added only between two pieces of the same line; after a terminator
                // the next piece already starts a line. Example: a 100-character line whose first
                // blank past column 80 is at 85 becomes its first 85 characters, "\n", then the
                // trimmed rest.
                if (previousLineExists) out.append("\n");
                out.append( s.trim() );
                previousLineExists = true;
            }
        }
        return out.toString();
    }
    
    public static List<String> splitByNumerals(String text) {
	    StringBuilder currentGroup = null;
	    List<String> groups = new ArrayList<String>();
	    int previousType = -1;
	    for (int i = 0; i < text.length(); i++) {
	        // Each character is classed as other (0), digit (1) or whitespace (2), and a new group
	        // starts whenever the class changes. Example: "ab12 c" gives "ab", "12", " ", "c".
	        // Empty text gives an empty list.
	        int currentType = 0;
            if (Character.isDigit( text.charAt( i ) ) ) {
	            currentType = 1;
	        }
            if (Character.isWhitespace( text.charAt( i ) ) ) {
                currentType = 2;
            }
	        // previousType starts at -1, which matches no class, so the first character always
	        // creates currentGroup before anything is appended to it.
	        if( previousType == currentType ) {
	            currentGroup.append( text.charAt( i ) );
	        } else {
                if ( currentGroup != null ) {
                    groups.add( currentGroup.toString() );
                }
                currentGroup = new StringBuilder();
                currentGroup.append( text.charAt( i ) );
                previousType = currentType;
            }
	    }
        // The length test cannot fail once a group exists, since every group starts with one
        // character.
        if ( (currentGroup != null) && (currentGroup.toString().length() > 0 )) {
	        groups.add( currentGroup.toString() );
	    }
	    return groups;
	}
    
    /**
     * Compares the two strings naturally.  Both strings are split into groups of digits,
     * whitespace and other characters, and the groups are compared pairwise.  When one
     * string runs out of groups, the remaining groups of the other are joined onto its
     * current group.
     * <ol>
     * <li>If both groups represent integers of 9 digits or less, then the integers
     *     are compared as integers.
     * <li>If both groups are nothing but whitespace, then they are not compared ignoring case.
     * <li>Otherwise the groups are compared as strings ignoring case.
     * <li>If no group decided the order, the first difference in the length of equal numbers,
     *     or else the first case sensitive difference of the groups, decides it.
     * </ol>
     * @param one First string
     * @param two Second string
     * @return integer indicating which is larger.
     */
    public static int naturalCompare(String one, String two) {
        // The result is a difference in the manner of compareTo, not limited to -1, 0 and 1; only
        // its sign is meaningful.
        List<String> oneGroups = splitByNumerals( one );
        List<String> twoGroups = splitByNumerals( two );
        int multicharacterNumberPreference = 0;
        while(oneGroups.size() > 0 && twoGroups.size() > 0) {
            String oneGroup = oneGroups.remove( 0 );
            String twoGroup = twoGroups.remove( 0 );
            // Once either side has only its current group left, all remaining groups of the other
            // side are appended to that side's current group, so the last comparison covers the
            // whole tail. Example: "a1" against "a1b2" ends by comparing "1" with "1b2" as
            // strings.
            while (oneGroups.size() == 0 && twoGroups.size() > 0) {
                twoGroup += twoGroups.remove( 0 );
            }
            while (twoGroups.size() == 0 && oneGroups.size() > 0) {
                oneGroup += oneGroups.remove( 0 );
            }
            // Only runs of one to nine digits are compared as numbers, well inside the long range.
            // Example: "a2" sorts before "a10" because 2 < 10, where a plain string comparison
            // would put "a10" first.
            if (oneGroup.matches("\\d{1,9}+") && twoGroup.matches("\\d{1,9}+")) {
                final int compare;
                compare = Utils.compareLongs( Long.parseLong( oneGroup ), Long.parseLong( twoGroup ) );
                if(compare != 0) return compare;
                // Equal numbers written with different digit counts, such as "01" and "1", do not
                // decide here. The first such difference is kept and returned only if nothing else
                // decides, with the longer form sorting later.
                if (multicharacterNumberPreference == 0) {
                    multicharacterNumberPreference = Utils.compareLongs( oneGroup.length(), twoGroup.length() );
                }
            } else if (!(oneGroup.matches( "\\s++" ) && twoGroup.matches( "\\s++" ))) {
                int compare;
                compare = oneGroup.compareToIgnoreCase( twoGroup );
                if (compare != 0) return compare;
            }
            // When a pair of groups ties, the first case-sensitive difference is kept as the
            // fallback, so "A" and "a", or " " and "  ", still get a fixed order.
            if (multicharacterNumberPreference == 0) {
                multicharacterNumberPreference = oneGroup.compareTo( twoGroup );
            }
        }
        return multicharacterNumberPreference;
    }

    public static String limit( String value, int length ) {
        // Only the first line is kept: the text is cut at the first LF, then at the first CR.
        if ( value.indexOf( "\n" ) != -1 ) {
            value = value.substring( 0, value.indexOf( "\n" ) );
        }
        if ( value.indexOf( "\r" ) != -1 ) {
            value = value.substring( 0, value.indexOf( "\r" ) );
        }
        if ( value.length() > length ) {
            // Keeps length - 3 characters, trims them and adds "...", so the result is never
            // longer than length: limit("abcdefgh", 6) gives "abc...". A length below 3 with a
            // longer value throws.
            value = value.substring( 0, length - 3 ).trim() + "...";
        }
        return value;
    }
    
}
