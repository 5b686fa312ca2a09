package com.aldelix.trainer.model;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.repository.storage.UuidItemId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * an object that is attached to HTTPTestCase structures to maintain replay data.
 */
public class HTTPTestCaseReplay implements Serializable, RepositoryItemReferrer
{
    /**
     * this is the id of the object if storage is enabled.
     */
    private RepositoryItemID _id;

    private final HTTPTestCase _testcase;
	
	private final HTTPTestCase _parent;
	
	private String _replay_log;
	
	/**
	 * this field is only used for historical purposes.  It corresponds to the old storage system
	 * for load tester results.
	 */
	@Deprecated
	private ProfileTest _results;
	
	/**
	 * Replaces the deprecated _results.
	 */
	private LoadtestResult _result;

	/**
	 * Each recorded transaction mapped to the transaction that replayed it.
	 */
	private HashMap<HttpTransaction,HttpTransaction> _replay_map = new HashMap<HttpTransaction,HttpTransaction>();
	
    // serialization info for this class.
    static private final long serialVersionUID = 7260262652456644247L;
	
	/**
	 * construct this class from its parts
	 * 
	 * @param replay
	 * @param parent
	 */
	public HTTPTestCaseReplay(HTTPTestCase replay, HTTPTestCase parent)
	{
		if (replay == null) {
			Debug.log.out("HTTPTestCaseReplay.getTestcase() - aaahhhhhh");
		}
		// A null replay is only logged, not rejected, so getTestcase can still return null.
		this._testcase = replay;
		this._parent = parent;
	}
	
	/**
	 * @return the result of the replay and/or parse, or null if not performed
	 */
	public HTTPTestCase getTestcase()
	{
		if (_testcase == null) {
			Debug.log.out("HTTPTestCaseReplay.getTestcase() - aaahhhhhh");
		}
		return _testcase;
	}
	
	public HTTPTestCase getParent()
	{
		return _parent;
	}

	/**
	 * @return the log information from the replay agent.
	 */
	public String getReplayLog()
	{
		return _replay_log;
	}

	/**
	 * set the log information in the replay agent.
	 * 
	 * @param _replay_log
	 */
	public void setReplayLog(String _replay_log)
	{
		this._replay_log = _replay_log;
	}

	@Override
	public String getName()
	{
		return _testcase.getName();
	}

	@Deprecated
	public ProfileTest getOldResults()
	{
		return _results;
	}

	/**
	 * @return the errors reported for this test case, none while it has no result
	 */
	public List<com.aldelix.util.Error> getErrors()
	{
		if (getResult() == null)
			return Collections.emptyList();
		return getResult().getErrors();
	}

	/**
	 * get replay results for a test case, or null if replay hasn't been succesful
	 * 
	 * @return
	 */
	public LoadtestResult getResult()
	{
		return _result;
	}
	
	/**
	 * set the result of replay. deletes old data if set.
	 * 
	 * @param result
	 */
	public void setResult(LoadtestResult result)
	{
		// Clearing the deprecated _results means getOldResults returns null once a new result has
		// been set.
		_result = result;
		_results = null;
	}

	/**
	 * @return date when the test was started, or null if no replay has been
	 *         done.
	 */
	public Date getStartTime()
	{
		if (_result != null) {
			
			// The result's start time takes precedence. The test case's own start time is used
			// only when there is no result or the result's time fails the validity check.
			long lt_result_start = _result.getStartTime();
			
			if (DateUtil.isValidCreationDateForLoadTesterObject(lt_result_start)) return new Date(lt_result_start);
		}
			
		long tctimestamp = _testcase.getStartTime();
		
		if (DateUtil.isValidCreationDateForLoadTesterObject(tctimestamp)) return new Date(tctimestamp);		
		
		return null;
	}
    
    /* (non-Javadoc)
     * @see com.dalvinia.repository.RepositoryItemReferrer#getId()
     */
    @Override
    public RepositoryItemID getId()
    {
        // The id is created lazily on first use and then kept, so every later call returns the
        // same id.
        if (_id == null) {
            _id = new UuidItemId();
        }
        
        return _id;
    }

    /**
     * as per the java spec
     * 
     * @param stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
    }

    /**
     * @param stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException
    {
        RepositorySaveContext.writeObject(this, stream);
    }

    /**
     * @return each recorded transaction mapped to the transaction that replayed it; a replay read
     * from a file that has no map starts with an empty one.
     */
    public synchronized HashMap<HttpTransaction,HttpTransaction> getReplayMap()
    {
        if (_replay_map == null)
            _replay_map = new HashMap<HttpTransaction,HttpTransaction>();
        return _replay_map;
    }
}
