package elreren.cli;

public class OptionArrayIterator {
	private Option[] _options;
	private int _index;

	public OptionArrayIterator(Option[] options) {
		_options = options;
		_index = 0;
	}

	public boolean hasNext() {
		return (_index<_options.length);
	}

	public Option next() {
		return _options[_index++];
	}
}
