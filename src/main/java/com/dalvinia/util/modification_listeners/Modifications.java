package com.dalvinia.util.modification_listeners;

import com.dalvinia.util.SerializationUtils;

import java.io.Serializable;
import java.util.List;

/**
   Useful top-level functions for creating and manipulating com.dalvinia.util.modification_listeners.Modification.
*/
public class Modifications
{
  /**
     Constant modifications.
  */
  public static <T> Modification<T> constant(T thing){
    return new Modification<T>(){
      // The input is ignored, and the same instance is returned every time.
      public T modify(T e){return thing;}
    };
  }
  
  /**
     Singleton modification only listener.
  */
  public static <T> ChangeListener<T> singleton(final ChangeListener<Modification<T>> listener){
    return new ChangeListener<T>(){
      public void changed(T newer){
	// Each new value is passed on as a modification that replaces the old value outright.
	listener.changed(constant(newer));
      }
    };
  }
 
  /**
     Identity modification.
  */
  public static <E> Modification<E> identity(){
    return new Modification<E>(){
      public E modify(E e){
	return e;
      }
    };
  }
  
  /**
     Insert the given list of things before the given placeholder item.
  */
  public static <E> Modification<List<E>> insertBefore(final E insert_at,final List<E> things){
    return new Modification<List<E>>(){
      public List<E> modify(List<E> e){
	// Only the first occurrence counts. If the placeholder is absent, the list is returned
	// unchanged. The list is changed in place, so it must be modifiable.
	int i = e.indexOf(insert_at);
	if(i>=0){
	  // Inserting at the placeholder's index pushes the placeholder after the new items.
	  e.addAll(Math.max(0,i),things);
	}
	return e;
      }
    };
  }
  
  /**
     Insert the given list of things after the given placeholder item.
  */
  public static <E> Modification<List<E>> insertAfter(final E insert_at,final List<E> things){
    return new Modification<List<E>>(){
      public List<E> modify(List<E> e){
	int i = e.indexOf(insert_at);
	if(i>=0){
	  e.addAll(i+1,things);
	}
	return e;
      }
    };
  }
  
  /**
     Append items to the end of the list.
  */
  public static <E> Modification<List<E>> append(final List<E> values_to_append){
    return new Modification<List<E>>(){
      public List<E> modify(List<E> e){
	e.addAll(values_to_append);
	return e;
      }
    };
  }
  
  /**
     Delete an item.
  */
  public static <E> Modification<List<E>> delete(final E value_to_delete){
    return new Modification<List<E>>(){
      public List<E> modify(List<E> e){
	// Removes only the first equal element.
	e.remove(value_to_delete);
	return e;
      }
    };
  }
  
  /**
     Modification to a copy of the given object.  Does not have
     side effect of changing the original object.
  */
  public static <E extends Serializable> E modify(Modification<E> modification,E original_value){
    // The modification gets a serialized copy, so it may mutate its input freely. A null result
    // returns original_value.
    E copy_of_value = SerializationUtils.copy(original_value);
    E result = modification.modify(copy_of_value);
    if(result == null) return original_value;
    return result;
  }
  
  /**
     Returns a new Modification which is the composite of two existing modification.
     mod_a is performed first followed by mod_b.
  */
  public static <E> Modification<E> merge(final Modification<E> mod_a,final Modification<E> mod_b){
    return new Modification<E>(){
      public E modify(E e){
	E a = mod_a.modify(e);
	// mod_b receives mod_a's result, or the original e when mod_a returns null.
	E b = mod_b.modify(a!=null?a:e);
	if(a==null && b == null) return null;
	return b;
      }
    };
  }
  
  public static final Modification<String> TRIM=new Modification<String>(){
      public String modify(String e)
      {
	// null passes through unchanged.
	if(e!=null) return e.trim();
	return null;
      }
    };
}
