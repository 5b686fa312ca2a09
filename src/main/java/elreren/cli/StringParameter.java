package elreren.cli;

/*
a StringParameter holds a string parameter of a command line
switch.
*/
public class StringParameter extends Parameter {
	
	private String _string;
	
	public StringParameter(String string) {
		_string = string;
	}
	
	public String getStringValue() {
		return _string;
	}
	
	public String toString() {
		// Returns the bare string, so an Option prints as "name=value".
		return _string;
	}
}
