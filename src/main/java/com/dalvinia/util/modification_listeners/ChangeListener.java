package com.dalvinia.util.modification_listeners;

/**
 * Told of each new value of something it listens to.
 */
public interface ChangeListener<T>
{
  void changed(T newer);
}
