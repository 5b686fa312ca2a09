/*
 * Turns a hex-encoded encrypted string into a Properties object. HexTool converts the hex to text,
 * a Cypher.Decryptor decrypts that text, and the result is parsed as properties. main builds one
 * instance and prints what getProperties returns.
 */
package elreren.etc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import elreren.crypto.Cypher;
import elreren.string.HexTool;

public class LicenseTemplate {
	
	private String mKey = "key";
	private String mEncryptedProperties = "//<properties>";
	
	public Properties getProperties() throws IOException {
		
		String propStr = HexTool.hexToString(mEncryptedProperties);
		Cypher.Decryptor decryptor = new Cypher.Decryptor();
		String decrypted = decryptor.decrypt(propStr);
		
		ByteArrayInputStream in = new ByteArrayInputStream(decrypted.getBytes());
		Properties p = new Properties();
		p.load(in);
		in.close();
		
		return p;
	}
	
	public static void main(String args[]) {
		try {
			LicenseTemplate lt = new LicenseTemplate();
			System.out.println(lt.getProperties());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
