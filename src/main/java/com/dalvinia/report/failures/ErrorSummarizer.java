package com.dalvinia.report.failures;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorSummarizer
{
  /**
   * Checks whether parameter error should be summarized with previous errors, and returns <code>true</code>
   * if it was counted into an already known error model.
   * 
   * Descriptions matching the retried request pattern get the matched retry information replaced
   * with a generic "(N)", so that all such retried requests are counted as one type of error.
   * 
   * @param error the error to check
   * @param model the model created for the error
   * @param result the load test result the error belongs to
   * @return <code>true</code> if the error was summarized with a previous one
   */
  boolean summarize(Error error, ErrorModel model, LoadtestResult result)
  {
    // The description must be rewritten before building the key, so retried variants of one
    // request share a key.
    generifyTimedDescription(model);
    String key = getErrorKey(error, model, result);
    ErrorModel existing = _models.get(key);
    if (existing == null)
    {
      // The first model for a key is the one kept and returned. Later duplicates only raise its
      // count, so the earliest error's time is shown.
      _models.put(key, model);
      return false;
    }
    else
    {
      existing.incrementCount();
      return true;
    }
  }

  private String getErrorKey(Error error, ErrorModel model, LoadtestResult result)
  {
    if ((error instanceof PlaybackError) && _use_title)
    {
      PlaybackError play_error = (PlaybackError) error;
      // Adding the transaction title keeps the same message on different transactions apart.
      // setUseTitle(false) groups by description alone.
      return model.getDescription() + "/" + play_error.getTxnTitle(result);
    }
    else
      return model.getDescription();
  }


  private void generifyTimedDescription(ErrorModel model)
  {
    String description = model.getDescription();
    Matcher matcher = _pattern.matcher(description);
    // matches() requires the whole description to match. The pattern needs at least two groups, or
    // group(2) throws IndexOutOfBoundsException.
    if (matcher.matches())
    {
      String summarized_message = matcher.group(1)+"(N)"+matcher.group(2);
      model.setDescriptionOverride(summarized_message);
    }
   
  }

  public void setUseTitle(boolean use_title)
  {
    _use_title = use_title;
  }

  /**
   * This map lives as long as the summarizer, so one instance should serve one set of errors.
   */
  private HashMap<String, ErrorModel> _models = new HashMap<String, ErrorModel>();
  private boolean _use_title = true;
  private Pattern _pattern = Pattern.compile(TextFactory.getText("BCState.retried_request.pattern"));

}
