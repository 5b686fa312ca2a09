package com.aldelix.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
	 * Enumerates through time-series data.
	 *
	 */
	public final class TimeSeriesEnumeration implements Enumeration {
	
		/**
		 * Raw construction. The resulting enumeration has no elements.
		 */
		public TimeSeriesEnumeration() {
			
			// null constructor
		}
	
		/**
		 * @param v returns objects from the passed vector instead of from the
		 *          time series itself.
		 */
		public TimeSeriesEnumeration(ArrayList v) {
			
			// With this constructor no start time or interval is set, so getTime() stays zero.
			_vec = v;
		}
	
		/**
		 * Creates the enumeration, externally supplying the data.
		 *
		 * @param ts time series to enumerate through.
		 */
		public TimeSeriesEnumeration(TimeSeries ts) {
			
			_ts = ts;
			_iCount = 0;
			// The list is referenced, not copied, and its size is checked on each call, so
			// elements added to the series later are still enumerated.
			_vec = _ts._vec;// shared access, since we're in same package
			_lCurrentTime = ts.getStartTime();
			_lIncrement = ts.getInterval();
		}
	
		/**
		 * Creates the enumeration, starting at the supplied index.
		 *
		 * @param ts         time series to enumerate through.
		 * @param iStartIndex index of the first element returned in
		 *                   nextElement().
		 */
		public TimeSeriesEnumeration(TimeSeries ts, int iStartIndex) {
			
			_ts = ts;
			_iCount = 0;
			_vec = _ts._vec;// shared access, since we're in same package
			_lCurrentTime = ts.getStartTime() + (long) iStartIndex * ts.getInterval();
			_lIncrement = ts.getInterval();
			// Skipped elements advance the time by one interval each.
			_iCount = iStartIndex;
		}
	
		/**
		 * @return true iff there are more elements to enumerate
		 */
		public boolean hasMoreElements() {
			
			// A null list, as left by the no-arg constructor, counts as empty.
			if (_vec == null) return false;
			return (_iCount < _vec.size());
		}
	
		/**
		 * @return next element in the time series
		 */
		public Object nextElement() {
			
			if (_vec != null && _iCount < _vec.size()) {
				// The time advances before the element is returned, so after the first call
				// getTime() is one interval past the start time.
				_lCurrentTime += _lIncrement;
				return _vec.get(_iCount++);
			} else
				throw ( new NoSuchElementException("TimeSeriesEnumerator") );
		}
	
		/**
		 * Gets the current time position of the enumeration.
		 *
		 * @return the series' start time, advanced by one interval for each
		 *         call to nextElement(). Before nextElement() has been called,
		 *         this is the start time itself.
		 */
		public long getTime() {
			
			return _lCurrentTime;
		}
	
		// member data ====================
		private TimeSeries _ts;
	
		private int _iCount;
	
		private ArrayList _vec;
	
		private long _lCurrentTime; // when is the next element
	
		private long _lIncrement; // for when it asks
	
	}
