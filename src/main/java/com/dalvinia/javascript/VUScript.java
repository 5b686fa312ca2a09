package com.dalvinia.javascript;

import com.dalvinia.net.http.UserState;

import java.util.Map;

/**
 * Encapsulates a javascript testcase.
 */
public class VUScript
        extends Script
{

    protected VUScript() { }

    public VUScript(String name, String script_text)
    {
        super(name, script_text);
    }

    /**
     *  Calls the script's getExampleUserstateVariables function, if present,
     *  and stores each entry of the returned map as a user state variable.
     *  The function is expected to return a map that looks like this:
     *  {var1name:varvalue, var2name:varvalue, ...}
     *  For example:
     *    {personId: 1234, token:"foo"}
     * @param user_state	The user state.
     */
    public void initUserState(UserState user_state)
    {
        Object[] params = {"abc"};
        if (!hasFunction("getExampleUserstateVariables")) { return; }
        Object result = callFunction("getExampleUserstateVariables", params);
        // Only a java.util.Map result is stored; any other result is ignored.
        if (result instanceof Map)
        {
            Map map = (Map)result;
            for (Object o : map.keySet())
            {
                // Values are stored as bytes of toString in the platform default charset. A null
                // value throws NullPointerException.
                user_state.setVariable(o.toString(), map.get(o).toString().getBytes());
            }
        }
    }

}
