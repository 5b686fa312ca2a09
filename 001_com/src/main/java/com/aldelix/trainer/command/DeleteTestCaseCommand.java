package com.aldelix.trainer.command;

import com.aldelix.model.iElement;
import com.aldelix.model.iSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SetLoadProfiles;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Remove a test case from a repository
 */
public class DeleteTestCaseCommand extends SetDeleteCommand
{
	private SetLoadProfiles _profiles = null;


	public DeleteTestCaseCommand(iSet s, int[] indexes, SetLoadProfiles profiles) {
		super(s, indexes);
		setUndoable(true);
		_profiles = profiles;
	}
    
	
	// Enumerates the load profiles in the repository and removes the test case from any profile using it.  If
  // the test case is removed from the repository, it is also removed from all its load profiles.
	@Override
    protected void delete(Object o)
	{
		Enumeration e = _profiles.elements();
		HTTPTestCase testcase = (HTTPTestCase)o;
		while ( e.hasMoreElements() )
		{
			((LoadProfile)e.nextElement()).commandRemove(testcase, _configurations);
		}
		
		// The test case is detached from every profile before it leaves the set.
		super.delete(testcase);
	}

	
	/**
	 * Shared by all test cases deleted by this command. restore picks out entries by test case.
	 */
	private List<LoadProfile.TestCaseConfiguration> _configurations = new ArrayList< >(5);
	
	@Override
    protected void restore(iElement testcase)
	{
		// The test case goes back into the set before its profile configurations are restored, the
		// reverse of delete.
		super.restore(testcase);
		
		for (Iterator<LoadProfile.TestCaseConfiguration> i = _configurations.iterator(); i.hasNext();)
		{
			LoadProfile.TestCaseConfiguration config = (LoadProfile.TestCaseConfiguration)i.next();
			if ( testcase.equals( config.getTestCase() ) )
			{
				config.restore();
				// Removing through the iterator avoids ConcurrentModificationException. It also
				// drops restored entries so they are not restored twice.
				i.remove();
			}
		}
	}
	

  @Override
  public boolean referencesObject(Object o)
  {
    if ( super.referencesObject(o) )
    {
      return true;
    }

    for (LoadProfile.TestCaseConfiguration tcc : _configurations)
    {
      // Configurations still held count as references.
      if ( tcc.holdsReferenceTo(o) )
      {
        return true;
      }
    }

    return false;
  }
}
