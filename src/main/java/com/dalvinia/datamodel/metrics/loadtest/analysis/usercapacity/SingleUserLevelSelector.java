/*
 * Always returns a new single-element list holding one level for the user count given at
 * construction, whatever result is passed in; getNumberUsers exposes that count.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

public class SingleUserLevelSelector extends UserLevelSelector
{
    private int _users;
    
    public SingleUserLevelSelector(int users)
    {
        _users = users;
    }

    public int getNumberUsers()
    {
        return _users;
    }
    
    @Override
    public List<UserLevel> getLevels(LoadtestResult result)
    {
        List<UserLevel> list = new ArrayList<UserLevel>();
        list.add(new UserLevel(_users));
        
        return list;
    }    
}
