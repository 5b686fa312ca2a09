package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * Abstract base class for managing a container that stores metric time samples, implemented by a subclass.
 */
abstract public class MetricStorage implements Serializable
{
 /**
  * Create a container to store metric values.
  *
  * @param target_size the initial size of the container.
  * @return dynamically typed object representing the allocated container.
  */
 abstract public Object createContainer(int target_size);

 /**
  *  Return the object at the specified index.
  */
 abstract public Object getMetric(Object container, int index);

 /**
  *  Set the <code>Object</code> corresponding to <code>index</code>.
  */
 abstract public void setMetric(Object container, int index, Object value);

 /**
  * Remove the object at the specified index from the MetricStorage.
  * @param container the <code>Object</code> container for the MetricStorage.
  */
 abstract public Object removeMetric(Object container, int index);

 /**
  * Add a metric value to an existing container.
  * @param container The container to store the new metric in.
  * @param value the value of the new metric to add to the storage container.
  * @return Object the storage container.  Subclasses
  *                may return a new storage container if required to
  *                grow the collection of metrics to fit the new value.
  */
 abstract public Object addMetric(Object container, Object value);

 /**
  * Import values from the specified storage into this one.
  *
  * @param other_storage the Storage to copy values from
  * @param other_container the container that holds the metric values in the
  * <code>other_storage</code>
  * @param this_container the container to copy the metric values into
  * @param number_samples the number of sample values to import.
  */
 public void importValues( MetricStorage other_storage,
                           Object other_container,
                           Object this_container,
                           int number_samples )
 {
  // Uses setMetric rather than addMetric, so values land at indexes 0 to number_samples-1 and
  // this_container is never replaced. A count of zero or less copies nothing.
  for (int i = 0; i < number_samples; i++)
  {
   setMetric(this_container, i, other_storage.getMetric(other_container, i));
  }
 }

 private static final long serialVersionUID = 9012630355509378948L;
}
