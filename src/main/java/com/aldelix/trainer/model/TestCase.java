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
 * Time-based, iNamed test case.
 *
 */
public class TestCase extends Timeable implements iNamed, iCloneable,
        Serializable, iElement {

    protected String _strName;

    static final long serialVersionUID = -3330047389809975719L;

    /**
     * Default Constructor (for serializable)
     */
    public TestCase() {
        super();
        _listListeners = new ArrayList();
    }

    /**
     * Get the name of this Test Case. Required for iNamed.
     * 
     * @return the name of this Test Case
     */
    public String getName() {
        return _strName;
    }

    /**
     * Is required for iNamed interface
     * 
     * @param strName
     *            the name to set for this Test Case
     */
    public void setName(String strName) {
        _strName = strName;
        // Every registered listener is told of the rename. The event carries this object as its
        // source.
        this.notify(new ElementEvent(this));
    }

    /**
     * Essential for iCloneable.
     * 
     * @return the cloned object
     * @throws CloneNotSupportedException
     */
    public Object deepClone() throws CloneNotSupportedException {
        return this.clone();
    }

    /**
     * Make a clone of this same object and set the listener list to be empty
     * (it is transient otherwise, so this null initialization is not really
     * required).
     * 
     * @return a clone of this object
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly, so the clone would otherwise share this object's
        // listener list and metadata.
        TestCase c = (TestCase) super.clone();
        // The clone starts with no listeners, so events fired by the clone never reach listeners
        // of the original.
        c._listListeners = new ArrayList(); // Give it a new set of blank
        // listeners...
        if (c._metadata == null) {
            c._metadata = this.getMetadata();
        }
        // The clone gets its own metadata copy, so changing one object's metadata does not affect
        // the other.
        c._metadata = this._metadata.duplicate();
        return c;
    }

    /*
     * Implement "iElement" interface
     */
    transient private ArrayList _listListeners;

    public void addElementListener(iElementListener l) {
        synchronized (_listListeners) {
            _listListeners.add(l);
        }
    }

    public void removeElementListener(iElementListener l) {
        synchronized (_listListeners) {
            _listListeners.remove(l);
        }
    }

    protected void notify(ElementEvent ev) {
        synchronized (_listListeners) { // Just to be safe...
            // size() is read on each pass, so a listener added during notification on the same
            // thread is also called in this pass.
            for (int i = 0; i < _listListeners.size(); i++) {
                iElementListener l = (iElementListener) _listListeners.get(i);
                l.elementEventOccurred(ev);
            }
        }
    }

    /**
     * Shows the name of the TestCase.
     */
    public String toString() {
        return this.getName();
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        ois.defaultReadObject();

        // The listener list is transient and is null after deserialization. Without this, add,
        // remove and notify would fail on synchronized(null).
        _listListeners = new ArrayList();
    }

    /**
     * A generic set of application data.
     * 
     * @see com.dalvinia.util.ResourceMetadata
     */
    public ResourceMetadata getMetadata() {

        // Metadata created here gets timestamp 0 and is marked not new, which records that the
        // real creation time is unknown.
        if (_metadata == null) {
            _metadata = new ResourceMetadata();
            _metadata.setCreationTimestamp(0L);
            _metadata.setNew(false); // mark that we don't know the real
            // timestamp
        }
        return _metadata;
    }

    protected ResourceMetadata _metadata = new ResourceMetadata();

}
