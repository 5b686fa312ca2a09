package elreren.cli;

/*
a Parameter holds the value of a command line switch.
*/
public abstract class Parameter {

	public abstract String getStringValue();
}
