package elreren.jlm.model;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.NoSuchAlgorithmException;
import java.security.SignedObject;

import elreren.io.DataFile;

/**
 * The LicenseModel class is the main class used to create and validate
 * software licenses. The LicenseModel uses a KeyModel to obtain the
 * keys for License creation and validation.
 */
public class LicenseModel {

    /**
     * The KeyModel used to obtain LicenseKeys for license creation and
     * validation.
     */
    private KeyModel _keyModel;

    /**
     * Constructor for LicenseModel. Takes a KeyModel to use as its key
     * provider.
     * 
     * @param keyModel
     *            the KeyModel to use as this license model's key provider.
     */
    public LicenseModel(KeyModel keyModel) {
        _keyModel = keyModel;
    }

    /**
     * Creates a software license.
     * 
     * @param keyName the name of the LicenseKey to use to generate this
     *                License.
     * @param inputFileName the path and file name to the license template.
     * @param outputFileName the path and file name of the license file that
     *                       this method generates.
     */
    public void createLicense( String keyName, String inputFileName,
        String outputFileName
    ) throws NoSuchAlgorithmException, IOException, Exception {

        // Get the license key to use and the license to encrypt
        LicenseKey licenseKey= _keyModel.getLicenseKey( keyName );
        License license= new License( new DataFile( inputFileName ) );

        // Encrypt the license with the license key's encryption key
        EncryptedLicense ecnryptedLicense= 
            new EncryptedLicense( license, licenseKey.getEncryptionKey() );

        // Sign the encrypted license with the license key's signature private key
        SignedEncryptedLicense signedEncryptedLicense= 
            new SignedEncryptedLicense( ecnryptedLicense,
                licenseKey.getSignatureKeyPair().getPrivateKey() );

        // Serialize the signed encrypted license to a file
        FileOutputStream fos= new FileOutputStream( outputFileName );
        ObjectOutputStream oos= new ObjectOutputStream( fos );
        oos.writeObject( new SoftwareLicense( signedEncryptedLicense ) );
        oos.flush();
        oos.close();
    }

    /**
     * Creates a software license.
     * 
     * @param keyName the name of the LicenseKey to use to generate this
     *                License.
     * @param input the license template.
     * @return the serialized software license.
     */
    public byte[] createLicense( String keyName, byte[] input
    ) throws NoSuchAlgorithmException, IOException, Exception {

        // Get the license key to use and the license to encrypt
        LicenseKey licenseKey= _keyModel.getLicenseKey( keyName );
        License license= new License( input );

        // Encrypt the license with the license key's encryption key
        EncryptedLicense ecnryptedLicense= 
            new EncryptedLicense( license, licenseKey.getEncryptionKey() );

        // Sign the encrypted license with the license key's signature private key
        SignedEncryptedLicense signedEncryptedLicense= 
            new SignedEncryptedLicense( ecnryptedLicense,
                licenseKey.getSignatureKeyPair().getPrivateKey() );

        // Serialize the signed encrypted license to a byte array
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        ObjectOutputStream oos= new ObjectOutputStream( baos );
        oos.writeObject( new SoftwareLicense( signedEncryptedLicense ) );
        oos.flush();
        oos.close();

        return baos.toByteArray();
    }

    /**
     * Validates a software license file.
     * 
     * @param keyName the name of the LicenseKey to use to validate the
     *                License file.
     * @param inputFileName full path name to the license file
     */
    public boolean isLicenseFileValid(
        String keyName, String inputFileName
    ) throws IOException {
        try {

            // Get the license key to use for validation.
            LicenseKey licenseKey= _keyModel.getLicenseKey( keyName );
    
            // Deserialize the SoftwareLicense
            ObjectInputStream ois= 
                openLicenseStream( new FileInputStream( inputFileName ) );
            SoftwareLicense softwareLicense= (SoftwareLicense)ois.readObject();
            ois.close();
    
            // Check the signature with the license key's signature public key
            return softwareLicense.getSignedEncryptedLicense().isValid(
                licenseKey.getSignatureKeyPair().getPublicKey() );
        }
        catch (Exception e) {
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * Returns the decrypted content of a license file as a string.
     * 
     * @param keyName the name of the LicenseKey to use to decrypt the
     *                License file.
     * @param inputFileName the path and file name of the license file
     *                      to decrypt.
     */
    public String getLicenseContent( 
        String keyName, String inputFileName
    ) throws IOException {
        try {

            // Get the license key to use for decryption.
            LicenseKey licenseKey= _keyModel.getLicenseKey( keyName );
            
            // Deserialize the SoftwareLicense
            ObjectInputStream ois= 
                openLicenseStream( new FileInputStream( inputFileName ) );
            SoftwareLicense softwareLicense= (SoftwareLicense)ois.readObject();
            ois.close();
    
            // Decrypt the license and return the decrypted licence.
            softwareLicense.setPublicKey( licenseKey.getSignatureKeyPair().getPublicKey() );
            softwareLicense.setEncryptionKey( licenseKey.getEncryptionKey() );
            return softwareLicense.getLicenseString();
        }
        catch (Exception e) {
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * Returns the decrypted content of a serialized license as bytes.
     * 
     * @param keyName the name of the LicenseKey to use to decrypt the
     *                License.
     * @param inputStream the stream containing the serialized license
     *                    to decrypt.
     */
    public byte[] getLicenseContent( 
        String keyName, InputStream inputStream
    ) throws IOException {
        try {

            // Get the license key to use for decryption.
            LicenseKey licenseKey= _keyModel.getLicenseKey( keyName );
            
            // Deserialize the SoftwareLicense
            ObjectInputStream ois= openLicenseStream( inputStream );
            SoftwareLicense softwareLicense= (SoftwareLicense)ois.readObject();
            ois.close();
    
            // Decrypt the license and return the decrypted licence.
            softwareLicense.setPublicKey( licenseKey.getSignatureKeyPair().getPublicKey() );
            softwareLicense.setEncryptionKey( licenseKey.getEncryptionKey() );
            return softwareLicense.getLicenseData();
        }
        catch (Exception e) {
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
     * Main testing method.
     */
    public static void main( String[] args ) {
        try {

            // Initialize the KeyModel with the default elreren key db.
            System.out.println( "Initializing KeyModel..." );
            KeyModel keyModel= new KeyModel( "../db/keys", "password" );

            System.out.println( "Initializing LicenseModel..." );
            LicenseModel licenseModel= new LicenseModel( keyModel );

            System.out.println( "Creating license \"test\"..." );
            licenseModel.createLicense( "test", "license.txt", "license.dat" );

            System.out.print( "Validating license \"test\"..." );
            System.out.println( licenseModel.isLicenseFileValid( 
                "test", "license.dat" ) );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
