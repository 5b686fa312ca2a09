/*
 * Renders an error model as its elapsed time, appending the repeat count when above one. Plain and
 * CSV contexts get plain text, report contexts get an HTML line break and a non-breaking space,
 * and any other context yields null.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.failures.ErrorModel;

public class ErrorTimeRepeatRenderer extends MetricRenderer
{
	public static ErrorTimeRepeatRenderer INSTANCE = new ErrorTimeRepeatRenderer();


	protected String performTypesafeRender(Object metric, MetricRenderingContext context)
	{
		ErrorModel error = (ErrorModel) metric;
		if (context instanceof PlainContext || context instanceof CsvContext) {
			String result = DateUtil.toElapsedTimeString(error.getTime(), 1);
			int count = error.getCount();
			// A count of one or less shows only the time; a count of 3 appends "(3 " plus the text
			// looked up for "times" and ")".
			if (count > 1) {
				result += " (" + count + " " + TextFactory.getText("times") + ")";
			}
			return result;
		} else if (context instanceof ReportContext) {
			String result = DateUtil.toElapsedTimeString(error.getTime(), 1);
			int count = error.getCount();
			if (count > 1) {
				result += "<BR>(" + count + "&nbsp;" + TextFactory.getText("times") + ")";
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Names ErrorModel, the type that performTypesafeRender casts its metric to.
	 */
	protected Class getRequiredMetricType()
	{
		return ErrorModel.class;
	}
}
