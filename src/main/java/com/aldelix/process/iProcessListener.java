/*
 * Callback that Process.notify calls for each event; exceptions thrown by update are logged there.
 */
package com.aldelix.process;

public interface iProcessListener 
{
	public void update(ProcessEvent ev);
}
