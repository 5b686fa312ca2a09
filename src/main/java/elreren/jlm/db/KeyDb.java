/*
 * Stores license keys by name by passing every operation straight to a KeyDbAdapter. The path and
 * stream constructors build a SerializedKeyDb, and the third accepts any adapter, such as an
 * in-memory TransientKeyDb. With the serialized adapter, changes reach the file only on save or
 * close. main opens a file-backed store and either adds or prints a key named "test", depending on
 * the first argument.
 */
package elreren.jlm.db;

import java.io.InputStream;

import elreren.jlm.model.LicenseKey;
import elreren.jlm.model.Password;

public class KeyDb {
	
	private KeyDbAdapter _adapter;
	
	public KeyDb(String path, Password password) throws KeyDbException{
		_adapter = new SerializedKeyDb(path, password);
	}
	
	public KeyDb(InputStream in, Password password) throws KeyDbException {
		_adapter = new SerializedKeyDb(in, password);
	}
	
	public KeyDb(KeyDbAdapter adapter) throws KeyDbException{
		_adapter = adapter;
	}
	
	public void add(LicenseKey key) throws KeyDbException {
		_adapter.add(key);
	}
	
	public void remove(final String name) throws KeyDbException {
		_adapter.remove(name);
	}
	
	public LicenseKey get(final String name) throws KeyDbException {
		return _adapter.get(name);
	}
	
	public boolean keyExists(final String name) throws KeyDbException {
		return _adapter.keyExists(name);
	}
	
	public void save() throws KeyDbException {
		_adapter.save();
	}
	
	public void close() throws KeyDbException {
		_adapter.close();
	}
	
	public static void main(String args[]) {
		try {
			System.out.println("Opening KeyDb...");
			KeyDb db = new KeyDb("../db/keys", new Password("password".toCharArray()));
			
			if(args[0].equals("--add")) {
				System.out.println("Adding the key named 'test-enc'...");
				db.add(new LicenseKey("test"));
			} else if(args[0].equals("--view")) {
				System.out.println("Getting the key named 'test-enc'...");
				LicenseKey key = db.get("test");
				System.out.println(key);
			}
			
			// close saves with the serialized adapter, so a key added above is written to the file
			// at this point.
			db.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
}
