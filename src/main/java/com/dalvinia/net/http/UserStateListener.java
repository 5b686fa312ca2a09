package com.dalvinia.net.http;

/**
 * Listener attached to UserState incarnations so that unassociated components can
 * know when a particular variable (or all variables) changes. Implementations must
 * be absolutely reentrant and side-effect free, otherwise the function of this class
 * will be subtly broken
 */
public interface UserStateListener
{

    /** 
     * A variable was changed.  
     * NOTE: the value of the variable at the time the listener was called may differ 
     * from the contents of <em>value</em>!!
     *
     * @param name the variable that was changed.
     * @param value the new value of this variable
     */
    void variableChanged(String name, byte[] value);

    /** 
     * A variable was cleared.
     *
     * @param name the variable that was changed.
     */
    void variableCleared(String name);

}
