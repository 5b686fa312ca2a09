/*
 * Keeps license keys in memory as a map and persists them by Java-serializing that whole map. The
 * path constructor loads an existing file, or creates one and immediately saves the empty map into
 * it. The stream constructor loads from the given stream. save rewrites the whole file, and close
 * just saves.
 */
package elreren.jlm.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import elreren.jlm.model.Password;

public class SerializedKeyDb extends TransientKeyDb {

	private String _name;

	public SerializedKeyDb(String path, Password password) throws KeyDbException {
		_keys = new HashMap();
		_password = password;
		_name = path;

		try {
			File file = new File(path);

			FileInputStream in = null;
			ObjectInputStream objIn = null;

			// A missing file is written with the empty map at once, so a later open finds a
			// readable serialized stream instead of an empty file.
			if (!file.exists()) {
				file.createNewFile();
				save();
			} else {
				in = new FileInputStream(file);
				objIn = new ObjectInputStream(in);
				_keys = (Map) objIn.readObject();
				objIn.close();
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure, such as an unreadable stream or an unknown class, prints its stack
			// trace and is reported as a KeyDbException carrying the original message.
			throw new KeyDbException(t.getMessage());
		}
	}
	
	public SerializedKeyDb(InputStream in, Password password) throws KeyDbException {
		_keys = new HashMap();
		_password = password;
		
		try {
			ObjectInputStream objIn = new ObjectInputStream(in);
			_keys = (Map)objIn.readObject();
			objIn.close();
		} catch(Throwable t) {
			t.printStackTrace();
			throw new KeyDbException(t.getMessage());
		}		
	}

	public void save() throws KeyDbException {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_name));
			out.writeObject(_keys);
			out.flush();
			out.close();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new KeyDbException(t.getMessage());
		}
	}

	public void close() throws KeyDbException {
		save();
	}
}
