package com.aldelix.trainer.server.distributions;

/**
 * The position of a testcase within a user distribution; a distinct type keeps testcase and
 * engine positions from being mixed up.
 */
public final class TestcaseIndex
{
	public final int i;

	public TestcaseIndex(int i)
	{
		this.i = i;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof TestcaseIndex && ((TestcaseIndex)obj).i == i;
	}

	@Override
	public int hashCode()
	{
		return i;
	}

	@Override
	public String toString()
	{
		return "testcase " + i;
	}
}
