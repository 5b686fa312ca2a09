package com.aldelix.param;

import com.aldelix.model.Set;
import com.aldelix.util.DebugProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * Collects multiple DataSet parameters together.
 */
public class SetParameters extends Set  implements Serializable {

	public synchronized void removeAll() {
		super.removeAll();
}

	/**
	 * Linear search; with duplicate names the first one added wins. A null name or null element
	 * never matches.
	 */
	public synchronized DataSet getDataSet(String strName) {
		int      i, num_sets;
		DataSet ds;

		if(strName == null) return null;
		num_sets = size();
		for (i = 0; i < num_sets; i++) {
			ds = (DataSet) (elementAt(i));
			if (ds != null && strName.equals(ds.getName())) {
				return (ds);
			}
		}
		return null;
	}

	public Enumeration getDataSets() {
		return elements();
	}
	
	/**
	 * Creates the given number of row providers over these data sets.
	 */
	public ParameterSetProvider[] createProviders(int number) {
		// Works on a snapshot of the data sets present at the time of the call.
		return ParameterSetProvider.createProviders(Arrays.asList(getDataSetArray()), number);
	}
	
	private DataSet[] getDataSetArray() {
		DataSet[] sets = new DataSet[size()];
		for(int i=0; i < sets.length; ++i) {
			// Every element must be a DataSet or the cast fails.
			sets[i] = (DataSet)elementAt(i);
		}
		return sets;
	}

	
	/**
	 * Generates the next unused data set name
	 */
	public String getNextDataSetName() {
		String name;
		int index = 1;
		do {
			// First free name wins, so gaps are reused: with only DataSet2 present this returns
			// DataSet1.
			name = "DataSet" + index++;
		} while(getDataSet(name) != null);
		return name;
	}

	/**
	 * Add the data set / parameters to the set
	 * @param strt	new datatset
	 */
	public void addParameters(DataSet strt) {
		// Names are not checked, so a duplicate name is hidden behind the earlier data set.
		addElement(strt);
	}

	/**
	 * Remove the parameters / data set from this collection
	 */
	public void removeParameters(DataSet parameters)
	{
		removeElement(parameters);
	}

	/** 
	 * Looks up the ParamID of a field in the named DataSet.
	 * @return The ParamID or null if the DataSet or ParamID could not be found.
	*/
	public ParamID getParamID (String dataset_name, String field_name) {
		DataSet dataset = getDataSet(dataset_name);
		if(dataset == null) return null;
		return dataset.getParamID(field_name);
	}

	
	private Hashtable _hashIterators = new Hashtable();
	
    static final long serialVersionUID = -6643778667871346801L;

	/* debug_property */
	public static boolean _debug_upgrade = DebugProperties.getDebugState("SetParameters.upgrade");

}
