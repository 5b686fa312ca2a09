/*
 * Walks a String array forward with one index; pushBackString steps back so the next call returns
 * that string again.
 */
package elreren.cli;

public class StringArrayIterator {
	private String[] _strings;
	private int _index;
	
	public StringArrayIterator(String[] strings) {
		_strings = strings;
		_index = 0;
	}
	
	public boolean hasNext() {
		return (_index<_strings.length);
	}
	
	public String next() {
		return _strings[_index++];
	}
	
	public void pushBackString() {
		_index--;
	}
}
