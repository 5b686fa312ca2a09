package elreren.jlm.model;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.PublicKey;
import java.security.SignedObject;
import java.util.Properties;

import elreren.debug.Hex2BinaryConversion;

/**
 * The SoftwareLicense object encapsulates a signed and encrypted license
 * together with the keys used to validate and decrypt it.
 */
public class SoftwareLicense implements Serializable {

    /** Serialization version ID. */
    static final long serialVersionUID= -3518312717090344874L;

    /** The license version id. */
    private String _version;
    /** The signed and encrypted license. */
    private SignedEncryptedLicense _license;
    /** The public key. */
    private transient PublicKey _publicKey;
    /** The encryption key. */
    private transient EncryptionKey _encryptionKey;

    /**
     * Creates a SoftwareLicense from two hex strings holding the public key 
     * and encryption key used to sign and encrypt the license. The third
     * parameter is the file containing the serialized SoftwareLicense.
     * 
     * @param publicKey the hex string representing the public key contained
     *                  in a serialized PublicKey object.
     * @param encryptionKey the hex string representing the encryption key
     *                  contained in a serialized EncryptionKey object.
     * @param fileName the file containing the serialized SoftwareLicense. 
     */
    public static  SoftwareLicense createSoftwareLicense( 
        String publicKey, String encryptionKey, String fileName
    ) throws ClassNotFoundException, IOException {
        FileInputStream fis= new FileInputStream( fileName );
        SoftwareLicense sLicense= createSoftwareLicense( publicKey, encryptionKey, fis );
        fis.close();
        return sLicense;
    }

    /**
     * Creates a SoftwareLicense from two hex strings holding the public key 
     * and encryption key used to sign and encrypt the license. The third
     * parameter is the InputStream object used to construct a 
     * ObjectInputStream, which deserializes the SoftwareLicense.
     * 
     * @param publicKey the hex string representing the public key contained
     *                  in a serialized PublicKey object.
     * @param encryptionKey the hex string representing the encryption key
     *                  contained in a serialized EncryptionKey object.
     * @param inputStream the stream containing the serialized SoftwareLicense. 
     */
    public static SoftwareLicense createSoftwareLicense( 
        String publicKey, String encryptionKey, InputStream inputStream
    ) throws ClassNotFoundException, IOException {
        ObjectInputStream ois= openLicenseStream( inputStream );
        SoftwareLicense sLicense= (SoftwareLicense)ois.readObject();
        sLicense._publicKey= 
            (PublicKey)SoftwareLicense.deserializeHexObject( publicKey );
        sLicense._encryptionKey= 
            (EncryptionKey)SoftwareLicense.deserializeHexObject( encryptionKey );
        return sLicense;
    }

    /**
     * Constructor for creating a SoftwareLicense serialized from a file.
     */
    public SoftwareLicense() { }
    
    /**
     * Creates a serializeble Software License using a SignedEncryptedLicense.
     * 
     * @param license the SignedEncryptedLicense
     */
    protected SoftwareLicense( SignedEncryptedLicense license ) {
        _version= "1.0a";
        _license= license;
    }
    
    /**
     * Setter for the public key.
     * 
     * @param publicKey the public key.
     */
    protected void setPublicKey( PublicKey publicKey ) {
        _publicKey= publicKey;
    }

    /**
     * Setter for the encryption key.
     * 
     * @param encryptionKey the encryption key
     */
    protected void setEncryptionKey( EncryptionKey encryptionKey ) {
        _encryptionKey= encryptionKey;
    }

    /**
     * Returns a SignedEncypted license from this SoftwareLicense.
     * 
     * @return the SignedEncryptedLicense
     */
    protected SignedEncryptedLicense getSignedEncryptedLicense() {
        return _license;
    }

    /**
     * Check if this software license is valid.
     * 
     * @return true is the license is valid.
     */
    public boolean isValid() {
        return _license.isValid( _publicKey );
    }

    /**
     * Returns the decrypted license data.
     * 
     * @return the license data.
     */
    public byte[] getLicenseData() throws IOException {
        return getRawData();
    }

    /**
     * Returns a string representation of this software license.
     * 
     * @return the software license as a string.
     */
    public String getLicenseString() throws IOException {
        return new String( getRawData() );
    }

    /**
     * Returns a properties representation of this license.
     * 
     * @return the license as a properties object.
     */
    public Properties getLicenseProperties() throws IOException {

        // Load the properties into a properties object
        ByteArrayInputStream bais= new ByteArrayInputStream( getRawData() );
        Properties properties= new Properties();
        properties.load( bais );
        bais.close();
        return properties;
    }

    /**
     *  Decripts the SignedEncryptedLicense and return the cleartext raw data.
     * 
     * @return the bytes of the decripted license.
     */
    private byte[] getRawData() throws IOException {

        try {

            // Get the encrypted license
            EncryptedLicense encryptedLicense= _license.getEncryptedLicense();

            // decrypt the encrypted license using the encryption key provided
            return new DecryptedLicense( 
                encryptedLicense, _encryptionKey ).getValue().getData();

        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * Opens an ObjectInputStream that only resolves the classes making up
     * a serialized SoftwareLicense.
     */
    private static ObjectInputStream openLicenseStream( InputStream in )
        throws IOException {
        return new ObjectInputStream( in ) {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc )
                throws IOException, ClassNotFoundException {
                String name= desc.getName();
                if (!name.equals( SoftwareLicense.class.getName() ) &&
                    !name.equals( SignedEncryptedLicense.class.getName() ) &&
                    !name.equals( SignedObject.class.getName() ) &&
                    !name.equals( String.class.getName() ) &&
                    !name.equals( "[B" )) {
                    throw new InvalidClassException( name, "Unexpected class in license" );
                }
                return super.resolveClass( desc );
            }

            @Override
            protected Class<?> resolveProxyClass( String[] interfaces )
                throws IOException, ClassNotFoundException {
                throw new InvalidClassException( "Unexpected proxy class in license" );
            }
        };
    }

    /**
     * Deserializes a hex string into an object
     * 
     * @param serializedHexObject the hex string representing a serialized object.
     * @return the deserialized object
     */
    private static Object deserializeHexObject( 
        String serializedHexObject
    ) throws IOException{
        try {

            // Convert a hex string to a byte array
            byte[] keyBytes= 
                new Hex2BinaryConversion( serializedHexObject ).toByteArray();

            // Create a ByteArrayInputStream from the byte array
            ByteArrayInputStream bais= new ByteArrayInputStream( keyBytes );

            // Instantiate an ObjectInputStream and deserialize the object
            ObjectInputStream ois= new ObjectInputStream( bais ) {
                // Keys exported when the library's package was jtools name their classes under it
                @Override
                protected Class<?> resolveClass( ObjectStreamClass desc )
                    throws IOException, ClassNotFoundException {
                    return desc.getName().startsWith( "jtools." ) ? Class.forName(
                        "elreren." + desc.getName().substring( 7 ) ) : super.resolveClass( desc );
                }
            };
            Object object= ois.readObject();
            ois.close();

            // Return the deserialized object
            return object;
        }
        // Just rethrow any exception as an IOException.
        catch (Exception e) {
            throw new IOException( e.getMessage() );
        }
    }
}
