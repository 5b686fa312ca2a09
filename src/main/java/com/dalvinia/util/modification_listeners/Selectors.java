package com.dalvinia.util.modification_listeners;

/**
   Useful top-level functions for creating and manipulating com.dalvinia.util.modification_listeners.Selector.
*/
public class Selectors
{
  public static <E> Selector<E,E> identity(){
    return new Selector<E,E>(){
      public E get(E e){return e;}
      // The whole value is replaced, so the old value e is ignored.
      public E set(E e,E t){return t;}
    };
  }
}
