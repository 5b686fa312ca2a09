package com.aldelix.trainer.model;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.TimeSeries;
import com.aldelix.util.TimeSeriesEnumeration;
import com.aldelix.util.Timed;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

/**
 * A TimedDataSource collects data samples over time. Data sources can be
 * built into a tree of child data sources.
 */
@Deprecated
public class TimedDataSource extends TimeSeries
	implements Serializable, iComposite, iElement
{
	/**
	 * Standard constructor.
	 */
	public TimedDataSource(String strName)
	{
		setName(strName);
	}
	
	/**
	 * Return an enumeration of the children of the current parent.
	 */
	public Enumeration getChildren()
	{
		// Every child is treated as a TimedDataSource by the recursive methods below, even though
		// add() accepts any iComposite.
		return _vecChildren.elements();
	}

	/**
	 * Return the child at the given index.
	 */
	public iComposite childAt(int i)
	{
	    return (iComposite) _vecChildren.elementAt(i);
	}
	
	/**
	 * Get the index of the given composite, or -1 if this object does not
	 * contain the given composite.
	 */
	public int indexOf(iComposite i)
	{
		return _vecChildren.indexOf(i);
	}
	
	/**
	 * For online viewing, the data must be offset because only X number of data
	 * values are displayed. Instead of discarding old values, the data values
	 * stay where they are and this offset value is used to adjust which values
	 * are actually used.
	 */
	public int getOffset()
	{
		// Example: after 10 samples have been extracted from this source, the offset is 10, and
		// its remaining samples count from there.
		return _offset;
	}
	
	/**
	 * Add a child to the list of composite children. Call this method with
	 * an instance of TimedDataSource to build the tree of data
	 * sources.
	 */
	public void add(iComposite i)
	{
		_vecChildren.addElement(i);
		notifyListeners(new CompositeEvent(this, i, 1));
	}

	/**
	 * Add a child to the list of composite children, at the specified index.
	 * Call this method with an instance of TimedDataSource
	 * to build the tree of data sources.
	 */
	public void add(iComposite c, int i)
	{
	    _vecChildren.insertElementAt(c, i);
	    notifyListeners(new CompositeEvent(this, c, 1));
	}
	
	/**
	 * Get the current size of the composite (the number of children that
	 * comprise this composite).
	 */
	public int getCompositeSize()
	{
	    return _vecChildren.size();
	}

	/**
	 * Remove a child from this composite's list of children.
	 */
	public void remove(iComposite i)
	{
		_vecChildren.removeElement(i);
		notifyListeners(new CompositeEvent(this, i, 2));
	}
	
	/**
	 * Set the planned duration of this data source and all of its children.
	 */
	public void setPlannedDuration(long l)
	{
		// This node is set first, then each child recursively with the same value.
		super.setPlannedDuration(l);

		Enumeration e = getChildren();
		while (e.hasMoreElements())
		{
			TimedDataSource t = (TimedDataSource) e.nextElement();
			t.setPlannedDuration(l);
		}
	}
	
	/**
	 * Get the resolution that the data is collected at. For data that is not
	 * time based, this value would be zero.
	 */
	public int getDataResolution()
	{
		return _iDataResolution;
	}
	
	/**
	 * Set the resolution that the data is collected at, for this data source
	 * and all of its children. See
	 * {@link #getDataResolution() getDataResolution()} for more details.
	 */
	public void setDataResolution(int resolution)
	{
		_iDataResolution = resolution; 

		for (int i = 0; i < _vecChildren.size(); i++)
		{
			TimedDataSource child = (TimedDataSource) _vecChildren.elementAt(i);
			child.setDataResolution(resolution);
		}
	}
	
	/**
	 * This method copies the data source. The listener vector is copied
	 * and all of the contained TimedDataSources are recursively cloned.
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
	    // super.clone() is shallow. Children are replaced with recursive clones so the copy shares
	    // no subtree. The listener vector is copied, but the listeners in it are the same objects.
	    TimedDataSource tds = (TimedDataSource) super.clone();
		tds._vecChildren = new FastVector(_vecChildren.size());

		for (int i = 0; i < _vecChildren.size(); i++)
		{
			TimedDataSource child = (TimedDataSource) _vecChildren.elementAt(i);
			tds._vecChildren.addElement(child.clone());
		}

		if (_vecListeners != null)
			tds._vecListeners = (FastVector) _vecListeners.clone();

		tds._strName = _strName;
		tds._iNumErrors = _iNumErrors;
		tds._iDataResolution = _iDataResolution;
		tds._offset = _offset;
		
		return tds;
	}
	
	/**
	 * This method clears all of the data of this data source and each of
	 * its children.
	 */
	public void clearData()
	{
		// Children are cleared before this node.
		Enumeration e = getChildren();
		while (e.hasMoreElements())
		{
			TimedDataSource child = (TimedDataSource) e.nextElement();
			child.clearData();
		}

		super.clearData();
	}
	
	/**
	 * This method moves the samples from the given TDS into the current one
	 * and advances the offset of the given TDS.
	 * It is assumed that the given TDS has perfectly parallel composites
	 * as the current TDS.
	 */
	public void extractData(TimedDataSource source)
	{
		// The source's old offset is stored here before it advances. Example: a source at offset
		// 10 handing over 5 samples leaves this at 10 and the source at 15.
		_vec = source.extractSamples(_vec);
		_offset = source._offset;
		source._offset += _vec.size();

		Enumeration children = getChildren();
		Enumeration source_children = source.getChildren();

		// Children are paired by position. This node needs at least as many children as the
		// source, or children.nextElement() throws.
		while (source_children.hasMoreElements())
		{
		    TimedDataSource child = (TimedDataSource) children.nextElement();
		    TimedDataSource source_child = (TimedDataSource) source_children.nextElement();
			child.extractData(source_child);
		}
	}
	
	/**
	 * Merge the given TDS into this one. Samples that overlap the data of
	 * this TDS (starting at the offset of the given TDS) are merged through
	 * <code>iStatistic.merge</code>; the remaining samples are appended,
	 * each one timed one data resolution after the last value.
	 * Children are then merged pairwise.
	 * <p>
	 * It is assumed that the offset in the fold-into object is zero.
	 */
	public void merge(TimedDataSource tds)
	{
		// Precondition: this node's offset must be 0. Otherwise the call is logged and nothing is
		// merged.
		if (_offset > 0)
		{
			Debug.log.out("Big error...cannot merge into a TDS with an offset > 0; offset = " + _offset);
			return;
		}

		int offsetFrom = tds.getOffset();
		int sizeFrom = tds.length();
		int sizeTo = length();

		for (int i=0; i < sizeFrom; i++)
		{
			// Example: this node has 3 samples, tds has offset 2 and 3 samples. tds sample 0
			// merges into index 2, and samples 1 and 2 are appended.
			int indexInto = i+offsetFrom;
			if (indexInto < sizeTo)
			{
			    iStatistic statOld = (iStatistic) elementAt(indexInto);
			    iStatistic statNew = (iStatistic) tds.elementAt(i);
				statOld.merge(statNew);
			}
			else
			{
			    Timed stat = (Timed) tds.elementAt(i);
				long lTime = 0;

				// We need to get the time of the last element in this composite
				// in order to properly set the time.
				Timed element = getLastValue();
				// With no samples yet, the first appended sample is timed from the start time.
				if (element == null)
					lTime = getStartTime();
				else
					lTime = element.getTime();

				// If the merged object is a URLStatistic, its last time must
				// be set as well.
				if (stat instanceof URLStatistic)
				{
					URLStatistic ustat = (URLStatistic) stat;
					// The last time is set before the resolution is added, so it holds the time of
					// the previous sample.
					ustat.setLastTime(lTime);
				}

				// Example: last sample at 5000 and resolution 1000 gives 6000. With resolution 0,
				// the appended sample takes the last time.
				long lTimeInterval = getDataResolution();
				lTime += lTimeInterval;

				stat.setTime(lTime);
				add(stat);
			}
		}

		// We also have to deal with the children of the TDS as well here. We
		// are trying to do a merge between two similar trees, so we just
		// look at each similar child. If either of the trees is bushier than
		// the other, the remainder is ignored.
		int size = Math.min(getCompositeSize(), tds.getCompositeSize());
		for (int i=0; i < size; i++)
		{
			TimedDataSource tdsOld = (TimedDataSource) childAt(i);
			TimedDataSource tdsNew = (TimedDataSource) tds.childAt(i);
			tdsOld.merge(tdsNew);
		}
	}

	/**
	 * Start the dataSource running.
	 */
	public void start(long lMillis)
	{
		// This node starts first, then every child with the same start time.
		super.start(lMillis);

		Enumeration e = getChildren();
		while (e.hasMoreElements())
		{
			TimedDataSource t = (TimedDataSource) e.nextElement();
			t.start(lMillis);
		}
	}

	/**
	 * Stop this data source and all of its children.
	 */
	public void stop()
	{
		// This node is stopped alone first, then each child stops its own subtree.
		superStop();

		Enumeration e = getChildren();
		while (e.hasMoreElements())
		{
			TimedDataSource t = (TimedDataSource) e.nextElement();
			t.stop();
		}
	}

	/**
	 * This inner stop method stops this data source only (it does
	 * not recursively stop its children).
	 */
	private void superStop()
	{
		super.stop();
	}
	
	/**
	 * Get the name of the data source.
	 */
	public String getName()
	{
		return _strName;
	}

	/**
	 * A nice simple set name command.
	 */
	public void setName(String str)
	{
		_strName = str;
	}

	/**
	 * Notify all of our listeners that an event has occurred with one of
	 * the composite elements.
	 */
	protected void notifyListeners(CompositeEvent event)
	{
		// The listener vector is transient and is null after deserialization until a listener is
		// added.
		if (_vecListeners == null)
			return;

		Enumeration e = _vecListeners.elements();
		while (e.hasMoreElements())
		{
		    iCompositeListener l = (iCompositeListener) e.nextElement();
			l.compositeEventOccurred(event);
		}
	}
	
	public void addCompositeListener(iCompositeListener l)
	{
		if (_vecListeners == null)
			_vecListeners = new FastVector();
		_vecListeners.addElement(l);
		// Only the new listener receives this event. Existing listeners are not told.
		CompositeEvent event = new CompositeEvent(this, null, 4);
		l.compositeEventOccurred(event);
	}

	public void removeCompositeListener(iCompositeListener l)
	{
		if (_vecListeners == null)
			_vecListeners = new FastVector();
		_vecListeners.removeElement(l);
	}

	/**
	 * Add an element listener to the composite.
	 * 
	 * <b>This TimedDataSource does nothing for this listener at this time.</b>
	 */
	public void addElementListener(iElementListener l)
	{
	}
	
	/**
	 * Remove an element listener to the composite.
	 * 
	 * <b>This TimedDataSource does nothing for this listener at this time.</b>
	 */
	public void removeElementListener(iElementListener l)
	{
	}
	
	/**
	 * Get the errors of all of the data samples, concatenated. If no errors
	 * occurred, an empty string is returned.
	 */
	public String getError()
	{
	    // Every sample is cast to URLStatistic. Samples with null errors add nothing, and an empty
	    // source gives an empty string.
	    TimeSeriesEnumeration tse = getDataVector();

		StringBuffer sb = new StringBuffer();
		while (tse.hasMoreElements())
		{
		    URLStatistic s = (URLStatistic) tse.nextElement();
			if (s.getErrors() != null)
				sb.append(s.getErrors());
		}

		return sb.toString();
	}
	
	/**
	 * Get the error or errors of the first sample after the given date, or
	 * of the last sample if there is none.
	 */
	public String getError(Date target)
	{
	    URLStatistic sOld = null;
		long lTargetTime = target.getTime();
		long lStartTime = 0;

	    TimeSeriesEnumeration tse = getDataVector();
		while (tse.hasMoreElements())
		{
		    URLStatistic s = (URLStatistic) tse.nextElement();
			// lStartTime is used only for the printed relative date, not for the comparison.
			if (lStartTime == 0)
				lStartTime = tse.getTime();
			long lFoundTime = s.getTime();
			Date foundDate = new Date(lFoundTime-lStartTime);
			System.out.println("Found Date: " + foundDate.toString());

			System.out.println("Target: " + lTargetTime);
			System.out.println("Found: " + lFoundTime);

			// Absolute sample times are compared, and only a time strictly after the target
			// matches. With no samples, the result is an empty string.
			if (lFoundTime > lTargetTime)
				return s.getErrors();
			sOld = s;
		}

		if (sOld != null)
			return sOld.getErrors();
		return "";
	}

	/**
	 * Get the error that is at the given index.
	 */
	public String getError(int index)
	{
		int i = 0;
	    TimeSeriesEnumeration tse = getDataVector();
		while (tse.hasMoreElements())
		{
		    URLStatistic s = (URLStatistic) tse.nextElement();
			// An index outside the samples gives an empty string.
			if (i++ == index)
				return s.getErrors();
		}
		return "";
	}
	
	/**
	 * Get the total number of errors that occured in the duration that this
	 * data source has been collecting data.
	 */
	public int getNumErrors()
	{
		return _iNumErrors;
	}

	/**
	 * Increment the number of errors.
	 */
	protected void incErrors()
	{
		_iNumErrors++;
	}
	
	public String toString(int level)
	{
		StringBuffer buffer = new StringBuffer();
		
		// Indent by level...
		for (int i = 0; i < level; i++)
			buffer.append("    ");
		// Each level indents four spaces, and data values go two steps deeper. Example: level 1
		// gives 4 spaces for the name and 12 for values.
		String space1 = buffer.toString();
		
		// Indent two more steps..
		buffer.append("    ");
		buffer.append("    ");
		String space2 = buffer.toString();
		buffer.setLength(0);
		
		// Name and offset
		buffer.append(space1);
		buffer.append(getName());
		buffer.append(", sample offset = ");
		buffer.append(_offset);
		buffer.append('\n');

		// Samples
		int max = length();
		if (max > 0)
		{
			buffer.append(space1);
			buffer.append("    data values:\n");
		}
		for (int i = 0; i < max; i++)
		{
		    Timed stat = (Timed) elementAt(i);
			buffer.append(space2);
			buffer.append(stat.toString());
			buffer.append('\n');
		}
		
		// Children!
		Enumeration children = getChildren();
		if (children.hasMoreElements())
		{
			buffer.append(space1);
			buffer.append("    children:\n");
		}
		while (children.hasMoreElements())
		{
		    TimedDataSource child = (TimedDataSource) children.nextElement();
			// Children print at level + 2, so a child's name lines up with its parent's data
			// values.
			buffer.append(child.toString(level+2));
			buffer.append('\n');
		}
		
		return buffer.toString();
	}
	
	public String toString()
	{
		return toString(0);
	}

	private FastVector _vecChildren = new FastVector();
	private transient FastVector _vecListeners = new FastVector();
	private String _strName = "";
	static final long serialVersionUID = -6569958356458290207L;

	/**
	 * The total number of errors that this data source has seen.
	 */
	private int _iNumErrors = 0;

	/**
	 * The resolution that the data was collected at, where applicable.
	 */
	private int _iDataResolution = 0;

	/**
	 * The offset of the data of this source, kept in sync with the samples
	 * that have been extracted from it.
	 */
	protected int _offset = 0;
}
