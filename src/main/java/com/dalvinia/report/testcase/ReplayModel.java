/*
 * Names one column of a replay listing, either the original recording or a numbered replay. The
 * constructor sets exactly one of _testcase and _replay. getName uses a null _testcase to pick the
 * replay's test case name.
 */
package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;

public class ReplayModel
{
    public ReplayModel(HTTPTestCase testcase, int number)
    {
        _testcase = testcase;
        _number = number;
    }

    public ReplayModel(HTTPTestCaseReplay replay, int number)
    {
        _replay = replay;
        _number = number;
    }

    public String getName()
    {
        if (_testcase == null)
            return _replay.getTestcase().getName();
        else
            return "original recording";
    }

    public int getNumber()
    {
        return _number;
    }

    private HTTPTestCase _testcase;
    private HTTPTestCaseReplay _replay;
    private int _number;
}
