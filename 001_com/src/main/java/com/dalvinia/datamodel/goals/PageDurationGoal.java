/*
 * Page duration goal: a page fails when its duration is over the limit in milliseconds, and the
 * failure text gives the actual duration, the limit and the excess. Goals with equal limits are
 * equal. find returns the first page goal in a list, getDefault takes its limit from system
 * properties, and DURATION reads the limit as a Duration or replaces it by building a new goal.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.util.HumanReadableDuration;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.List;

/**
 * Evaluate the page duration performance goal.
 */
public class PageDurationGoal extends DurationGoal implements PerformanceGoal<WebPage> {

	public PageDurationGoal(int max_duration_ms) {
		super(max_duration_ms);
		// Every construction records its value in the shared static LAST_ENTERED, including those
		// made by getDefault and DURATION.set.
		LAST_ENTERED = max_duration_ms;
	}

	public PerformanceGoalFailure evaluate(WebPage page) throws IllegalArgumentException {
		// Strictly greater: a page exactly at the limit passes. Example: 2500 ms against 2000 ms
		// fails with an excess of 500 ms, shown in seconds.
		if (page.getDuration() > getMaxDuration()) {
			return new PerformanceGoalFailure(TextFactory.getText("WebPageDurationGoal.failure", new Object[] {
					NumberUtil.formatDurationMillisAsSeconds(page.getDuration()),
					NumberUtil.formatDurationMillisAsSeconds(getMaxDuration()),
					NumberUtil.formatDurationMillisAsSeconds(page.getDuration() - getMaxDuration()) }));
		}
		return null;
	}

	public String getDescription() {
		return TextFactory.getText("PageDurationGoal.less_than",
				new Object[] { HumanReadableDuration.fromMilliseconds(getMaxDuration()).toString() });
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so a subclass instance with the same limit also counts as equal.
		if (obj instanceof PageDurationGoal && ((PageDurationGoal) obj).getMaxDuration() == getMaxDuration()) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal limits give equal hashes, which keeps this in line with equals.
		return getMaxDuration() ^ PageDurationGoal.class.hashCode();
	}

	public static PageDurationGoal find(List<PerformanceGoal> goals) {
		if (goals == null) {
			return null;
		}
		for (PerformanceGoal goal : goals) {
			if (goal instanceof PageDurationGoal) {
				return (PageDurationGoal) goal;
			}
		}
		return null;
	}

	public static PageDurationGoal getDefault() {
		return new PageDurationGoal(SystemProperties.getInstance().getDefaultPageDurationGoal());
	}

	public static int LAST_ENTERED = -1;
	private static final long serialVersionUID = 332624911586161389L;
	public final static Selector<PageDurationGoal, Duration> DURATION = new Selector<PageDurationGoal, Duration>() {
		public Duration get(PageDurationGoal e) {
			return Duration.millisecondsToDuration(e.getMaxDuration());
		}

		public PageDurationGoal set(PageDurationGoal e, Duration t) {
			// Builds a new goal rather than changing e, because the limit is final in
			// DurationGoal.
			return new PageDurationGoal((int) t.toMilliSeconds());
		}
	};
}
