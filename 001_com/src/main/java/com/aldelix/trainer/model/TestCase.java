package com.aldelix.trainer.model;

import com.aldelix.model.ElementEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;
import com.aldelix.util.Timeable;
import com.aldelix.util.iCloneable;
import com.aldelix.util.iNamed;
import com.dalvinia.util.ResourceMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named test case with resource metadata that notifies registered
 * element listeners when its name changes.
 */
public class TestCase extends Timeable implements iNamed, iCloneable, Serializable, iElement
{
	/**
	 * Changing this breaks reading test cases that are already serialized.
	 */
	static final long serialVersionUID = -3330047389809975719L;

	public TestCase()
	{
		_listListeners = new ArrayList();
	}
	
	/**
	 * Returns this test case's current name.
	 */
	public String getName()
	{
		return _strName;
	}
	
	/**
	 * Set the name of this test case. This method is also responsible for
	 * notifying all registered <code>iElementListener</code>s of the name
	 * change.
	 */
	public void setName(String s)
	{
		_strName = s;
		notify(new ElementEvent(this));
	}

	/**
	 * Returns a copy of this test case, as made by {@link #clone()}.
	 */
	public Object deepClone()
		throws CloneNotSupportedException
	{
		return clone();
	}
	
	/**
	 * Returns a copy of this test case with its own listener list and a
	 * duplicate of the metadata.
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		// The listener list is replaced because the shallow copy would otherwise share listeners
		// with the original.
		TestCase c = (TestCase) super.clone();
		
		// Replace the listener list
		c._listListeners = new ArrayList();
		
		// A shallow copy has a null _metadata only when this one does. getMetadata() fills this
		// object's field, so the duplicate() below has something to copy.
		if (c._metadata == null)
			c._metadata = getMetadata();

		// Clone the metadata
		c._metadata = _metadata.duplicate();
		
		return c;
	}
	
	public void addElementListener(iElementListener l)
	{
		synchronized (_listListeners)
		{
			_listListeners.add(l);
		}
	}
	
	public void removeElementListener(iElementListener l)
	{
		synchronized (_listListeners)
		{
			_listListeners.remove(l);
		} 
	}
	
	protected void notify(ElementEvent ev)
	{
		// Listeners run while the list lock is held, so a listener that waits on another thread
		// using this list can deadlock.
		synchronized (_listListeners)
		{  
			for ( int i = 0; i < _listListeners.size(); i++ )
			{
				iElementListener l = (iElementListener) _listListeners.get(i);
				l.elementEventOccurred(ev);
			}  
		}
	}

	/**
	 * The name of this test case is returned when this test case is converted
	 * to a String object. 
	 */
	public String toString()
	{
		return getName();
	}
	
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		// The listener list is transient and comes back null after reading, so it is rebuilt here.
		_listListeners = new ArrayList(); 
	}
	
	public ResourceMetadata getMetadata()
	{
		// Test cases read from older data can lack metadata. They get a zero creation time and are
		// marked not new.
		if (_metadata == null)
		{
			_metadata = new ResourceMetadata();
			// Assume a creation time of 0 for legacy test cases
			_metadata.setCreationTimestamp(0L);
			_metadata.setNew(false);
		}
		return _metadata;
	}

	protected String _strName;
	private transient ArrayList _listListeners;
	protected ResourceMetadata _metadata = new ResourceMetadata();
}
