/*
 * One unit of work for CommandThread. run calls the three methods in order, and an exception stops
 * the remaining phases.
 */
package com.aldelix.thread;

public interface iThreadCommand 
{
	void prepare(CommandThread thr) throws Exception;
	void execute(CommandThread thr) throws Exception;
	void finish(CommandThread thr) throws Exception;
}
