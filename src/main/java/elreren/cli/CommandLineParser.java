package elreren.cli;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class knows how to parse a command line and create Option objects out
 * of an array of String's.
 * 
 * Java "args" in MyApp.main(String[] args)
 */
public class CommandLineParser {
	
	private StringArrayIterator _args;

	public CommandLineParser(String[] argv) {
		_args = new StringArrayIterator(argv);
	}
	
	/**
	 * Every argument becomes exactly one Option, in argument order.
	 */
	public Option[] parse()  {
		Vector options = new Vector();
		while (_args.hasNext()) {
			options.addElement(parseOption(_args.next()));
		}
		Option[] optionArray = new Option[options.size()];
		options.copyInto(optionArray);
		return optionArray;
	}
	
	private Option parseOption(String next) {
		// An argument without '=' is a flag: the whole argument is the name and the value is
		// empty.
		if (next.indexOf("=") < 0) {
			return new Option(next, new StringParameter(""));
		} else {
			// Only the text between the first and second '=' is kept: "--a=b=c" gives name "--a"
			// and value "b".
			StringTokenizer tokenizer = new StringTokenizer(next,"=");
			String name = tokenizer.nextToken();
			// an option such as "--db=" has an empty value
			String value = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
			return new Option(name, new StringParameter(value));
		}
	}
			
	private boolean stringIsOption(String argument) {
		return (argument.startsWith("-"));
	}
	
	private boolean parmIsInteger(String argument) {
		for (int i=0; i<argument.length(); i++) {
			if (Character.isDigit(argument.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}
}
