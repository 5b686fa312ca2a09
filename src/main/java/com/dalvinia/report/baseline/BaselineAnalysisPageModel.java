/*
 * Exposes one recorded web page to report templates together with the profile entry it belongs to.
 * The title comes from the entry's testcase, duration and size are offered both formatted and raw,
 * and the goal result comes from that testcase's duration goal for the page.
 */
package com.dalvinia.report.baseline;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;

/**
 * Wrapper class around a web page used by FreeMarker templates to generate reports
 */
public class BaselineAnalysisPageModel
{

	public BaselineAnalysisPageModel(WebPage page, LoadProfileEntry entry)
	{
		this._page = page;
		this._entry = entry;
	}
	
	public String getName()
	{
		return _entry.getTestcase().getTitle(_page);
	}
	
	public String getDuration()
	{
		return DateUtil.toDurationString(_page.getDuration(), 2);
	}
	
	public long getDurationValue()
	{
		return _page.getDuration();
	}
	
	public String getSize()
	{
		return NumberUtil.formatInteger(_page.getTotalSize());
	}
	
	public long getSizeValue()
	{
		return _page.getTotalSize();
	}
	
	public boolean countGoalFailures()
	{
		boolean ret = false;
		
		PageDurationGoal goal = _entry.getTestcase().getPageDurationGoal(_page);
		// A page fails only when it has a real duration goal and evaluating that goal gives a
		// non-null result; a page with a NoPageDurationGoal never fails.
		if (!(goal instanceof NoPageDurationGoal) && goal.evaluate(_page) != null)
		{
			ret = true;
		}

		return ret;
	}
	
	public boolean hasFailures()
	{
		// A null Boolean means not yet evaluated, so the goal is checked once and the answer is
		// cached.
		if (_has_failures == null)
		{
			_has_failures = countGoalFailures();
		}
		return _has_failures;
	}
	
	private WebPage _page;
	private LoadProfileEntry _entry;
	private Boolean _has_failures;
}
