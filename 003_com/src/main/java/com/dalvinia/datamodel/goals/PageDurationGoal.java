/*
 * Checks a web page's duration against a millisecond limit. When the page is over the limit, it
 * returns a localized failure showing the actual time, the limit and the overage in seconds;
 * otherwise it returns null. Goals with the same limit are equal, and find returns the first
 * page-duration goal in a list.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;

import java.util.List;

/**
 * PerformanceGoal that imposes a maximum limit on the duration of a WebPage
 **/
public class PageDurationGoal
	extends DurationGoal
	implements PerformanceGoal<WebPage>
{
	public static int LAST_ENTERED = -1;

	public PageDurationGoal(int max_duration_ms)
	{
		super(max_duration_ms);
		// LAST_ENTERED is static, so it holds the limit of whichever instance was built last,
		// including 0 from NoPageDurationGoal.
		LAST_ENTERED = max_duration_ms;
	}

	public PerformanceGoalFailure evaluate(WebPage page) throws IllegalArgumentException
	{
		// The comparison is strictly greater, so a 3000 ms page under a 3000 ms limit passes. At
		// 3500 ms the page fails with a 500 ms overage.
		if (page.getDuration() > getMaxDuration())
		{
			PerformanceGoalFailure failure =
				new PerformanceGoalFailure(TextFactory.getText("WebPageDurationGoal.failure",
					NumberUtil.formatDurationMillisAsSeconds(page.getDuration()),
					NumberUtil.formatDurationMillisAsSeconds(getMaxDuration()),
					NumberUtil.formatDurationMillisAsSeconds((page.getDuration() - getMaxDuration()))));
			return failure;
		}
		return null;
	}

	public String getDescription()
	{
		return TextFactory.getText("Page_Duration") + " <= " + getMaxDuration() +
			TextFactory.getText("milliseconds.abbr");
	}

	public boolean equals(Object other)
	{
		if ((other instanceof PageDurationGoal) &&
			(((PageDurationGoal)other).getMaxDuration() == getMaxDuration()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		return getMaxDuration() ^ PageDurationGoal.class.hashCode();
	}

	static final long serialVersionUID = 332624911586161389L;

	public static PageDurationGoal find(List<PerformanceGoal> goals)
	{
		if (goals == null)
			return null;
		for (PerformanceGoal g : goals)
		{
			if (g instanceof PageDurationGoal)
			{
				return (PageDurationGoal) g;
			}
		}
		return null;
	}
}
