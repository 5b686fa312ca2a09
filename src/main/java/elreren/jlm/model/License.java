/*
 * Wraps raw license bytes, read from a DataFile or given directly, and derives an id from them as
 * the HexString text of their SHA-1 digest. Identical content therefore always yields the same id.
 * Being Serializable, a License is what EncryptedLicense seals.
 */
package elreren.jlm.model;

import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import elreren.debug.HexString;
import elreren.io.DataFile;

public class License implements Serializable{

	private String _id;
	private byte[] _data;
	
    public static final long serialVersionUID = 8873542149269746653L;

	public License(DataFile df) throws IOException, NoSuchAlgorithmException {
		this(df.readAll());
	}
	
	public License(byte[] data) throws NoSuchAlgorithmException {
		_data = data;
		
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		digest.update(_data);
		
		byte[] id = digest.digest();
		_id = new HexString(id).toString();		
	}
	
	public String getId() {
		return _id;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	
	public String toString() {
		return new String(getData());
	}
}
