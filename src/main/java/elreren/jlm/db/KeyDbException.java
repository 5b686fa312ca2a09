/*
 * Checked exception raised by key-store operations, carrying only a message.
 */
package elreren.jlm.db;

public class KeyDbException extends Exception {
	
	public KeyDbException(String msg) {
		super(msg);
	}
}
