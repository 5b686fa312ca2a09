/*
 * Holds an ordered list of transaction processors in an ArrayList. Every change goes through a
 * commons-collections ObservableList that decorates that same list, while size and the getters
 * read the backing list directly. The ActorList methods simply pass through to their
 * processor-named counterparts.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

public final class TransactionProcessorList implements ActorList<TransactionProcessor>, Serializable {
   public TransactionProcessorList() {
      _processors = new ArrayList<TransactionProcessor>(3);
   }

   public TransactionProcessorList(final TransactionProcessorList src) {
      // Copies the references into a new list, so both lists share the same processor objects but
      // can change independently; the copy starts with no observable wrapper.
      _processors = new ArrayList<TransactionProcessor>(src._processors);
   }

   public void addProcessor(final TransactionProcessor processor) {
      getObservableList().add(processor);
   }

   public void removeProcessor(final TransactionProcessor processor) {
      getObservableList().remove(processor);
   }

   public void removeProcessor(final int index) {
      getObservableList().remove(index);
   }

	public void removeActor(final int index) {
		removeProcessor(index);
	}

   public void removeAll() {
      getObservableList().clear();
   }

   public int size() { return _processors.size(); }

   /**
    * Unlike get, an out-of-range index gives null instead of an exception.
    */
   public TransactionProcessor getProcessor(final int index) {
      if (index <0 || index >= size())
         return null;
      return _processors.get(index);
   }

   public void setActor(final int index, final TransactionProcessor actor) {
	   getObservableList().set(index, actor);
   }
   
   public ObservableList getObservableList() {
      if (_observable_list == null)
         _observable_list = new ObservableList(_processors);
      return _observable_list;
   }

   public TransactionProcessor get(final int i) {
      return _processors.get(i);
   }

   public void addActor(final TransactionProcessor processor) {
      addProcessor(processor);
   }

   public void removeActor(final TransactionProcessor processor) {
      removeProcessor(processor);
   }

   private final List<TransactionProcessor> _processors;
   /**
    * It is transient, so it is null after deserialization and is rebuilt on the next change;
    * anything attached to the old wrapper is not carried over.
    */
   private transient ObservableList _observable_list;
   private static final long serialVersionUID = 7376688895858563864L;
}
