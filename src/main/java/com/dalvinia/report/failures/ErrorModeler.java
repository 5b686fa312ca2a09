/*
 * Turns a load test result's errors into display models. The errors pass through each added filter
 * in order. An optional summarizer then folds duplicates into earlier models by raising their
 * counts, and a positive count limit finally cuts the list. The default factory reads the analysis
 * settings to decide whether to summarize and whether to limit.
 */
package com.dalvinia.report.failures;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

import java.util.ArrayList;
import java.util.List;

public class ErrorModeler
{
  private ErrorSummarizer _summarizer = null;
  private List<ErrorFilter> _filters = new ArrayList<>();
  private LoadtestResult _result;
  /**
   * Zero or negative means no limit; -1 is the default.
   */
  private int _model_count_limit = -1;

  public ErrorModeler(LoadtestResult result, ErrorSummarizer summarizer)
  {
    _result = result;
    _summarizer = summarizer;
  }

  public static ErrorSummarizer getDefaultErrorSummarizer(LoadtestResult result)
  {
    LoadtestAnalysisSettings settings = result.getAnalysisSettings();
    if (settings.isHideDuplicateErrors())
      return new ErrorSummarizer();
    else
      return null;
  }

  public static ErrorModeler createDefaultTestErrors(LoadtestResult result)
  {
    LoadtestAnalysisSettings settings = result.getAnalysisSettings();
    ErrorSummarizer summarizer = getDefaultErrorSummarizer(result);
    ErrorModeler modeler = new ErrorModeler(result, summarizer);
    if (settings.isLimitDisplayedErrors())
      modeler.setModelCountLimit(settings.getLimitErrorDisplay());
    return modeler;
  }

  public List<ErrorModel> createModels()
  {
    List<Error> errors = _result.getErrors();
    for (ErrorFilter filter : _filters)
      errors = filter.filter(errors);
    return createModel(errors, _summarizer);
  }

  public void setModelCountLimit(int model_count_limit)
  {
    _model_count_limit = model_count_limit;
  }

  public void addFilter(ErrorFilter filter)
  {
    _filters.add(filter);
  }


  private List<ErrorModel> createModel(List<Error> errors, ErrorSummarizer summarizer)
  {
    List<ErrorModel> models = new ArrayList<>();
    for (Error error : errors)
    {
      // Each error gets a fresh model. When the summarizer already knows its key, it counts the
      // error into that earlier model and this one is dropped; the summarizer keeps its map across
      // calls on this modeler.
      ErrorModel model = new ErrorModel(error, _result);
      // without a summarizer every error gets its own model
      if (summarizer == null || !summarizer.summarize(error, model, _result))
        models.add(model);
    }
    // The limit is applied after summarizing, so it caps distinct models: 10 errors in 3 groups
    // with a limit of 2 give 2 models.
    if (_model_count_limit > 0)
    {
      int limit = Math.min(_model_count_limit, models.size());
      models = models.subList(0, limit);
    }

    return models;
  }

}
