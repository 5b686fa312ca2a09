/*
 * Update target that carries a message, an error message or both for a TitleAreaDialog. The
 * setters record the values and execute applies them.
 */
package com.dalvinia.swt.async;

import com.dalvinia.jface.SimpleMessageProvider;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;

class DialogMessageUpdate implements AsyncUpdateTarget {
	private IMessageProvider _message;
	private String _error_message;
	
	public DialogMessageUpdate(TitleAreaDialog dialog) {
		Assert.isNotNull(dialog);
		_dialog = dialog;
	}
	
	public void setMessage(String text, int type)
	{
		_message = new SimpleMessageProvider(text,type);
	}
	
	public void setErrorMessage(String _text)
	{
		_error_message = _text;
		// A null error message is a real request that clears the dialog's error, so this flag, not
		// null, records that it was set.
		_error_set = true;
	}
	
	public void execute()
	{
	  // Each part is applied only if its setter was called, and the normal message is applied
	  // before the error message.
	  if(_message != null)
	  {
		  _dialog.setMessage(_message.getMessage(),_message.getMessageType());
	  }
	  
	  if(_error_set)
	  {
		  _dialog.setErrorMessage(_error_message);
	  }
	}
	
	private boolean _error_set = false;
	private final TitleAreaDialog _dialog;
}
