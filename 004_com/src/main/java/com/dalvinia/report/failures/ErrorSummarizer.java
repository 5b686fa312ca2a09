/*
 * Groups error models by a text key so that identical errors are counted once. summarize first
 * rewrites retried-request descriptions that match a localized pattern. It then builds the key
 * from the description, adding the transaction title for a PlaybackError while use-title is on.
 * The first model for a key is stored and false is returned. Later ones only raise the stored
 * model's count and return true. Call setUseTitle before summarizing, since keys already stored
 * are not rebuilt.
 */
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
	boolean summarize(Error error, ErrorModel model, LoadtestResult result)
	{
		// Must run before the key is built, because getDescription then returns the override and
		// matching messages share one key.
		generifyTimedDescription(model);
		String key = getErrorKey(error, model, result);
		ErrorModel existing = _models.get(key);
		if (existing == null)
		{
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
		if (error instanceof PlaybackError && _use_title)
		{
			PlaybackError play_error = (PlaybackError)error;
			return model.getDescription() + '/' + play_error.getTxnTitle(result);
		}
		else
			return model.getDescription();
	}

	// Replaces the varying part of retried-request messages with "(N)" so they summarize together
	private void generifyTimedDescription(ErrorModel model)
	{
		String description = model.getDescription();
		Matcher matcher = _pattern.matcher(description);
		// matches() needs the whole description to match. Group 1 and group 2 are kept around the
		// "(N)", so the pattern must define at least two groups.
		if (matcher.matches())
		{
			String summarized_message = matcher.group(1) + "(N)" + matcher.group(2);
			model.setDescriptionOverride(summarized_message);
		}
	}

	public void setUseTitle(boolean use_title)
	{
		_use_title = use_title;
	}

	private HashMap<String, ErrorModel> _models = new HashMap<String, ErrorModel>();
	private boolean _use_title = true;
	/**
	 * Compiled once per summarizer from localized text.
	 */
	private Pattern _pattern = Pattern.compile(TextFactory.getText("BCState.retried_request.pattern"));
}
