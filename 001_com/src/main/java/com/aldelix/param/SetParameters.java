/*
 * Holds DataSet objects in the list inherited from Set and finds them by name. getDataSet does a
 * linear search, and getNextDataSetName and getParamID both build on it. createProviders passes a
 * snapshot of all sets, in list order, to ParameterSetProvider.
 */
package com.aldelix.param;

import com.aldelix.model.Set;
import com.aldelix.util.DebugProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class SetParameters extends Set implements Serializable
{
    @Override
    public synchronized void removeAll()
    {
        super.removeAll();
    }

	/**
	 * Returns the first element whose getName equals strName. A null name, null elements and no
	 * match all lead to null rather than an exception.
	 */
	public synchronized DataSet getDataSet(String strName)
    {
        if(strName == null)
        {
            return null;
        }

        int num_sets = size();

        for(int i = 0; i < num_sets; i++)
        {
            DataSet ds = (DataSet)elementAt(i);

            if(ds != null)
            {
                if(strName.equals(ds.getName()))
                {
                    return ds;
                }
            }
        }

        return null;
    }

    public Enumeration getDataSets()
    {
        return elements();
    }

    //------------------------------------------------------------------------
	public ParameterSetProvider[] createProviders(int number)
    {
    	return ParameterSetProvider.createProviders(Arrays.asList(getDataSetArray()), number);
    }

	/**
	 * Copies the elements in list order. Each one is cast to DataSet, so an element of another
	 * type raises ClassCastException.
	 */
	private DataSet[] getDataSetArray()
	{
		DataSet[] sets = new DataSet[size()];
		for(int i = 0; i < sets.length; i++)
		{
			sets[i] = (DataSet)elementAt(i);
		}

		return sets;
	}
    //------------------------------------------------------------------------
    public String getNextDataSetName()
    {
        // Tries DataSet1, DataSet2 and so on, and returns the first unused name, so gaps are
        // filled: with DataSet1 and DataSet3 present it returns DataSet2.
        for(int i = 1; ; i++)
        {
            String strName = "DataSet" + i;

            if(getDataSet(strName) == null)
            {
                return strName;
            }
        }
    }

    public void addParameters(DataSet ds)
    {
        addElement(ds);
    }

    public void removeParameters(DataSet ds)
    {
        removeElement(ds);
    }
    //--------------------------------------------------------------------
    public ParamID getParamID(String strDataSetName, String strFieldName)
    {
        // An unknown data set name yields null before any field lookup is tried.
        DataSet ds = getDataSet(strDataSetName);

        if(ds == null)
        {
            return null;
        }

        return ds.getParamID(strFieldName);
    }
    //---------------------
    private Hashtable _hashIterators = new Hashtable();
    //---------------------
    static final long serialVersionUID = -6643778667871346801L;
    public static boolean _debug_upgrade =
        DebugProperties.getDebugState("SetParameters.upgrade");
}
