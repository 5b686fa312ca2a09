/*
 * Holds the state of one replay of an HTTP test case: the test case and its parent, the replay log
 * text, the result, and a map between HttpTransaction objects. Callers fill that map through the
 * live instance returned by getReplayMap. The class is Serializable, so every non-transient field,
 * including the map's contents, must be serializable for it to be persisted.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;
import java.util.HashMap;

public class HTTPTestCaseReplay implements Serializable
{
    public HTTPTestCaseReplay(HTTPTestCase testcase, HTTPTestCase parent)
    {
        if (testcase == null)
            Debug.log.out("HTTPTestCaseReplay.getTestcase() - aaahhhhhh");
        _testcase = testcase;
        _parent = parent;
    }

    public HTTPTestCase getTestcase()
    {
        if (_testcase == null)
            Debug.log.out("HTTPTestCaseReplay.getTestcase() - aaahhhhhh");
        return _testcase;
    }

    public HTTPTestCase getParent()
    {
        return _parent;
    }

    public String getReplayLog()
    {
        return _replay_log;
    }

    public void setReplayLog(String replay_log)
    {
        _replay_log = replay_log;
    }

    public ProfileTest getOldResults()
    {
        return _results;
    }

    public LoadtestResult getResult()
    {
        return _result;
    }

    public void setResult(LoadtestResult result)
    {
        _result = result;
        // Setting a new LoadtestResult discards the older ProfileTest results, so getOldResults
        // returns null from then on.
        _results = null;
    }

    public HashMap<HttpTransaction,HttpTransaction> getReplayMap()
    {
        return _replay_map;
    }

    private HTTPTestCase _testcase;
    private HTTPTestCase _parent;
    private String _replay_log;
    private ProfileTest _results;
    private LoadtestResult _result;
    private HashMap<HttpTransaction,HttpTransaction> _replay_map = new HashMap<HttpTransaction,HttpTransaction>();

    static final long serialVersionUID = 7260262652456644247L;
}
