package com.aldelix.util;

import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;

import java.util.Vector;

/*
  Class used to wrap a name around an object, so that a name other than
  the one from the object's toString() method can be used.
*/
public class NameWrapper implements iNamed, iElement {
	private String _strName;
	private Object _obj;	
	
	// Constructor
	public NameWrapper(String strName, Object obj) {
		// The name is independent of obj.toString(); obj may be any object.
		_strName = strName;
		_obj = obj;
	}
	
	// Getter for the object wrapped
	public Object getObject() {
		return _obj;
	}
	
	// Getters/Setters for iNamed interface
	public String getName() {
		// Always the wrapper's name, never taken from the wrapped object.
		return _strName;
	}
	
	public void setName(String strName) {
		_strName = strName;
	}
	
	// Implementation for iElement
	public void addElementListener(iElementListener listener) {
		// Nothing in this class notifies the stored listeners.
		_vecListeners.addElement(listener);
	}
	
	public void removeElementListener(iElementListener listener) {
		// Removes one equal entry, so a listener added twice must be removed twice.
		_vecListeners.removeElement(listener);
	}
	
	// Internal variable used to hold listeners
	private transient Vector _vecListeners = new Vector();
}
