package elreren.jlm.model;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignedObject;

/**
 * The SignedEncryptedLicense class provides a way to sign an Encryptedicense
 * using a standard DSA signature of the EncryptedLicense object.
 */
public class SignedEncryptedLicense implements Serializable {
    
    /** The signature algorithm to use */
    private static final String _SignatureAlgorithm= "SHA1WithDSA";
    /** The signed and encrypted version of the license */
    private SignedObject _signedObject;

    /** Serialization version ID */
    public static final long serialVersionUID= -2740347540075155727L;

    /**
     * Creates a SignedEncryptedLicense. Signs an EncryptedLicense using the
     * private key provide in this constructor, and using DSA signature algorithm.
     * 
     * @param license the EncryptedLicense to sign.
     * @param privateKey the DSA private key to use to sign the EncrypedLicense.
     */
    public SignedEncryptedLicense( 
        EncryptedLicense license, PrivateKey privateKey
    ) {
        try {
            Signature signature= Signature.getInstance( _SignatureAlgorithm );
            _signedObject= new SignedObject( license, privateKey, signature );
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException( e.getMessage() );
        }
    }

    /**
     * Retrieves the EncryptedLicense object signed by this SignedEncryptedLicense.
     * 
     * @return the EncryptedLicense object
     */
    public EncryptedLicense getEncryptedLicense() throws Exception {
        return (EncryptedLicense)_signedObject.getObject();
    }

    /**
     * Verifies this SignedEncryptedLicense using the DSA public key provide by
     * the client.
     * 
     * @param publicKey the DSA public key to use for verification.
     * @return true if the SignedEncryptedLicense is verified, false otherwise
     */
    public boolean isValid( PublicKey publicKey ) {
        try {
            Signature signature= Signature.getInstance( _SignatureAlgorithm );
            return _signedObject.verify( publicKey, signature );
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException( e.getMessage() );
        }
    }

    /**
     * Testing method.
     * 
     * @param args no command line parameters are required.
     */
    public static void main( String[] args ) {
        try {

            // Create a new LicenseKey
            System.out.println( "Creating a new LicenseKey..." );
            LicenseKey licenseKey= new LicenseKey( "test" );
    
            // Create a new License
            System.out.println( "Creating a new License..." );
            License license= new License( "p1=one\np2=two\np3=three".getBytes() );
    
            // Encrypt the License.
            System.out.println( "Encrypting the License..." );
            EncryptedLicense encryptedLicense= new EncryptedLicense( 
                license, licenseKey.getEncryptionKey() );
    
            // Sign the EnctyptedLicense
            System.out.println( "Signing the EncryptedLicense..." );
            SignedEncryptedLicense signedEncryptedLicense= 
                new SignedEncryptedLicense( 
                    encryptedLicense, 
                    licenseKey.getSignatureKeyPair().getPrivateKey() );
    
            // Check the signature on the SignedEncryptedLicense
            System.out.print( "Verifying the SignedEncryptedLicense..." );
            System.out.println( signedEncryptedLicense.isValid(
                licenseKey.getSignatureKeyPair().getPublicKey() ) );
    
            // Get the EncryptedLicense from the SignedEncryptedLicense
            System.out.println( "Getting the EncryptedLicense from the SignedEncryptedLicense..." );
            encryptedLicense= signedEncryptedLicense.getEncryptedLicense();
    
            // Decrypt the EncryptedLicense
            System.out.println( "Decrypting the EncryptedLicense..." );
            DecryptedLicense decryptedLicense= new DecryptedLicense( 
                encryptedLicense, licenseKey.getEncryptionKey() );
    
            // Dump the DecryptedLicense
            System.out.println( new String( 
                decryptedLicense.getValue().getData() ) );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
