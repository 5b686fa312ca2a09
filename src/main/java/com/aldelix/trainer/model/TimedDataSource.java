/*
 * Models a tree of time series nodes: each node keeps its own timed samples through TimeSeries
 * plus an ordered list of child nodes, and every child is cast to TimedDataSource, so the tree
 * must hold only this type. Adding or removing a child sends a CompositeEvent to the registered
 * composite listeners. Lifecycle and configuration calls (start, stop, setPlannedDuration,
 * setDataResolution, clearData) run on this node first or last and then recurse through the
 * children. extractData pulls samples out of a matching source tree and records where they began
 * in _offset; merge later folds such a tree back into a node whose offset is 0, position by
 * position.
 */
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
 * @deprecated
 */
public 
@Deprecated
class TimedDataSource extends TimeSeries implements Serializable,
		iComposite, iElement {
	public TimedDataSource(String strName) {
		setName(strName);
	}

	public Enumeration getChildren() {
		return _vecChildren.elements();
	}

	public iComposite childAt(int i) {
		return (iComposite) _vecChildren.elementAt(i);
	}

	public int indexOf(iComposite i) {
		return _vecChildren.indexOf(i);
	}

	public int getOffset() {
		return _offset;
	}

	public void add(iComposite i) {
		_vecChildren.addElement(i);
		// Event code 1 goes with both add overloads and code 2 with remove; listeners see the
		// event after the child list has already changed.
		notifyListeners(new CompositeEvent(this, i, 1));
	}

	public void add(iComposite c, int i) {
		_vecChildren.insertElementAt(c, i);
		notifyListeners(new CompositeEvent(this, c, 1));
	}

	public int getCompositeSize() {
		return _vecChildren.size();
	}

	public void remove(iComposite i) {
		_vecChildren.removeElement(i);
		notifyListeners(new CompositeEvent(this, i, 2));
	}

	public void setPlannedDuration(long l) {
		super.setPlannedDuration(l);
		Enumeration e = getChildren();
		while (e.hasMoreElements()) {
			// Each child's own override then recurses, so one call sets the duration on the whole
			// subtree.
			TimedDataSource t = (TimedDataSource) e.nextElement();
			t.setPlannedDuration(l);
		}
	}

	public int getDataResolution() {
		return _iDataResolution;
	}

	public void setDataResolution(int resolution) {
		_iDataResolution = resolution;

		for (int i = 0; i < _vecChildren.size(); i++) {
			TimedDataSource child = (TimedDataSource) _vecChildren
					.elementAt(i);
			child.setDataResolution(resolution);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// super.clone gives a shallow copy, so the child list is replaced below with recursively
		// cloned children. Without that, the clone and the original would share one child list.
		TimedDataSource tds = (TimedDataSource) super.clone();

		tds._vecChildren = new FastVector(_vecChildren.size());
		for (int i = 0; i < _vecChildren.size(); i++) {
			TimedDataSource child = (TimedDataSource) _vecChildren
					.elementAt(i);
			tds._vecChildren.addElement(child.clone());
		}
		// _vecListeners is transient, so a deserialized node has it null. The clone then keeps
		// whatever super.clone copied.
		if (_vecListeners != null)
			tds._vecListeners = (FastVector) _vecListeners.clone();
		tds._strName = _strName;
		tds._iNumErrors = _iNumErrors;
		tds._iDataResolution = _iDataResolution;
		tds._offset = _offset;
		return tds;
	}


	public void clearData() {
		Enumeration e = getChildren();

		while (e.hasMoreElements()) {
			TimedDataSource child = (TimedDataSource) e
					.nextElement();
			// Children are cleared before this node's own samples.
			child.clearData();
		}

		super.clearData();
	}

	/*
	 * This method extracts data from the source data structure and places it
	 * into itself
	 */
	public void extractData(TimedDataSource source) {
		// The samples extracted from the source become this node's data. This node's _offset
		// records the source offset they started at, and the source offset then moves past them.
		// Example: a source at offset 0 that yields 5 samples gives this node offset 0 and leaves
		// the source at 5, so the next extraction starts at 5.
		_vec = source.extractSamples(_vec);
		_offset = source._offset;
		source._offset += _vec.size();

		Enumeration children = getChildren();
		Enumeration source_children = source.getChildren();

		// Children are paired by position and the loop is driven by the source's children, so this
		// node needs at least as many children, in the same order.
		while (source_children.hasMoreElements()) {
			TimedDataSource child = (TimedDataSource) children
					.nextElement();
			TimedDataSource source_child = (TimedDataSource) source_children
					.nextElement();

			child.extractData(source_child);
		}

		return;
	}

	public void merge(TimedDataSource tds) {
		// Only a node whose own offset is 0 can take merges; any other node logs the problem and
		// returns unchanged.
		if (_offset > 0) {
			Debug.log
					.out("Big error...cannot merge into a TDS with an offset > 0; offset = "
							+ _offset);
			return;
		}

		int offsetFrom = tds.getOffset();
		int sizeFrom = tds.length();

		int sizeTo = length();

		for (int i = 0; i < sizeFrom; i++) {
			// The incoming sample lands at its position in the full series. Example: tds offset 5
			// with 3 samples and this length 6 means i=0 merges into index 5, and i=1 and i=2 are
			// appended.
			int indexInto = i + offsetFrom;
			if (indexInto < sizeTo) {
				// Merge
				iStatistic statOld = (iStatistic) elementAt(indexInto);
				iStatistic statNew = (iStatistic) tds.elementAt(i);
				statOld.merge(statNew);
			} else {
				Timed stat = tds.elementAt(i);

				long lTime = 0;
				// Each appended sample becomes the new last value, so times step forward one
				// resolution at a time. With resolution 1000 and a last time of 10000, appends get
				// 11000, 12000 and so on. An empty series starts counting from getStartTime.
				Timed element = getLastValue();
				if(element == null){
					lTime = getStartTime();
				}else{
					lTime = element.getTime();	
				}
				if(stat instanceof URLStatistic){
			    	URLStatistic ustat = (URLStatistic)stat;
			        // A URLStatistic gets the previous time, set before it is advanced by the
			        // resolution.
			        ustat.setLastTime(lTime);		    	
			    }

				long lTimeInterval = getDataResolution();
				lTime += lTimeInterval;
				stat.setTime(lTime);

				// Append
				add(stat);
			}
		}

		// Only children present in both trees are merged, paired by index; extra children on
		// either side are left alone.
		int size = Math.min(getCompositeSize(), tds.getCompositeSize());
		for (int i = 0; i < size; i++) {
			TimedDataSource tdsOld = (TimedDataSource) childAt(i);
			TimedDataSource tdsNew = (TimedDataSource) tds.childAt(i);
			tdsOld.merge(tdsNew);
		}
	}

	public void start(long time) {
		super.start(time);
		Enumeration e = getChildren();
		while (e.hasMoreElements()) {
			TimedDataSource t = (TimedDataSource) e
					.nextElement();
			t.start(time);
		}
	}

	public void stop() {
		// Runs the inherited stop for this node before stopping each child.
		superStop();
		Enumeration e = getChildren();
		while (e.hasMoreElements()) {
			TimedDataSource t = (TimedDataSource) e
					.nextElement();
			t.stop();
		}
	}

	private void superStop() {
		super.stop();
	}

	public String getName() {
		return _strName;
	}

	public void setName(String str) {
		_strName = str;
	}

	/*
	 * BEGIN implementation of iComposite
	 */
	protected void notifyListeners(CompositeEvent event) {
		// The listener vector is transient and null after deserialization, so there is then no one
		// to notify.
		if (_vecListeners == null) {
			return;
		}
		Enumeration e = _vecListeners.elements();

		iCompositeListener l;
		while (e.hasMoreElements()) {
			l = (iCompositeListener) e.nextElement();
			l.compositeEventOccurred(event);
		}
	}

	public void addCompositeListener(iCompositeListener l) {
		if (_vecListeners == null) {
			_vecListeners = new FastVector();
		}
		_vecListeners.addElement(l);

		// Only the newly added listener gets this event with code 4 and a null child, straight
		// away on registration.
		CompositeEvent event = new CompositeEvent(this, null, 4);
		l.compositeEventOccurred(event);
	}

	public void removeCompositeListener(iCompositeListener l) {
		if (_vecListeners == null) {
			_vecListeners = new FastVector();
		}
		_vecListeners.removeElement(l);
	}

	/*
	 * END implementation of iComposite
	 */

	public void addElementListener(iElementListener l) {
	}

	/**
	 * Element listeners are ignored; this class reports changes only through composite listeners.
	 */
	public void removeElementListener(iElementListener l) {
	}

	public String getError() {
		// Joins the non-null error strings of every sample in time order, with no separator; every
		// sample must be a URLStatistic.
		StringBuffer sb = new StringBuffer();
		TimeSeriesEnumeration tse = getDataVector();
		while (tse.hasMoreElements()) {
			URLStatistic s = (URLStatistic) tse.nextElement();
			if (s.getErrors() != null)
				sb.append(s.getErrors());
		}
		return sb.toString();
	}

	public String getError(Date target) {
		URLStatistic sOld = null;

		// Returns the errors of the first sample whose time is strictly later than the target. If
		// none is later, it returns the last sample's errors, and an empty series gives "".
		// lStartTime is used only for the printed relative date.
		long lTargetTime = target.getTime();

		long lStartTime = 0;
		TimeSeriesEnumeration tse = getDataVector();
		while (tse.hasMoreElements()) {
			URLStatistic s = (URLStatistic) tse.nextElement();

			if (lStartTime == 0)
				lStartTime = tse.getTime();

			long lFoundTime = s.getTime();
			Date foundDate = new Date(lFoundTime - lStartTime);
			System.out.println("Found Date: " + foundDate.toString());
			System.out.println("Target: " + lTargetTime);
			System.out.println("Found: " + lFoundTime);

			if (lFoundTime > lTargetTime)
				return s.getErrors();

			sOld = s;
		}

		if (sOld != null)
			return sOld.getErrors();

		return "";
	}

	public String getError(int index) {
		// Counts samples from zero; an index that is negative or past the end returns "".
		int i = 0;

		TimeSeriesEnumeration tse = getDataVector();

		while (tse.hasMoreElements()) {
			URLStatistic s = (URLStatistic) tse.nextElement();
			if (i++ == index) {
				return s.getErrors();
			}
		}
		return "";
	}

	public int getNumErrors() {
		return _iNumErrors;
	}

	protected void incErrors() {
		_iNumErrors++;
	}

	private FastVector _vecChildren = new FastVector();

	private transient FastVector _vecListeners = new FastVector();

	private String _strName = "";

	static final long serialVersionUID = -6569958356458290207L;

	private int _iNumErrors = 0;
	private int _iDataResolution = 0;
	protected int _offset = 0;

	public String toString(int level) {
		// Each level adds four spaces. The node line uses level indentation and data values use
		// level+2, so at level 1 the name gets 4 spaces and values get 12. Children print at
		// level+2.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < level; ++i) {
			buffer.append("    "); // 4 spaces
		}
		String space1 = buffer.toString();
		buffer.append("    ").append("    "); // level+2 indentation; will be
		// used for data elements
		String space2 = buffer.toString();

		buffer.setLength(0);
		buffer.append(space1);
		buffer.append(getName());
		buffer.append(", sample offset = ").append(_offset);
		buffer.append('\n');

		int max = length();
		if (max > 0) {
			buffer.append(space1);
			buffer.append("    data values:\n");
		}
		for (int i = 0; i < max; ++i) {
			Timed element = elementAt(i);
			buffer.append(space2);
			buffer.append(element.toString());
			buffer.append('\n');
		}
		Enumeration children = getChildren();
		if (children.hasMoreElements()) {
			buffer.append(space1);
			buffer.append("    children:\n");
		}
		while (children.hasMoreElements()) {
			TimedDataSource child = (TimedDataSource) children.nextElement();
			buffer.append(child.toString(level + 2));
			buffer.append('\n');
		}

		return buffer.toString();
	}

	public String toString() {
		return toString(0);
	}

}
