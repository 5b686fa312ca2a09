package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;

import java.util.Enumeration;

/**
 * SetTestResults is used to import old results.
 */
public class SetTestResults extends Set 
{
	/**
	 * Fixed so that serialized result sets stay readable. Changing it breaks reading existing
	 * files.
	 */
	static final long serialVersionUID = -2183559708871186382L;

	public SetTestResults()
	{
		
	}
	
	/**
	 * Import the contents of the generic set into this one. To belong in this
	 * set, each item in the set must be a ProfileTest. If any of the items are
	 * not ProfileTest, an IllegalArgumentException is raised.
	 */
	public SetTestResults(Set result_list)
	{
		// On the first element that is not a ProfileTest the import stops with an exception, and
		// no partly built set is returned.
		Enumeration results = result_list.elements();
		while (results.hasMoreElements())
		{
			Object o = results.nextElement();
			if (!(o instanceof ProfileTest))
			{
				String message = "SetTestResults(Set) - unexpected element when importing " +
									  		"2.3(and earlier) file - expected a ProfileTest, " +
									  		"found a " + o.getClass().getName();
				Debug.log.out(message);
				throw new IllegalArgumentException(message);
			}
			addElement(o);
		}
	}
	
	/**
	 * Only the first result whose name equals the given one is returned, or null when none does.
	 */
	public ProfileTest getResult(String name)
	{
		Enumeration results = elements();
		while (results.hasMoreElements())
		{
			ProfileTest result = (ProfileTest) results.nextElement();
			if (result.getName().equals(name))
				return result;
		}
			
		return null;		
	}
}
