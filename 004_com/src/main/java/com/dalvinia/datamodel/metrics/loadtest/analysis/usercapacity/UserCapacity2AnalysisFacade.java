/*
 * Builds a user-capacity summary from a load test's performance-goal summary. The constructor runs
 * the steps in a fixed order: it stores the goal summary, builds the metric set definition (which
 * also records the export titles), and then turns each user-level summary into one sample. While
 * doing that it derives three capacity bounds and the last evaluated level. The string getters
 * then format those bounds and goal counts for display, and the second- and third-line getters
 * depend on the matching has-methods being checked first.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalUserLevelSummary;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.awt.Color;

public class UserCapacity2AnalysisFacade extends MetricSetAnalysisFacade{

    public UserCapacity2AnalysisFacade(LoadtestAnalysisFacade test){
        // analyzeData reads _goal_summary, so it must be assigned before the analysis runs.
        _goal_summary = test.getPerformanceGoalSummary();
        MetricSetDefinition set_def = getUsercapSetDefintion();
        IMetricSet set = analyzeData(set_def);
        this.setData(set_def, set);
    }

    private IMetricSet analyzeData(MetricSetDefinition set_def){
        IMetricSet set = new MetricSet(set_def);

        PerformanceGoalUserLevelSummary all_passed = null;
        PerformanceGoalUserLevelSummary highest_satisfied = null;
        PerformanceGoalUserLevelSummary next_exceeded = null;

        boolean failure_found = false;


        for(PerformanceGoalUserLevelSummary goal_summary: _goal_summary.getUserlevelSummaries()){

            // Each sample's columns follow the definition order in getUsercapSetDefintion: 0 is
            // the user level, 1 is goals passed, 2 is goals failed and 3 is goals not evaluated.
            ISample sample = new Sample(set_def.getNumberDefinitions());
            UserLevel user_level = goal_summary.getUserLevel();

            sample.setMetric(0, user_level);
            sample.setMetric(1, goal_summary.getNumberItemsPassed());
            sample.setMetric(2, goal_summary.getNumberItemsFailed());
            sample.setMetric(3, goal_summary.getNumberItemsNotEvaluated());

            set.addSample(sample);

            // Only the first failing level after the most recent fully passing level is kept,
            // because a fully passing level resets next_exceeded to null. For example, take levels
            // 10, 20, 30 and 40 with pass, fail, pass and fail. The loop ends with next_exceeded
            // at 40.
            if(goal_summary.getNumberItemsFailed() != 0 && next_exceeded == null){
                next_exceeded = goal_summary;
                failure_found = true;
            }

            if(goal_summary.getNumberItemsFailed() == 0){

                if(goal_summary.getNumberItemsNotEvaluated() == 0){
                    // all_passed only advances until the first failure is seen. In the 10/20/30/40
                    // example it stays at 10, while highest_satisfied moves on to 30.
                    if(!failure_found) all_passed = goal_summary;
                    highest_satisfied = goal_summary;
                    next_exceeded = null;
                }
                else{
                    // A level that had no failures but some unevaluated items still counts as
                    // satisfied when more than one item passed. Such a level does not clear
                    // next_exceeded.
                    if(goal_summary.getNumberItemsPassed() > 1) highest_satisfied = goal_summary;
                }

            }

            // The value is overwritten on every pass, so it ends as the last summary's maximum.
            // For a single-value level it ends as that level's value.
            _max_evaluated = user_level.getMaximum();

            // -1 means the level is not a range; use its single value instead
            if(_max_evaluated == -1){
                _max_evaluated = user_level.getValue().intValue();
            }

        }

        // If nothing passed fully, only the "possibly" bound can be set. In the 10/20/30/40
        // example the result is min 10, max 30 and exceeded 40.
        if(all_passed == null){
            if(highest_satisfied != null) _max_capacity   = highest_satisfied.getUserLevel();
        }else{
            _min_capacity   = all_passed.getUserLevel();
            if(!all_passed.equals(highest_satisfied)){
                _max_capacity   = highest_satisfied.getUserLevel();
            }
        }

        if(next_exceeded != null){

            // The exceeded bound is recorded only if it lies above the minimum capacity, as
            // ordered by UserLevel.compareTo.
            if(_min_capacity == null) _exceeded_capacity = next_exceeded.getUserLevel();
            else if(next_exceeded.getUserLevel().compareTo(_min_capacity) > 0) _exceeded_capacity = next_exceeded.getUserLevel();

        }

        return set;
    }

    public String getEstimatedCapacity(){

        // The minimum bound wins over the maximum bound. When no bound was found, the undetermined
        // text is returned.
        if(_min_capacity != null)
            return TextFactory.getText("at_least")+ " " + _min_capacity.toString(); // $NON-NLS-1$ // $NON-NLS-2$
        else if(_max_capacity != null)
            return TextFactory.getText("possibly")+ " " + _max_capacity.toString(); // $NON-NLS-1$ // $NON-NLS-2$
        else
            return TextFactory.getText("undetermined");    // $NON-NLS-1$
    }

    public boolean hasSecondCapacityLine(){
        if((_min_capacity != null) && (_max_capacity != null)) return true;
        return false;
    }

    /**
     * This dereferences _max_capacity, so call it only when hasSecondCapacityLine returns true.
     */
    public  String getSecondCapacityLine(){
        return TextFactory.getText("possibly")+ " " + _max_capacity.toString(); // $NON-NLS-1$ // $NON-NLS-2$
    }

    public boolean hasThirdCapacityLine(){
        if(_exceeded_capacity == null) return false;
        return true;
    }

    /**
     * This dereferences _exceeded_capacity, so call it only when hasThirdCapacityLine returns
     * true.
     */
    public String getThirdCapacityLine(){
         return TextFactory.getText("less_than")+ " " + _exceeded_capacity.toString();  // $NON-NLS-1$ // $NON-NLS-2$
    }

    public String getMaximumUsersAnalyzed(){
        return MetricRenderer.DEFAULT.render(_max_evaluated, PlainContext.INSTANCE);
    }

    public String getTotalGoals(){
        return MetricRenderer.DEFAULT.render(_goal_summary.getNumberGoals(), PlainContext.INSTANCE);
    }

    public String getPageGoals(){
        return MetricRenderer.DEFAULT.render(_goal_summary.getNumberPageGoals(), PlainContext.INSTANCE);
    }

    public String getTransactionGoals(){
        return MetricRenderer.DEFAULT.render(_goal_summary.getNumberTransactionGoals(), PlainContext.INSTANCE);
    }

    public String getTestGoals(){
        return MetricRenderer.DEFAULT.render(_goal_summary.getNumberTestGoals(), PlainContext.INSTANCE);
    }


    public MetricSetDefinition getUsercapSetDefintion(){
        MetricSetDefinition set_def = new MetricSetDefinition(0);

        set_def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
        set_def.addDefinition(getGoalsPassedDefinition());
        set_def.addDefinition(getGoalsFailedDefinition());
        set_def.addDefinition(getGoalsNotEvaluatedDefinition());


        // The titles are filled only on the first call. Later calls return a new definition but
        // keep the titles from the first one.
        if(_metric_export_titles == null){


            _metric_export_titles = new String[set_def.getNumberDefinitions()];

            for(int i=0; i < _metric_export_titles.length; i++){
                MetricDefinition def =  set_def.getDefinition(i);
                _metric_export_titles[i] = def.getName();
            }


        }

        return set_def;
    }

    public String[] getMetricTitles(){
        return _metric_export_titles;

    }


    // METRIC definition helper methods

    private static MetricDefinition getDefinition(String  name,  Color line_color, boolean show_max,  MetricRenderer renderer){
        // The display name and description are looked up under keys built from the metric name,
        // such as "UserCapacityAnalysis2Facade.goals_passed.name".
        return new CustomMetricDefinition(name,
                TextFactory.getText("UserCapacityAnalysis2Facade." + name+ ".name"),
                TextFactory.getText("UserCapacityAnalysis2Facade." + name+ ".desc"),
                line_color,
                show_max,
                renderer);
    }

    public static MetricDefinition getGoalsPassedDefinition(){
        return getDefinition("goals_passed", null, true, MetricRenderer.DEFAULT); // $NON-NLS-1$
    }


    public static MetricDefinition getGoalsFailedDefinition(){
        return getDefinition("goals_failed", null, true, MetricRenderer.DEFAULT); // $NON-NLS-1$
    }

    public static MetricDefinition getGoalsNotEvaluatedDefinition(){
        return getDefinition("not_eval", null, true, MetricRenderer.DEFAULT); // $NON-NLS-1$
    }


   // User Capacity information

   private UserLevel _min_capacity;
   /**
    * Each bound stays null unless analyzeData finds a level that supports it.
    */
   private UserLevel _max_capacity;
   private UserLevel _exceeded_capacity;



   /* Highest user level that was evaluated */
   private int _max_evaluated;

   private PerformanceGoalSummary _goal_summary;

   private String[] _metric_export_titles;

}
