/*
 * Renders an error's time as an elapsed-time string and adds a repeat count when the error
 * occurred more than once. Plain and CSV contexts get the count inline in parentheses, report
 * contexts get HTML markup, and any other context yields null.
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
    @Override
    protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
        // The cast holds only for ErrorModel metrics, the type named by getRequiredMetricType.
        ErrorModel error = (ErrorModel)metric;
        
        if (context instanceof PlainContext || context instanceof CsvContext)
        {
            String result = DateUtil.toElapsedTimeString(error.getTime(), 1);
            int count = error.getCount();
            // A count of 0 or 1 leaves just the time. A count of 3 appends " (3 times)", using the
            // looked-up text for "times".
            if (count > 1)
            {
                result = result + " (" + count + " " + TextFactory.getText("times") + ")";
            }
            return result;
        }
        else if (context instanceof ReportContext)
        {
            String result = DateUtil.toElapsedTimeString(error.getTime(), 1);
            int count = error.getCount();
            if (count > 1)
            {
                // Report output is HTML: <BR> puts the count on its own line, and &nbsp; keeps the
                // number and the word together.
                result = result + "<BR>(" + count + "&nbsp;" + TextFactory.getText("times") + ")";
            }
            
            return result;
        }
        else
        {
            // Unknown contexts get null instead of falling back to the plain format.
            return null;
        }
    }

    
    
    @Override
    protected Class getRequiredMetricType()
    {
        // Names the metric type that the cast in performTypesafeRender expects.
        return ErrorModel.class;
    } 
    
    
    
    /**
     * The renderer keeps no per-call state, so this one instance can serve every call.
     */
    public static ErrorTimeRepeatRenderer INSTANCE = new ErrorTimeRepeatRenderer();


}
