package elreren.cli;

/**
 * Holds the options parsed from the command-line arguments.
 */
public class CommandLine {

	private Option[] _options;

	public CommandLine(String[] args) {
		// Options keep the order of the arguments.
		_options = new CommandLineParser(args).parse();
	}

	public Option getFirstOption() {
		// Throws when there are no options; ConsoleApp exits before calling this in that case.
		return _options[0];
	}

	/*
	 * Returns the number of options in the command line.
	 */
	public int getNumOptions() {
		return _options.length;
	}

	/**
	 * Checks whether option named <code>name</code> exists.
	 * 
	 * @return true if option <code>name</code> exists.
	 */
	public boolean hasOption(String name) {
		for (int i = 0; i < _options.length; i++) {
			// Names match exactly, leading dashes included: "--option1=abc" is found by
			// "--option1", not "option1".
			if (_options[i].getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the option with the name <code>name</code> if it exists, or
	 * null if it does not exist.
	 */
	public Option getOption(String name) {
		for (int i = 0; i < _options.length; i++) {
			if (_options[i].getName().equals(name)) {
				// If a name appears more than once, the first one wins.
				return _options[i];
			}
		}
		return null;
	}

	/**
	 * Returns the Option's value as as String.
	 * 
	 * @param name
	 *            name of the option whose value to retrieve
	 */
	public String getOptionValue(String name) {
		// Check hasOption first; an absent name makes getOption return null.
		return getOption(name).toStringValue();
	}

	public OptionArrayIterator getOptions() {
		return new OptionArrayIterator(_options);
	}

	/**
	 * Prints out the contents of the command line.
	 * 
	 * @return A human readable form of the command line's contents
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		OptionArrayIterator options = getOptions();
		while (options.hasNext()) {
			buffer.append(options.next());
			buffer.append("\n");
		}
		return buffer.toString();
	}

	//test
	public static void main(String[] argv) {
		String[] myargv = { "--dude", "--option1=abc", "--option2=one-two-three", "--option3=123" };
		CommandLine c = new CommandLine(myargv);
		System.out.println(c);
	}
}
