/*
 * Declares one callback that passes an array of rows to its implementer.
 */
package com.dalvinia.swt.table;

public interface TreeTableManagerListener {

    public void setInput(Object[] input);

}
