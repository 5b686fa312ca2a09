package elreren.jlm.model;

/**
 * The Password class is a simple holder for the bytes of a plain text
 * password.
 */
public class Password {
    /** The password bytes */
    private byte[] _digest;

    /**
     * Creates a new Password object with a password specified by a plain text
     * password.
     * 
     * @param password the plain text password.
     */
    public Password( char[] password ) {
        _digest= new String( password ).getBytes();
    }

    /**
     * Returns the bytes of this password.
     * 
     * @return the password bytes.
     */
    public byte[] getValue() {
        return _digest;
    }
    
    /**
     * Returns this password as a char array.
     * 
     * @return the password.
     */
    public char[] toCharArray() {
        char[] chars= new char[_digest.length];
        for (int i=0 ; i < chars.length ; i++) {
            chars[i]= (char)_digest[i];
        }
        return chars;
    }
}
