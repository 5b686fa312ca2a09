/*
 * Application layer over a KeyDb that creates, removes, reads and exports license keys and
 * notifies registered listeners of creations and removals. Each change is applied to the store,
 * saved at once and only then announced, so a failed add, remove or save fires no event. Most
 * store errors are printed and rethrown as IOException with the original message. The export
 * methods write text built by LicenseKey to a file through TextFile.
 */
package elreren.jlm.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import elreren.io.TextFile;
import elreren.jlm.db.KeyDb;

public class KeyModel {

	private KeyDb _db;
	private List _listeners;

	public KeyModel(String path, String password) throws Exception {
		_db = new KeyDb(path, new Password(password.toCharArray()));
		_listeners = new Vector();
	}

	public KeyModel(InputStream in, String password) throws Exception {
		_db = new KeyDb(in, new Password(password.toCharArray()));
		_listeners = new Vector();
	}

	public KeyModel(KeyDb db) {
		_db = db;
		_listeners = new Vector();
	}

	public void addKeyModelListener(KeyModelListener lis) {
		_listeners.add(lis);
	}

	public void removeKeyModelListener(KeyModelListener lis) {
		_listeners.remove(lis);
	}

	private void fireKeyCreatedEvent(KeyCreatedEvent event) {

		// Listeners are called in registration order. A listener that adds or removes listeners
		// during its callback makes this iterator throw ConcurrentModificationException.
		Iterator i = _listeners.iterator();
		while (i.hasNext()) {
			((KeyModelListener) i.next()).created(event);
		}
	}

	private void fireKeyRemovedEvent(KeyRemovedEvent event) {

		Iterator i = _listeners.iterator();
		while (i.hasNext()) {
			((KeyModelListener) i.next()).removed(event);
		}
	}

	public void createLicenseKey(String name) throws IOException {

		try {
			// The existence check comes first because the store's add overwrites an entry with the
			// same name. A duplicate raises an IOException, which the catch below prints and wraps
			// in a new IOException with the same message.
			if (!keyExists(name)) {
				LicenseKey key = new LicenseKey(name);
				_db.add(key);
				_db.save();
				
				fireKeyCreatedEvent(new KeyCreatedEvent(key));
			} else {
				throw new IOException("the key \"" + name + "\" already exists!");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public void removeLicenseKey(String name) throws IOException {
		
		try {
			// The key is fetched before removal so the event can carry it; a missing name fails
			// here and nothing is removed.
			LicenseKey key = _db.get(name);			
			_db.remove(name);
			_db.save();
			fireKeyRemovedEvent(new KeyRemovedEvent(key));
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public LicenseKey getLicenseKey(String name) throws IOException {
		
		try {
			return _db.get(name);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public Iterator getLicenseKeyNames() throws IOException {
		return null;
	}

	/**
	 * Writes the public key and the encryption key as two hex lines via toExportString,
	 * overwriting any file at path.
	 */
	public void exportLicenseKey(String name, String path) throws IOException {

		try {
			LicenseKey key = _db.get(name);
			
			TextFile f = new TextFile(path);
			f.writeAll(key.toExportString());		

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Writes two Java field declarations holding the same hex strings, via toJavaExportString.
	 */
	public void exportLicenseKeyAsJava(String name, String path) throws IOException {

		try {
			LicenseKey key = _db.get(name);
			
			TextFile f = new TextFile(path);
			f.writeAll(key.toJavaExportString());		

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public String getLicenseKeyDescription(String name) throws Exception {
		LicenseKey key = _db.get(name);
		_db.save();
		
		return key.toString();
	}

	public boolean keyExists(String name) throws IOException {
		try {
			return _db.keyExists(name);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public static class KeyEvent {

		private LicenseKey _key;

		public KeyEvent(LicenseKey key) {
			_key = key;
		}

		public LicenseKey getLicenseKey() {
			return _key;
		}
	}

	public static class KeyCreatedEvent extends KeyEvent {

		public KeyCreatedEvent(LicenseKey key) {
			super(key);
		}
	}
	
	public static class KeyRemovedEvent extends KeyEvent {
		
		public KeyRemovedEvent(LicenseKey key) {
			super(key);
		}
	}

	public interface KeyModelListener {

		public void created(KeyCreatedEvent event);

		public void removed(KeyRemovedEvent event);
	}
}
