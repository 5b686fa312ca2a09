/*
 * Wraps one Error with the load test result it came from and a count of how often it occurred, so
 * a repeated error can be shown once. The count starts at 1 and is raised by incrementCount.
 * getDescription prefers an override set through setDescriptionOverride, then the long
 * description, then the short one.
 */
package com.dalvinia.report.failures;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

public class ErrorModel
{
	public ErrorModel(Error error, LoadtestResult result)
	{
		_error = error;
		_result = result;
	}

	public void incrementCount()
	{
		_count++;
	}

	public long getTime()
	{
		return _error.getTime();
	}

	public int getCount()
	{
		return _count;
	}

	public String getTimeNoHTML()
	{
		String result = DateUtil.toElapsedTimeString(_error.getTime(),1);
		// A count of 1 adds nothing. From the second occurrence a suffix is appended, e.g. a count
		// of 3 gives " (3 " plus the localized "times" text plus ")".
		if (_count > 1)
			result += " (" + _count + " " + TextFactory.getText("times") + ")";
		return result;
	}

	public String getDescription()
	{
		if (_description_override != null)
			return _description_override;
		String long_description = _error.getLongDescription();
		if (long_description == null || long_description.length() < 1)
			return _error.getDescription();
		else
			return long_description;
	}


	/**
	 * Only a PlaybackError has a title, and its URL is used when the transaction title is null or
	 * empty. Any other error gives an empty string.
	 */
	public String getTitle()
	{
		if (_error instanceof PlaybackError)
		{
			PlaybackError error = (PlaybackError)_error;
			String title = error.getTxnTitle(_result);
			if (title == null || title.length() == 0)
				return error.getURL(_result);
			else
				return title;
		}
		return "";
	}

	public Error getError()
	{
		return _error;
	}

	public void setDescriptionOverride(String override_message)
	{
		_description_override = override_message;
	}

	/**
	 * Starts at 1 because the model itself stands for the first occurrence.
	 */
	private int _count = 1;
	private Error _error;
	private String _description_override = null;
	private LoadtestResult _result;
}
