package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Missing User Variable Error
 *
 * @see OutOfDataError
 */
public class MissingVariableError
extends OutOfDataError
{
  String _variable_name;
	/**
	 * @param variable_name
	 * Name of User Variable that does not have corresponding data in
	 * Repository or is empty
	 */
  public MissingVariableError (String variable_name)
  {
  	// The name only feeds the message text. OutOfDataError's fields stay unset.
  	_variable_name = variable_name;
  }
  
  public String toString ()
  {
    return TextFactory.getText ("MissingVariableError", _variable_name);
  }
  
  private static final long serialVersionUID = -6283188902335233121L;
}
