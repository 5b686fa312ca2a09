/*
 * Keeps the live metric sets of a test and lets listeners subscribe to them by set id or by
 * definition, creating a set on first subscription. One active service is held in a static field,
 * built lazily or swapped by activate and reset, and the outgoing one is deactivated. Every change
 * to the set map, its listeners and that field happens while holding the storage service's
 * modification lock, so locked events see a consistent state.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class LiveMetricService
{
	LiveMetricService()
	{
	}
	
	public abstract LoadtestResult getTest();
	public abstract MetricSetMap getLiveSetMap();
	
	/** Returns the period of time between collecting samples. */
	public Duration getSamplePeriod()
	{
		return SystemProperties.getInstance().getTestStatsSamplePeriod();
	}
	
	public void subscribeTo(int set_id,MetricSetListener listener)
	{
		synchronized(MetricStorageService.getModificationLock())
		{
			MetricSetMap livemap = getLiveSetMap();
			// An existing live set just gains the listener; otherwise the id is looked up in the
			// test's definition tree, and a new set is created and stored so later subscribers to
			// the same id share it.
			IMetricSet metrics = livemap.getSet(set_id);
			if (metrics != null)
			{
				metrics.addMetricSetListener(listener);
				return;
			}
			else
			{
				MetricSetDefinition definition = getTest().getDefinition().findDefinition(set_id);
				if (definition == null)
					throw new IllegalArgumentException("No definition for set "+set_id);

				metrics = new MetricSet(definition);
				livemap.putSet(set_id,metrics);
				metrics.addMetricSetListener(listener);
				
				return;
			}
		}
	}
	
	public void subscribeTo(MetricSetDefinition definition,MetricSetListener listener)
	{
		synchronized(MetricStorageService.getModificationLock())
		{
			MetricSetMap livemap = getLiveSetMap();
			// Unlike the id overload, the given definition is used directly, with no check that it
			// belongs to the current test.
			int set_id = definition.getSetId();
			IMetricSet metrics = livemap.getSet(set_id);
			if (metrics != null)
			{
				metrics.addMetricSetListener(listener);
				return;
			}
			else
			{
				metrics = new MetricSet(definition);
				livemap.putSet(set_id,metrics);
				metrics.addMetricSetListener(listener);
				
				return;
			}
		}
	}
	
	public void unsubscribeFrom(int set_id,MetricSetListener listener)
	{
		synchronized(MetricStorageService.getModificationLock())
		{
			MetricSetMap livemap = getLiveSetMap();
			IMetricSet metrics = livemap.getSet(set_id);
			// Unsubscribing from an id with no live set does nothing, and a set left with no
			// listeners stays in the map.
			if (metrics != null)
				metrics.removeMetricSetListener(listener);
		}
	}
	
	protected boolean isSubscribedTo(IMetricSet set)
	{
		return (set.hasListeners());
	}
	
	public Collection<Integer> getSubscribedSetIds()
	{
		List<Integer> results = new LinkedList<Integer>();
		
		synchronized(MetricStorageService.getModificationLock())
		{
			MetricSetMap map = getLiveSetMap();
			// Each index is passed to getSet as a set id, so the list comes out in descending id
			// order and holds only sets that isSubscribedTo accepts.
			for (int set = map.getNumberOfSets()-1;set>=0;set--)
			{
				IMetricSet ms = map.getSet(set);

				if (ms != null && isSubscribedTo(ms))
				{
					results.add(set);
				}
			}
		}
		
		return results;
	}

	public void activate()
	{
		setService(this);
	}
	
	private static LiveMetricService _active_service = null;
	
	public static LiveMetricService getActiveInstance()
	{
		LiveMetricService service;
		
		synchronized(MetricStorageService.getModificationLock())
		{
			// With nothing activated yet, a configurable service is created and kept as the active
			// one.
			if (_active_service == null)
				_active_service = new ConfigurableLiveService();
			
			service = _active_service;
		}
		
		return service;
	}

	public static void reset()
	{
		setService(null);
	}
	
	private static void setService(LiveMetricService service)
	{
		synchronized(MetricStorageService.getModificationLock())
		{
			// Activating the current service again does nothing; otherwise the old one is
			// deactivated before being replaced, and reset stores null so the next
			// getActiveInstance builds a fresh default.
			if (_active_service == service)
				return;
			
			if (_active_service != null)
				_active_service.deactivate();
			
			_active_service = service;
		}
	}
	
	protected void deactivate()
	{
		// for overriding
	}
}
