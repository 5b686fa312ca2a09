/*
 * Wraps one error for display and tracks how many identical errors it stands for, plus an optional
 * replacement description. It derives its description, title and time text from the error and its
 * load test result.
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
    // With a count of 3 this gives the elapsed time followed by " (3 times)", using the localized
    // word.
    String result = DateUtil.toElapsedTimeString(_error.getTime(), 1);
    if (_count > 1)
      result += " (" + _count + " " + TextFactory.getText("times") + ")";
    return result;
  }

  public String getDescription()
  {
    // Priority is the override, then a non-empty long description, then the short description.
    if (_description_override != null)
    {
      return _description_override;
    }
    else
    {

      String long_description = _error.getLongDescription();
      if (long_description != null && long_description.length() >= 1)
        return long_description;
      return _error.getDescription();
    }
  }

  public String getTitle()
  {
    if (_error instanceof PlaybackError)
    {
      PlaybackError error = (PlaybackError) _error;
      String title = error.getTxnTitle(_result);
      // Falls back to the request URL when the transaction has no title; non-playback errors get
      // an empty title.
      if (title == null || title.length() == 0)
        return error.getURL(_result);
      else
        return title;
    }
    else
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

  private Error _error;
  private LoadtestResult _result;
  /**
   * Starts at 1 because the model counts its own error.
   */
  private int _count = 1;
  private String _description_override = null;

}
