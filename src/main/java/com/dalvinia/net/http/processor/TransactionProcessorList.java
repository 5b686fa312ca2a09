/*
 * Ordered list of TransactionProcessor actors backed by an ArrayList. Every add, remove, set and
 * clear goes through a commons-collections ObservableList that wraps that same list, so observers
 * see each change. size and get read the list directly. The wrapper is transient and built lazily,
 * so after deserialization it is recreated on first use.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.actors.AbstractActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

public final class TransactionProcessorList extends AbstractActorList<TransactionProcessor> implements Serializable {
    
    public TransactionProcessorList() {
        // Small initial capacity.
        _processors = new ArrayList<TransactionProcessor>(3);
    }//end constructor()
    
    public TransactionProcessorList(final TransactionProcessorList source) {
        // Copies the list but not the processors; both lists refer to the same processor objects.
        _processors = new ArrayList<TransactionProcessor>(source._processors);
    }//end constructor(TransactionProcessorList)
    
    public void addProcessor(final TransactionProcessor validator) {
        getObservableList().add(validator);
    }//end addProcessor(TransactionProcessor)
    public void removeProcessor(final TransactionProcessor validator) {
        getObservableList().remove(validator);
    }//end removeProcessor(TransactionProcessor)
    public void removeProcessor(final int index) {
        getObservableList().remove(index);
    }//end removeProcessor(int)
    public void removeActor(final int index) {
        removeProcessor(index);
    }//end removeActor(int)
    public void removeAll() {
        getObservableList().clear();
    }//end removeAll()
    public int size() {
        return _processors.size();
    }//end size()
    /**
     * Out-of-range indexes return null here, while get(int) throws instead.
     */
    public TransactionProcessor getProcessor(final int index) {
        if(index>=0 && index<size())
            return _processors.get(index);
        else
            return null;
    }//end getProcessor(int)
    public void setActor(int index, final TransactionProcessor processor) {
        getObservableList().set(index, processor);
    }//end setActor(int, TransactionProcessor)
    /**
     * Lazily wraps _processors itself, so changes through the wrapper land in the backing list.
     */
    public ObservableList getObservableList() {
        if(_observable_list == null) {
            _observable_list = new ObservableList(_processors);
        }//end if
        return _observable_list;
    }//end getObservableList()
    public TransactionProcessor get(int index) {
        return _processors.get(index);
    }//end get(int)
    public void addActor(final TransactionProcessor processor) {
        addProcessor(processor);
    }//end addActor(TransactionProcessor)
    public void removeActor(final TransactionProcessor actor) {
        removeProcessor(actor);
    }//end removeActor(TransactionProcessor)
    
    private final List<TransactionProcessor> _processors;
    /**
     * Not serialized; getObservableList rebuilds it when it is null.
     */
    private transient ObservableList _observable_list;
    
    private static final long serialVersionUID = 7376688895858563864L;
}//end class TransactionProcessorList
