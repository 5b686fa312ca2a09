/*
 * Lets scripts read and write user-state variables as strings and read dataset parameters,
 * converting between strings and the stored bytes.
 */
package com.dalvinia.javascript.wrappers;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.UserState;

public class JswUserState {

    private UserState _state;

    public JswUserState(UserState state) {
        _state = state;
    }

    public String getVariable(String name) {
        try {
            // Decodes the bytes with the platform default charset, the same one setVariable
            // encodes with. A missing variable gives null instead of an error.
            return new String(_state.getVariable(name));
        } catch (MissingVariableError missingVariableError) {
            return null;
        }
    }

    public void setVariable(String name, String value) {
        if (_debug_setvar)
        {
            Debug.log.out(String.format("JswUserState.setVariable(): %s=%s",name,value));
        }
        // A null value throws NullPointerException here, after the debug log has been written.
        _state.setVariable(name,value.getBytes());
    }

    public String getDatasetParameter(String dataset_name, String field_name) throws DatasetExhaustedError {
        return _state.getParameterProvider().getValue(new ParamID(dataset_name,field_name));
    }

    /**
     * Read once when the class loads; because it is public and mutable, it can be toggled at run
     * time.
     */
    public static boolean _debug_setvar = DebugProperties.getDebugState("JswUserState.setvar");

}
