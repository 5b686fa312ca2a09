package elreren.cli;

/*
an IntegerParameter holds an integer parameter of a command line
switch.
*/
public class IntegerParameter extends Parameter {
	
	private int _value;
	
	public IntegerParameter(String value) {
		// A non-numeric value throws NumberFormatException here; "123" gives 123.
		_value = Integer.parseInt(value);
	}
	
	public String getStringValue() {
		return ""+_value;
	}
	
	public int getIntegerValue() {
		return _value;
	}
	
	public String toString() {
		return "int="+_value;
	}
}
