/*
 * Reports fixed values without probing the host: load and memory usage of 5, host memory usage 0
 * and an empty task list.
 */
package com.aldelix.trainer.server;

import java.io.IOException;

public class UnknownOSSystem extends AbstractSystem
{

    public UnknownOSSystem()
    {
    }

    public int getLoad() throws IOException
    {
        return 5;
    }

    public int getMemoryUsage()
    {
        return 5;
    }

    /** @todo Calculate memory usage */
    public int getHostMemoryUsage() throws Exception
    {
        return 0;
    }

    public String getTaskList() throws IOException
    {
        return "";
    }
}
