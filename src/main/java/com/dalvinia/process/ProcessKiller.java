/*
 * A contract for stopping a ProcessKillerTarget, directly or in the background, and for copying
 * the killer.
 */
package com.dalvinia.process;

import java.io.IOException;

public interface ProcessKiller
{
   public void kill(ProcessKillerTarget target) throws IOException;
   public void backgroundKill(ProcessKillerTarget target) throws IOException;
   public ProcessKiller clone();   
}
