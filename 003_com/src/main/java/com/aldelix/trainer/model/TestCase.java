package com.aldelix.trainer.model;

import com.aldelix.model.ElementEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;
import com.aldelix.util.Timeable;
import com.aldelix.util.iCloneable;
import com.aldelix.util.iNamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named test case which notifies its listeners of changes.
 */
public class TestCase extends Timeable implements iNamed, iCloneable, Serializable, iElement {
	static final long serialVersionUID = -3330047389809975719L;

	/**
	 * The name of the test case
	 */
	protected String _strName;

	// event notification
	private transient ArrayList _listListeners=new ArrayList();

	/**
	 * Get the name of the test case
	 * @return String	the name of the test case
	 */
	public String getName() {
		return _strName;
	}

	/**
	 * Set the name of the test case
	 */
	public void setName(String strName) {
		_strName=strName;
		// Listeners are called on the caller's thread while the listener list is locked.
		notify(new ElementEvent(this));
	}

	//iCloneable
	public Object deepClone() throws CloneNotSupportedException{
		// Same as clone: shallow apart from the listener list.
		return clone();
	}
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so without a new list the clone would share this
		// object's listeners.
		TestCase clone=(TestCase)super.clone();
		
		//the cloned object does not own any listeners
		clone._listListeners=new ArrayList();
		
		return clone;
	}
	
	//iElement
	public void addElementListener(iElementListener listener) {
		synchronized (_listListeners) {
			_listListeners.add(listener);
		}
	}
	public void removeElementListener(iElementListener listener) {
		synchronized (_listListeners) {
			_listListeners.remove(listener);
		}
	}
	protected void notify(ElementEvent event) {
		synchronized (_listListeners) {
			for (int i=0; i<_listListeners.size(); i++) {
				iElementListener listener=(iElementListener)_listListeners.get(i);
				listener.elementEventOccurred(event);
			}
		}
	}	

	public String toString() {
		return this.getName();
	}

	private void readObject(ObjectInputStream input) throws IOException,  ClassNotFoundException {
		input.defaultReadObject();
		
		// Field initializers do not run on deserialization, so the transient list would otherwise
		// be null here.
		_listListeners=new ArrayList();
	}
}
