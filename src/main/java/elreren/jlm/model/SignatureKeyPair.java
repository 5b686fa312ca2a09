package elreren.jlm.model;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The SignatureKeyPair class provides access to a license key's DSA
 * signature key pair.
 */
public class SignatureKeyPair implements Serializable {
    /**
     * The DSA signature key pair.
     */
    private KeyPair _keys;

    /** The seriliazation version id */
    static final long serialVersionUID= -4669740609074961135L;

    /**
     * Creates a new signature key pair. The signature algorithm used for key pair
     * generation is DSA. The key size defaults to 1024 bits, but can be changed
     * with the system property elreren.l2b.sigkeysize.
     */
    public SignatureKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen= KeyPairGenerator.getInstance( "DSA" );
        keyGen.initialize( 
            Integer.parseInt( System.getProperty( "elreren.l2b.sigkeysize", "1024" ) ) );
        _keys= keyGen.generateKeyPair();
    }

    /**
     * Creates a SignatureKeyPair using an existing KeyPair.
     * 
     * @param keyPair the KeyPair to use for this signature key pair
     */
    public SignatureKeyPair( KeyPair keyPair ) {
        _keys= keyPair;
    }

    /**
     * Returns the SignatureKeyPair as a KeyPair. This exposes the Private Key.
     * 
     * @return the signature key pair.
     */
    public KeyPair getKeyPair() {
        return _keys;
    }

    /**
     * Returns the signature key pair's public key.
     * 
     * @return the public key.
     */
    public PublicKey getPublicKey() {
        return _keys.getPublic();
    }

    /**
     * Returns the signature key pair's private key.
     * 
     * @return the private key.
     */
    public PrivateKey getPrivateKey() {
        return _keys.getPrivate();
    }
}
