package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

public class UserLevelRenderer extends MetricRenderer{
    public static final UserLevelRenderer INSTANCE  = new UserLevelRenderer();
    
    /**
     * Plain and report contexts give a formatted number, CSV gives a quoted one, and any other
     * context gives null. A range is shown as its rounded maximum, not as min-max.
     */
    protected String performTypesafeRender(Object element, MetricRenderingContext context){
        UserLevel ul = (UserLevel)element;
        
        String result;
        
        if(context instanceof PlainContext || context instanceof ReportContext){
            if(ul.isRange()){
                // get the max value and round it to the nearest 10, 100,1000 etc. 
                int value = roundToNearestInterval(ul.getMaximum());
                return NumberUtil.formatInteger(value);
            }else{
                return NumberUtil.formatInteger(ul.getValue());
            }
            
        }else if(context instanceof CsvContext){
            
            if(ul.isRange()){
                // get the max value and round it to the nearest 10, 100,1000 etc. 
                int value = roundToNearestInterval(ul.getMaximum());
                result = String.valueOf(value);
            }else{
                result = ul.getValue().toString();
            }
            
            return "\"" +  result + "\"";
       }
       return null;
    }    
    
    
    /**
     * Rounds a value to the nearest common interval (10, 25, 50, 100, 250, 500, 1000, etc.
     * Grander intervals as the value increases
     * 
     * @param value The value to round.
     * @return The rounded value.
     */
    private int roundToNearestInterval(int value) {
        // Intervals are tried smallest first, and the first whose remainder lies within 10% of a
        // multiple wins. For example, 31 becomes 30, 47 becomes 50 and 1234 becomes 1250.
        int[] commonIntervals = {10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000};
        
        // If the value is small enough and in the base 10. Then keep it.
        if(value < 100 && value % 10 == 0) return value;
        
        for (int interval : commonIntervals) {
            if (value % interval <= interval * 0.1 || value % interval >= interval * 0.9) {
                return Math.round((float)value / interval) * interval; // Round to nearest interval
            }
        }
        // Fallback when no interval matched; unmatched values up to 10000 are returned unchanged.
        if(value > 10000) return Math.round(value / 1000f) * 1000;
        return value;
    }
    
    /**
     * Matches the cast to UserLevel in performTypesafeRender.
     */
    protected Class getRequiredMetricType(){
        return UserLevel.class;
    }
}
