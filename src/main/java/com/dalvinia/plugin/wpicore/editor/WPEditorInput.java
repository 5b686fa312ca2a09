package com.dalvinia.plugin.wpicore.editor;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.plugin.wpicore.editors.WPInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.Iterator;

import org.apache.commons.collections.ObservableList;
import org.eclipse.ui.IMemento;

/**
 * Editor input for one testcase, identified by "repositoryPath,testcaseName".
 */
public class WPEditorInput
				extends
				WPInput
{
	// memento constants for this input element
	public static final String		MEMENTO_KEY             = "WPEditorInput.MEMENTO";					
	/**
	 * Memento keys; changing them drops settings saved in earlier sessions.
	 */
	public static final String 		MEMENTO_COMPARISON	    = "WPEditorInput.COMPARISON";		        
	public static final String 		MEMENTO_SHOWING		    = "WPEditorInput.SHOWING";					
	public static final String		MEMENTO_PERCENTAGE	    = "WPEditorInput.PERCENTAGE";				
  public static final String		MEMENTO_SHOW_INTERCEPTS = "WPEditorInput.SHOWTXNINTERCEPTS"; 

	public static boolean _debug_progress = DebugProperties.getDebugState("WPEditorInput.progress");

	// the key settings for this editor input
	
	private String 		_tcname;     // the testcase in the testcase editor
	private String 		_reponame;   // the name of the repository that this tsc is contained in
	private String 		_showingTCName;
	private String 		_compTCName;
  /**
   * Starts from the tree view setting; a saved memento value overrides it.
   */
  private boolean   _show_intercepts = SystemProperties.getInstance().getShowInterceptsInEditor(); // default to same property as treeview
	
	//flag to indicate if we are showing the percentage button
	private Integer _percStatus = WPEditorConstants.PERC_DEFAULT;

	/**
	 * Makes a WPEditorInput for the given TC and repository
	 */
	public WPEditorInput(Object o_tc, Object o_rep)
	{
		super(o_tc, o_rep);
		HTTPTestCase tc = (HTTPTestCase)o_tc;
		Repository rep = (Repository)o_rep;
		_tcname = tc.getName();
		_reponame = rep.getFilePath();
		
		// readMemento splits this on ',' and keeps only the first two parts, so a comma inside
		// either name shifts the split.
		id = _reponame + "," + _tcname;
		_compTCName = null;
		_showingTCName = _tcname;
	}

	/**
	 * Used to create a WPEditorInput which has been saved to a memento.
	 * 
	 * @param memento
	 */
	@SuppressWarnings("boxing")
  public WPEditorInput(IMemento memento)
	{
		super(memento);

		try
		{
			// set the data from this memento
			id = _memento.getString(MEMENTO_KEY);
            // If both names are already known, the memento is not parsed.
            if(_tcname != null && _reponame != null)
            {
                return;
            }
            // readMemento clears both names before parsing, so a bad id leaves exists() false.
            readMemento();
            // Showing and percentage state are restored only if the id held a testcase name.
            if(_tcname != null)
               initializeFromMemento();
		} 
		catch (Exception ex)
		{
			Debug.log.out("WPEditorInput(IMemento memento) - ", ex);
		}
		// Read outside the try, so it applies even when parsing failed. A missing key keeps the
		// default.
		Boolean do_boolean = memento.getBoolean(MEMENTO_SHOW_INTERCEPTS);
		if (do_boolean != null)
		  _show_intercepts = do_boolean.booleanValue();
	}

    
	/**
	 * Reads in the data inside of the memento
	 */
	private void readMemento()
	{
		_tcname = null;
		_reponame = null;
		String[] comps = id.split(",");
		// For example, "/data/repo.wpt,Login" gives repository "/data/repo.wpt" and testcase
		// "Login". With fewer than two parts, both stay null.
		if (comps.length <= 1)
			return;
		_reponame = comps[0].toString();
		_tcname = comps[1].toString();
		_showingTCName = _memento.getString(MEMENTO_SHOWING);
		_compTCName = _memento.getString(MEMENTO_COMPARISON);
		// look for the testcase in the repository if it is loaded in the RepositoryManager
		if (RepositoryManager.getInstance() == null)
			return;
		// This search only logs a match and sets no fields. It stops after the first repository
		// whose path matches.
		boolean found = false;
		ObservableList repositories = RepositoryManager.getInstance().getRepositoryList();
		if (repositories.isEmpty())
		  return;
		Iterator repoit = repositories.iterator();
		Repository repo;
		while (repoit.hasNext() && !found)
		{
			repo = (Repository) repoit.next();
			if (repo.getFilePath().equals(_reponame))
			{
				found = true;
				// is there a testcase with the same name in the repo?
				for (Iterator iter = repo.getTestcaseList().iterator(); iter.hasNext();)
				{
					HTTPTestCase httptc = (HTTPTestCase) iter.next();
					if (httptc.getName().equals(_tcname))
					{
						if(_debug_progress)
							Debug.log.out("WPEditorInput(Memento) - Testcase set to " + httptc.getName());
					}
				}
			}
		}
		
	}

	/**
	 * Gets the id - the unique identifier to specify this testcase from the repository
	 * 
	 * @return Returns a String
	 */
	public String getId()
	{
	  // Rebuilt from the fields each time. After dispose() it yields "null,null".
	  return _reponame + "," + _tcname;
	}

	/**
	 * Gets the full filepath of the repository this testcase comes from.
	 */
	public String getRepoName()
	{
		return _reponame;
	}
	
	/**
	 * Gets the base testcase name that is being edited.
	 */
	public String getTcName()
	{
		return _tcname;
	}

	/**
	 * Gets the testcase being edited by the editor (not necessarily from the replay)
	 */
	public HTTPTestCase getTestCase()
	{
	  return lookupTestcase(_tcname);
	}

	/**
	 * Gets the repository for this testcase
	 */
	public Repository getRepository()
	{
		// Returns null when the repository is not loaded; callers such as lookupTestcase check for
		// this.
		return RepositoryManager.getInstance().getRepository(_reponame);
	}

  /**
   * Shows Intercept Transactions?
   */
  public boolean getShowIntercepts()
  {
    return _show_intercepts;
  }
  
  /**
   * Set Show Intercept Transactions?
   * @param show - 
   */
  public void setShowIntercepts(boolean show)
  {
    _show_intercepts = show;
  }
	/**
	 * Sets the comparison testcase (this is the base testcase)
	 */
	public void setComparisonTestcase(HTTPTestCase tc)
	{
		// A null argument clears the comparison.
		if (tc != null)
			_compTCName = tc.getName();
		else
			_compTCName = null;
	}
	
	/**
	 * Sets the testcase in the editor that we're showing
	 */
	public void setShowingTestcase(HTTPTestCase showing)
	{
		// A null testcase or a null name keeps the previous showing name.
		if (showing == null)
		{
			Debug.log.out("WPEditorInput.setShowingTestcase - null TC");
			return;
		}
		if (_debug_progress)
		{
			Debug.log.out("WPEditorInput.setShowingTestcase - set to " + showing.getName());
		}
		if (showing.getName() != null)
			_showingTCName = showing.getName();
		else
			Debug.log.out("WPEditorInput.setShowingTestcase - null TC name" +showing.toString());
	}

	public void setData(HTTPTestCase tc, Repository repo)
	{
		if (_debug_progress)
			Debug.log.out("WPEditorInput.setData() - tc: " + tc.getName() + " repo: " + repo.getFilePath() );
		_reponame = repo.getFilePath();
		_tcname = tc.getName();
		id = _reponame + "," + _tcname;
		// this is the case of a user double -clicking on a testcase for the first time from the model navigator
		// the only way to get the editor to load the correct testcase is to do the load
		// from the memento, make sure the memento is up to date
		if (_memento != null)
		{
			// readMemento re-derives both names from id, so the values given here are set again after it.
			readMemento();
			_reponame = repo.getFilePath();
			_tcname = tc.getName();
			initializeFromMemento();
		}
	}

	/**
	 * Checks to see if the input actually exists. that is, the testcase is set.
	 */
	public boolean exists()
	{
		if (_tcname == null || _reponame == null)
			return false;
		return true;
	}

	/**
	 * 
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	public String getName()
	{
		if (_tcname == null)
			return "";
		return _tcname;
	}

	/**
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	public String getToolTipText()
	{
		Repository repo = getRepository();
		// The read-only line is added only when the repository is loaded and not write-enabled.
		if (repo != null && !repo.isWriteEnabled())
		{
			return TextFactory.getText("Testcase:")+ " " + this.getTcName() +
			   	   "\n" + TextFactory.getText("Repository:") + " " + getShortRepoName() +
			   	   "\n" + TextFactory.getText("ReadOnly1");
		}
		return TextFactory.getText("Testcase:")+ " " + this.getTcName() +
	   	   "\n" + TextFactory.getText("Repository:") + " " + getShortRepoName();
	}

	/**
	 * @see org.eclipse.ui.IPersistableElement#getFactoryId()
	 */
	public String getFactoryId()
	{
		// Must equal WPEditorInputFactory.ID so the input can be restored from the memento.
		return WPEditorInputFactory.ID;
	}

	/**
	 * @see org.eclipse.ui.IPersistableElement#saveState(org.eclipse.ui.IMemento)
	 */
	@SuppressWarnings("boxing")
  public void saveState(IMemento memento)
	{
		// The key and comparison are written before the TestManager save-exception check. When
		// that check throws, showing, percentage and intercepts are not saved.
		try
		{
			// save the standard info
			memento.putString(MEMENTO_KEY, getId());

            // put in the comparison 
			if (_compTCName != null)
			{
				memento.putString(MEMENTO_COMPARISON, _compTCName);
				if(_debug_progress)
					Debug.log.out("WPEditorInput.saveState() - comparison testcase saved: "+_compTCName);
			}

            //if the test manager asks for a save exception, throw one
            if(TestManager.getInstance().getSaveException())
              throw new IllegalArgumentException();

            // put in the replay testcase
			if (_showingTCName != null)
			{
				memento.putString(MEMENTO_SHOWING, _showingTCName);
				if(_debug_progress)
					Debug.log.out("WPEditorInput.saveState() - showing testcase saved: "+_showingTCName);
			}
			
			memento.putInteger(MEMENTO_PERCENTAGE, _percStatus);
			memento.putBoolean( MEMENTO_SHOW_INTERCEPTS, _show_intercepts );
		}
		catch (Exception ex)
		{
			Debug.log.out("WPEditorInput.saveState() -", ex);
		}
		if(_debug_progress)
			Debug.log.out("WPEditorInput.saveState() - saved showingPercentage: "+_percStatus);
	}

	/**
	 * Should only be used if the repository refreshes its testcases in memory and the editor input needs to 
	 * be updated.
	 */
	public void setTestcaseName(String newname)
	{
		//update the showing tcname if needed
		if(_showingTCName == null || _showingTCName.equals(_tcname))
			_showingTCName = newname;
		
		// The showing name follows the rename only when it was the base testcase; a replay name is
		// left as it is.
		_tcname = newname;
		// Keeps id in step with getId().
		id = _reponame + "," + _tcname;
	}

	/**
	 * Gets the comparison testcase, this is what everything is being compared against.
	 */
	public HTTPTestCase getComparisonTestcase()
	{
		return findCompTestcase();
	}

	/**
	 * Gets the testcase being displayed from the testcase.
	 */
	public HTTPTestCase getShowingTestcase()
	{
		// Returns the base testcase, or the replay whose name matches, or null if neither matches.
		if (_showingTCName == null || _showingTCName.equals(_tcname))
			return lookupTestcase(_tcname);

		HTTPTestCase tc = lookupTestcase(_tcname);
		if (tc == null)
			return null;
		
		// look for replays and get the right replay
		int numreplay = tc.getNumberReplays();
		for (int i = 0; i < numreplay; i++)
		{
			if (tc.getReplayTestcase(i).getName().equals(_showingTCName))
			{
				return tc.getReplayTestcase(i);
			}
		}
		return null;
	}

	/**
	 * Finds the testcase that is being showed in from this editor, either the base testcase or one of its replays.
	 */
	private void findShowingTestcase()
	{
		if (_showingTCName != null && _showingTCName.equals(_tcname))
		{
			HTTPTestCase tc = lookupTestcase(_tcname);
			if (tc != null)
				setShowingTestcase(tc);
			return;
		}
		if (_showingTCName != null)
		{
			HTTPTestCase tc = lookupTestcase(_tcname);
			if (tc == null)
				return;
			
			// look for replays and get the right replay
			int numreplay = tc.getNumberReplays();
			for (int i = 0; i < numreplay; i++)
			{
				// There is no break, so if names repeat, the last matching replay wins.
				if (tc.getReplayTestcase(i).getName().equals(_showingTCName))
				{
					setShowingTestcase(tc.getReplayTestcase(i));
				}
			}

		}
	}
	
	/**
	 * Gets the testcase with the given name from the repository and returns it.
	 * Returns null if nothing is found.
	 * @param id
	 */
	private HTTPTestCase lookupTestcase(String id)
	{
		// With no loaded repository or a null name, the result is null.
		Repository repo = getRepository();
		if (repo == null)
			return null;
		
		// look for the base testcase
		if (id != null)
		{
			return repo.getTestCase(id);
		}
		return null;
	}

	/**
	 * Finds the testcase to use as the comparison testcase and returns it.
	 * It looks through the base testcase and its replays to make sure that the testcase with the target
	 * name still exists. If not, this returns null.
	 */
	private HTTPTestCase findCompTestcase()
	{
		HTTPTestCase tc = lookupTestcase(_tcname);
		
		//double check to make sure it's real! The compTestcase can be long gone from the testcase
		HTTPTestCase ctc = null;
		// The comparison may be the base testcase itself or one of its replays. A name matching
		// neither yields null.
		if (_compTCName != null && _compTCName.equals(_tcname))
		{
			ctc = lookupTestcase(_tcname);
			if(_debug_progress)
				Debug.log.out("WPEditorInput.findCompTestcase() - Comparison Testcase set to "+_compTCName);
		}
		else if (_compTCName != null && tc != null)
		{
			// look for replays and get the right replay
			int numreplay = tc.getNumberReplays();
			for (int i = 0; i < numreplay; i++)
			{
				if (tc.getReplayTestcase(i).getName().equals(_compTCName))
				{
					ctc = tc.getReplayTestcase(i);
					if(_debug_progress)
						Debug.log.out("WPEditorInput.findCompTestcase() - Comparison Testcase set to "+_compTCName);
				}
			}
		}
		
		return ctc;
	}
	
	private void setupPercentage()
	{
		Integer item = _memento.getInteger(MEMENTO_PERCENTAGE);
		// A missing key falls back to PERC_DEFAULT.
		if (item != null)
			_percStatus = item;
		else
			_percStatus = WPEditorConstants.PERC_DEFAULT;
		
		if(_debug_progress)
		    Debug.log.out("WPEditorInput.setupPercentage() - "+_percStatus);
	}
	
	/**
	 * Once set, the state never returns to PERC_DEFAULT.
	 */
	public void setPercentage(boolean showing)
	{
		if (showing)
			_percStatus = WPEditorConstants.PERC_ON;
		else
			_percStatus = WPEditorConstants.PERC_OFF;
	}
	
	public Integer getPercentage()
	{
		return _percStatus;
	}
	
	private void initializeFromMemento()
	{
		//set the showing testcase
		findShowingTestcase();

        //find the percentage if from last session
		setupPercentage();
		
	}

	/**
	 * After this, exists() is false and getShortRepoName() fails.
	 */
	public void dispose()
	{
		_compTCName = null;
		_reponame = null;
		_showingTCName = null;
		_tcname = null;
	}

	/**
	 * Returns the short name of the repository of this editorinput
	 */
	public String getShortRepoName()
	{
		// Uses the platform separator. "/data/repos/main.wpt" gives last '/' at 11, remove = 12,
		// result "main.wpt". With no separator, remove is 0 and the whole path is returned.
		int remove = _reponame.lastIndexOf( System.getProperty("file.separator")) + 1;
		if (remove < _reponame.length())
		{
			return _reponame.substring(remove, _reponame.length());
		}
		return _reponame;
	}
	
	
	
	
}
