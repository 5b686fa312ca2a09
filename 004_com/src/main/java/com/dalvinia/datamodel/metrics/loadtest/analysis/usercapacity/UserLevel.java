/*
 * Represents a user load level that is either one user count or an inclusive range. A field value
 * of -1 marks a value as unset, and isRange treats any non-negative minimum as a range. Equality,
 * ordering, overlap and containment all branch on that distinction. countMatchingSamples connects
 * a level to a load test result by counting the accepted summary samples whose total user count
 * falls within the level.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.NumericMetric;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * UserLevel is a metric that identifies the user load level in a test, either as an exact user count
 * like 10 or as a range like 10-20.
 */
public class UserLevel implements Comparable,NumericMetric,Serializable {

    public UserLevel(int level){
        _base = level;
    }

    public UserLevel(int min, int max){

        // Equal bounds produce a single value and leave _min and _max at -1. Otherwise the bounds
        // are ordered and the base is set to the midpoint, so (20, 10) becomes min 10, max 20 and
        // base 15.
        if(min == max){
            _base = min;
        }
        else if(min < max){
            _min = min;
            _max = max;
            _base = _min+((_max-_min)/2);
        }else{ // min > max
            _min = max;
            _max = min;
            _base = _min+((_max-_min)/2);
        }

    }

    /**
     * The values are stored as given, with no ordering or midpoint check.
     */
    public UserLevel(int min, int base, int max) {
        _min = min;
        _base = base;
        _max = max;
    }

    public boolean isRange(){
        if(_min >= 0) return true;
        return false;
    }

    public String toString(){
        return UserLevelRenderer.INSTANCE.render(this, PlainContext.INSTANCE);
    }


    /**
     * "25" gives a single level and "10-20" gives a range. Input such as "10-" or "abc" makes the
     * second attempt throw, and that ends in the IllegalArgumentException below.
     */
    public static UserLevel parse(String string) throws IllegalArgumentException {
        try {
            int base = Integer.parseInt(string);
            return new UserLevel(base);
        } catch (NumberFormatException ignored) {
        }

        try {
            StringTokenizer st = new StringTokenizer(string, "-"); // $NON-NLS-1$
            return new UserLevel(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        } catch (Exception e) {
        }

        throw new IllegalArgumentException("Unable to parse UserLevel from: " + string); // $NON-NLS-1$
    }

    public Number getValue(){
        return _base;
    }

    public boolean equals(Object o){

        if(!(o instanceof UserLevel)) return false;

        UserLevel ul = (UserLevel)o;

        // Ranges compare by their bounds only, and single values compare by their base only.
        if(this.isRange()){

            if((_min == ul._min) && (_max == ul._max)) return true;
            else return false;
        }else{

            if(_base ==  ul._base) return true;
            else return false;
        }
    }

    public int hashCode(){
        return _base;
    }

    public int compareTo(Object object) {

        if((object instanceof UserLevel )== false){

            if(object == null) throw new IllegalArgumentException("Cannot compare to null"); // $NON-NLS-1$
            throw new IllegalArgumentException("Cannot compare to a " + object.getClass().getName()); // $NON-NLS-1$

        }


        UserLevel other =(UserLevel)object;

        // For a range, the minimum decides first and the base breaks ties.
        if(this.isRange()){

            if(_min  < other._min)   return -1;
            if(_min  > other._min)   return 1;

        }

        if(_base <  other._base) return -1;
        if(_base >  other._base) return 1;

        return 0;


    }

    public boolean overlaps(UserLevel element) {
       if(isRange() == false) return false;
       // When this level is a range, a single value overlaps it if the value lies within the
       // range. Two ranges overlap when their inclusive bounds intersect, so 10-20 and 20-30
       // overlap.
       if(element.isRange() == false) return contains(element._base);
       if((_max >= element._min)  &&  (_min  <= element._max) ) return true;

       return false;

    }

    public boolean contains(Number number) {

        long value = number.longValue(); // could be  long 

        // Both range bounds are inclusive. A single level matches only its exact base.
        if(isRange()){

            if((value >= _min) && (value <= _max)){
                return true;
            }
           else {
               return false;
           }
        }else{

            if(_base != value){
                return false;
               }else {
                   return true;
               }
        }
    }

    public int getMinimum(){
        return _min;
    }


    /**
     * This returns -1 for a single value, a case the capacity facade checks for.
     */
    public int getMaximum(){
        return _max;
    }

    public int countMatchingSamples(LoadtestResult result){
        MetricSetDefinition test_def = result.getDefinition().getTestSummaryDefinition();

        // This locates the TOTAL_USERS column in the test summary definition. Without that column
        // no sample can match, so the count is 0.
        int user_metric = test_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        if(user_metric < 0) {

            // nothing to do;
            Debug.log.out("UserLevel.countSamples() - found no USERS metric!");   //$NON-NLS-1$
            return 0;
        }

        IMetricSet set = result.getMetricSetMap().getSet(test_def.getSetId());

        LoadtestAnalysisFilter filter = result.getAnalysisFilter();

        int samples_matched = 0;

        for(ISample sample: set.getSampleList()){

            // Samples the analysis filter rejects for the USER_LEVEL context are skipped before
            // the containment check.
            boolean sample_accepted = filter.acceptSample(test_def,set, sample,LoadtestAnalysisContext.USER_LEVEL);

            if(sample_accepted){
                // if it is accepted, then check to see if it matches
                boolean matched = contains((Number)sample.getMetric(user_metric));
                if(matched) samples_matched++;
            }

        }

        return samples_matched;
    }

    // Data; -1 marks an unset value

    private int _min =  -1;
    private int _base = -1;
    private int _max =  -1;
    
    final static long serialVersionUID = -4983896743366349154L;

}
