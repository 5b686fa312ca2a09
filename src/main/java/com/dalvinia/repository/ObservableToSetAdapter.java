package com.dalvinia.repository;

import com.aldelix.model.Set;
import com.aldelix.model.SetEvent;
import com.aldelix.model.iSetListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.apache.commons.collections.ObservableList;

/**
 * Adapter from ListObserver to Set (ie Set).  This will provide you with a Set that will
 * observe your list, and if any elements are added/removed from that list, then the changes
 * will be mirrored into the Set automatically.
 */
public class ObservableToSetAdapter implements ListObserver, iSetListener
{
    /** 
     * This constructor is used for the purpose of subclassing.  This constructor does not
     * add a listener, thus allowing the constructor that eventually calls this constructor
     * to setup the relationships.
     */
    public ObservableToSetAdapter (Set set)
    {
        this._set = set;
    }

    /**
     * Constructor.  This constructor takes both the list to observe AND the Set that wants 
     * to mirror changes from the list.
     */
    public ObservableToSetAdapter (Set set, ObservableList list)
    {
        // Registering on the set is what sends changes made to the set back into the list through
        // setEventOccurred.
        this._set = set;
        this._set.addSetListener(this);
        this._list = list;
    }

    /**
     * Fires after elements were added.  The elements are added into the underlying Set that this 
     * Adapter represents.
     * 
     * @param list the list the elements were added to
     * @param start_index the position of the first added element
     * @param num_added the number of elements added
     */
    public void elementsAdded(List list, int start_index, int num_added)
    {
        // Added elements are read from the list by position. For example, start_index 3 with
        // num_added 2 copies list positions 3 and 4.
        for (int i = 0; i < num_added; i++) {
            // The flag stays set while the set fires its add event, so setEventOccurred does not
            // add the element back into the list.
            this.addInProgress = true;
            this._set.addElement(list.get(start_index + i));
            this.addInProgress = false;
        }
    }

    /**
     * Fires after removal of a single element.  The element removed is also passed.
     * 
     * @param list the list that element was removed from
     * @param element the element being removed.
     * @param index the position it is being removed from
     */
    public void elementRemoved(List list, Object element, int index)
    {
        // The flag keeps the removal from being echoed back into the list.
        this.removeInProgress = true;
        this._set.removeElement(element);
        this.removeInProgress = false;
    }
        
    /**
     * Fires after a removal of all elements in the list.  After this is removed, the size
     * of the list will be zero.
     * 
     * @param list the list that was cleared
     */
    public void elementsRemoved(List list)
    {
        this._set.removeAll();
    }
    
    public void elementsRemoved(List list, Collection c)
    {
        Iterator elements = c.iterator();
        while (elements.hasNext()) {
            this._set.removeElement (elements.next());
        }
    }

    public void elementsRetained(List list, Collection c)
    {
        // The set ends up holding exactly the elements of c, in c's iteration order.
        this.removeInProgress = true;
        this._set.removeAll();
        this.removeInProgress = false;
                
        Iterator elements = c.iterator();
        while (elements.hasNext()) {
            this.addInProgress = true;
            this._set.addElement (elements.next());
            this.addInProgress = false;
        }
    }
        
    /**
     * Fires after a single element has been replaced.
     * 
     * @param list the list where the replace operation is occurring
     * @param index the position where the object was replaced
     */
    public void elementReplaced(List list, int index)
    {
        // The replacement goes into the set at the same index, so set positions must match list
        // positions.
        this._set.setElement(list.get(index), index);
    }
    
    /**
     * An error occurred in the observed list; it is passed on to the list's observers.
     * 
     * @param list the list where the error occurred
     * @param err_msg the error message
     * @param type the kind of error
     * @see ObservableList
     */
    public void error(List list, String err_msg, int type)
    {
        this._list.notifyError (err_msg, type);
    }
    
    /*
     * Mirrors elements added to or removed from the Set back into the list.
     */
    public void setEventOccurred(SetEvent e)
    {
        // Event types other than 1 and 2 are ignored.
        if (e.getEventType() == 1) {          // element added
            if (this.addInProgress == false)
                this._list.addSetElement (e.getElement(), this);
        } else if (e.getEventType() == 2) {   // element removed
            if (this.removeInProgress == false)
                this._list.removeSetElement (e.getElement(), this);
        }
    }
    
    /** True while this listener is making a remove */
    private boolean removeInProgress = false;
    
	/** True while this listener is making an add */
	private boolean addInProgress = false;
	
    /** The Set that is being mirrored changes from the list to */
    private Set _set;
    
    /** The list that is being given change notices for */
    private ObservableList _list;
}
