/*
 * Bundles a name, a signature key pair and a DES EncryptionKey; the one-argument constructor
 * generates both keys afresh. toString lists the name and the hex of the raw encoded key bytes.
 * toExportString writes hex of the Java-serialized public key and EncryptionKey on two lines, and
 * toJavaExportString wraps the same two hex strings in Java field declarations. TransientKeyDb
 * encrypts whole serialized instances, so every field has to stay Serializable.
 */
package elreren.jlm.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import elreren.debug.HexString;

public class LicenseKey implements Serializable {

	private String _name;
	private SignatureKeyPair _sigKeyPair;
	private EncryptionKey _encryptionKey;

	public LicenseKey(String name) throws NoSuchAlgorithmException {
		this(name, new SignatureKeyPair(), new EncryptionKey());
	}

	public LicenseKey(String name, SignatureKeyPair pair, EncryptionKey key) {
		_name = name;
		_sigKeyPair = pair;
		_encryptionKey = key;
	}

	public String getName() {
		return _name;
	}

	public SignatureKeyPair getSignatureKeyPair() {
		return _sigKeyPair;
	}

	public EncryptionKey getEncryptionKey() {
		return _encryptionKey;
	}
	
	public String toJavaExportString() throws IOException {

		StringBuffer buffer = new StringBuffer();	
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(out);
		// The public key object itself is serialized, not its getEncoded bytes, so turning the hex
		// back into a key needs ObjectInputStream and the same key class.
		objOut.writeObject(_sigKeyPair.getPublicKey());
		objOut.close();
		
		HexString hexString = new HexString(out.toByteArray());
		
		buffer.append("private String publicKeyStr=\"");
		buffer.append(hexString.toString());
		buffer.append("\";\n\n");
		
		ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		ObjectOutputStream objOut2 = new ObjectOutputStream(out2);
		objOut2.writeObject(_encryptionKey);
		
		HexString hexStr2 = new HexString(out2.toByteArray());
		buffer.append("private String encryptionKey=\"");		
		buffer.append(hexStr2.toString());
		buffer.append("\";\n");
		
		return buffer.toString();
	}

	/**
	 * The two hex strings are separated by a single newline, with none after the second.
	 */
	public String toExportString() throws IOException {

		StringBuffer buffer = new StringBuffer();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(out);
		objOut.writeObject(_sigKeyPair.getPublicKey());
		objOut.close();
		
		HexString hexString = new HexString(out.toByteArray());
		buffer.append(hexString.toString());
		buffer.append("\n");
		
		ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		ObjectOutputStream objOut2 = new ObjectOutputStream(out2);
		objOut2.writeObject(_encryptionKey);
		
		HexString hexStr2 = new HexString(out2.toByteArray());
		buffer.append(hexStr2.toString());
		
		return buffer.toString();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		byte[] pubKey = _sigKeyPair.getPublicKey().getEncoded();

		buffer.append("key-name=");
		buffer.append(_name);
		buffer.append("\n");

		buffer.append("public-key=");
		buffer.append(new HexString(pubKey));
		buffer.append("\n");

		buffer.append("encryption-key=");
		buffer.append(new HexString(_encryptionKey.getValue().getEncoded()));

		return buffer.toString();
	}

	/**
	 * Prints the algorithm names of the generated public key and encryption key; the latter is
	 * "DES", since EncryptionKey generates a DES key.
	 */
	public static void main(String args[]) {

		try {
			LicenseKey lk = new LicenseKey("unit test key");
			System.out.println(lk.getSignatureKeyPair().getPublicKey().getAlgorithm());
			System.out.println(lk.getEncryptionKey().getValue().getAlgorithm());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
