package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;

/**
 * A PageDurationGoal that imposes no limit at all.
 **/
public class NoPageDurationGoal extends PageDurationGoal
{


	public NoPageDurationGoal()
	{
		// The maximum reported is 0, but evaluate never enforces it.
		super(0);
	}

	/**
	 * Always passes, whatever the page's duration.
	 */
	public PerformanceGoalFailure evaluate(WebPage page) throws IllegalArgumentException
	{
		return null;
	}

	static final long serialVersionUID = 7153034028798241726L;
}
