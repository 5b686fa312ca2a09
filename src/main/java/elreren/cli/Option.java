/*
 * Pairs a command-line switch name with its Parameter, as CommandLineParser builds them from
 * "--name=value"; toString rejoins the two, so "--option1" with value "abc" prints
 * "--option1=abc".
 */
package elreren.cli;

/**
 * an option (command-line switch and its parameter).
 * <code>
 *	--option0=value
 * </code>    
 */
public class Option {
	
	private String _name;
	private Parameter _parameter;
	
	public Option(String name, Parameter parameter) {
		_name = name;
		_parameter = parameter;
	}
	
	public String getName() {
		return _name;
	}
	
	public Parameter getParameter() {
		return _parameter;
	}
		
	/**
	 * Uses the Parameter's own toString, so a StringParameter gives its raw text while an
	 * IntegerParameter holding 5 gives "int=5".
	 */
	public String toStringValue() {
		return _parameter.toString();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(_name);
		sb.append('=');
		sb.append(getParameter());
		return sb.toString();
	}

}
