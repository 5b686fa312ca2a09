package com.aldelix.trainer.server.distributions;

/**
 * The position of a engine within a user distribution; a distinct type keeps engine and
 * testcase positions from being mixed up.
 */
public final class EngineIndex
{
	public final int i;

	public EngineIndex(int i)
	{
		this.i = i;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof EngineIndex && ((EngineIndex)obj).i == i;
	}

	@Override
	public int hashCode()
	{
		return i;
	}

	@Override
	public String toString()
	{
		return "engine " + i;
	}
}
