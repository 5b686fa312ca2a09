package com.aldelix.trainer.server.distributions;

/**
 * One cell of a user distribution: an engine and a testcase.
 */
public final class EngineAndTestcaseIndex
{
	public final EngineIndex e;
	public final TestcaseIndex t;

	public EngineAndTestcaseIndex(EngineIndex e, TestcaseIndex t)
	{
		this.e = e;
		this.t = t;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EngineAndTestcaseIndex))
			return false;
		EngineAndTestcaseIndex that = (EngineAndTestcaseIndex)obj;
		return e.equals(that.e) && t.equals(that.t);
	}

	@Override
	public int hashCode()
	{
		return e.hashCode() * 31 + t.hashCode();
	}
}
