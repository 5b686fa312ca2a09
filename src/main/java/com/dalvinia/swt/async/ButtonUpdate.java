/*
 * Update target that sets either the text or the image of a Button on the UI thread, and skips
 * buttons that are already disposed.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;

public class ButtonUpdate implements AsyncUpdateTarget {

	public ButtonUpdate(Button button,String new_text) 
	{
		_button = button;
		_text = new_text;
	}
	
	public ButtonUpdate(Button button,Image new_image) 
	{
		_button = button;
		_image = new_image;
	}
	
	public void execute()
	{
		if(_button.isDisposed()) return;
		
		// Each constructor fills only one of text or image, so only one branch runs. A null text
		// or image passed in leaves the button unchanged rather than clearing it.
		if(_text != null)
		{
			_button.setText(_text);
			if(_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated button with: " + _text);
		}
		
		if(_image != null)
		{
			_button.setImage(_image);
			if(_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated button with new image.");
		}
	}
	
	//data members
	private Button 						 _button;
	private String					     _text = null;
	private Image                        _image = null;
	
	public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");

}
