package com.dalvinia.net.http.extractor;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 * Ordered list of extractors plus an optional subset of active ones. A null _active_extractors
 * means nothing has been disabled, so every extractor is active.
 */
public final class HttpExtractorList implements ActorList<HttpExtractor>, Serializable {

  public HttpExtractorList()
  {
    _extractors = new ArrayList<HttpExtractor>(3);
  }

  public HttpExtractorList(HttpExtractorList old_list)
  {
    // Note: To save memory, List elements share the same object instances
    // with the old list.
    _extractors = new ArrayList<HttpExtractor>(old_list._extractors);
    _active_extractors = old_list._active_extractors;
  }


  /**
   * Priority 1000 is appended and any other priority is prepended, so the last added non-1000
   * extractor runs first. The active array is only patched once it exists; while it is null, the
   * new extractor is already active.
   */
  public synchronized void addExtractor(HttpExtractor extractor)
  {
    // Priority 1000 goes to the end of the list, everything else to the front
    if (extractor.getPriority() == 1000)
    {
      // The ObservableList wraps _extractors, so adding through it also changes _extractors.
      getObservableList().add(extractor);
      // To minimize the chance of null pointer exceptions,
      // we first create a new list and then assign it to
      // field _active_extractors as a single atomic step.
      if (_active_extractors != null)
        _active_extractors = ArrayUtils.addTo(_active_extractors,extractor);
    }
    else
    {
      getObservableList().add(0,extractor);
      if (_active_extractors != null)
        _active_extractors = ArrayUtils.insert(_active_extractors, extractor, 0);
    }
  }

  public void addActor(HttpExtractor extractor)
  {
    addExtractor(extractor);
  }

  public synchronized void removeExtractor(HttpExtractor extractor)
  {
    getObservableList().remove(extractor);
    if (_active_extractors != null)
      _active_extractors = ArrayUtils.removeFrom(_active_extractors, extractor);
  }

  public synchronized HttpExtractor removeExtractor(int index)
  {
    // The removed element is then dropped from the active array by value, not by position.
    final HttpExtractor result=(HttpExtractor) getObservableList().remove(index);
    if (_active_extractors != null)
      _active_extractors = ArrayUtils.removeFrom(_active_extractors, result);
    return result;
  }

  public void removeActor(int index)
  {
    removeExtractor(index);
  }

  public void removeActor(HttpExtractor extractor)
  {
    removeExtractor(extractor);
  }

  public int size()
  {
    return _extractors.size();
  }

  public HttpExtractor getExtractor(int index)
  {
    // An out-of-range index returns null instead of throwing.
    if (index >= 0 && index < size())
      return _extractors.get(index);
    else
      return null;
  }

  public HttpExtractor get(int index)
  {
    return getExtractor(index);
  }

  public synchronized void setActor(int index, HttpExtractor extractor)
    throws NullPointerException
  {
    if (extractor == null)
      throw new NullPointerException("extractor");
    // Only the slot of the replaced extractor changes. If that extractor was disabled, its
    // replacement is disabled too.
    final Object removed = getObservableList().set(index,extractor);
    if (_active_extractors != null)
    {
      int activeindex = ArrayUtils.indexOf(_active_extractors, removed);
      if (activeindex >= 0)
      {
        _active_extractors = _active_extractors.clone(); // Create new array
        _active_extractors[activeindex] = extractor; // Modify new array
      }
    }
  }

  public ObservableList getObservableList()
  {
    if (_observable_list == null)
    {
      // The same ObservableList instance will be return for
      // different invocations of this method.
      _observable_list = new ObservableList(_extractors);
    }
    return _observable_list;
  }

  @Override
  public String toString()
  {
    final StringBuffer buffer = new StringBuffer();
    for (int i=0; i<_extractors.size(); i++)
    {
      final HttpExtractor extractor = getExtractor(i);
      buffer.append(extractor.toString());
      buffer.append("\r\n");
    }
    return buffer.toString();
  }

  /** Removes all extractors from the list */
  public synchronized int removeAllExtractors()
  {
    int num_removed = _extractors.size();
    if (num_removed > 0)
    {
      // Resetting _active_extractors to null makes extractors added later active without further
      // action.
      getObservableList().clear();
      _active_extractors = null;
    }
    return num_removed;
  }

  public synchronized boolean isExtractorActive(HttpExtractor ex)
  {
    // While nothing has been disabled, any extractor counts as active, even one not in this list.
    if (_active_extractors == null)
      return true;
    else
    {
      if (ArrayUtils.indexOf(_active_extractors, ex) >= 0)
        return true;
      else
        return false;
    }
  }

  public synchronized HttpExtractor[] getActiveExtractors()
  {
    if (_active_extractors == null)
    {
      // _active_extractors encodes the first time that an extractor
      // is disabled. We initialize it to contain all the extractors
      // in the list so that algorithms that want to disable one
      // extractor only have to use clone() and modify one element
      // in order to create _active_extractors.
      _active_extractors = _extractors.toArray(new HttpExtractor[_extractors.size()]);
    }
    // Returns the internal array itself, not a copy. Callers must clone it before changing it.
    return _active_extractors;
  }


  /**
   *  Sets the active extractor array:
   * <li>if the argument is <code>null</code>, all extractors will become active
   * <li>otherwise, only the extractors included in the array will be active
   */
  public synchronized void setActiveExtractors(HttpExtractor[] extractors)
  {
    // Verify that the array does not contain nulls.
    if (extractors != null)
    {
      int nidx = ArrayUtils.indexOf(extractors, null);
      if (nidx >= 0)
        throw new NullPointerException("null at index " + nidx);
    }
    // Stored without copying, so later writes to the caller's array change the active set.
    _active_extractors = extractors;
  }


  private HttpExtractor[] _active_extractors = null;
  /**
   * Transient: after deserialization it is null and getObservableList rebuilds it.
   */
  private transient ObservableList _observable_list = null;


  // Serialization

  private final List<HttpExtractor> _extractors;
  static final private long serialVersionUID = -4051659268016850889L;
}
