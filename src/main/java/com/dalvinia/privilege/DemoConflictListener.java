package com.dalvinia.privilege;

/**
 * Told when a demo load test was halted because another demo test runs on the network.
 */
public interface DemoConflictListener
{
	/**
	 * @param address the address of the controller that runs the other demo test
	 */
	void demoConflictDetected(String address);
}
