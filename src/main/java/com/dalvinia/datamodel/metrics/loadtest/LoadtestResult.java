package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.ErrorExclusionRule;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.analysis.TimeRangeSampleFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class represents the results obtained during a loadtest
 * and thus it must be defined in terms of informations that can be
 * acquired during a loadtest run.
 *
 */
public class LoadtestResult implements iNamed, Serializable, RepositoryItemReferrer{

     

    /**
     * Create a new, blank Result based on the given load profile
     */
    public LoadtestResult(LoadProfile profile){
        // A replay result uses a default collection configuration and the profile itself as its
        // parent. Its start time stays 0 until set.
        LoadtestResultDefinition definition = LoadtestResultFactory.createLoadtestResultDefinition(profile, new MetricCollectionConfiguration());
        init(definition, profile, profile);
        setName("replay result");
    }
    
    

    /**
     * Create a new, blank Result based on the given load profile
     *
     */
    public LoadtestResult(LoadProfile profile, Repository repository, MetricCollectionConfiguration collect_config){

        LoadProfile clone ;
        try {
            // The applied profile is a clone, so later edits to the given profile do not alter
            // what this result records. The given profile is kept as the parent.
            clone = (LoadProfile)profile.clone();
        } catch (CloneNotSupportedException ex) {
            Debug.log.out("LoadtestResult.LoadtestResult()", ex);
            return;
        }

        LoadtestResultDefinition definition = LoadtestResultFactory.createLoadtestResultDefinition(clone, collect_config);
        init(definition, clone, profile);

        //note: don't do this first thing in the constructor as it uses our start time
        String test_name = createName (repository);
        setName(test_name);

        // The selector comes from the given profile, not from the clone.
        _user_level_selector = profile.getUserLevelSelector();
    }

    /**
     * Create a Result from an existing definition and profiles.
     *
     */
    public LoadtestResult(LoadtestResultDefinition definition, LoadProfile profile, LoadProfile parent_profile){
        init(definition, profile, parent_profile);
        
    }

    private void init(LoadtestResultDefinition definition, LoadProfile profile, LoadProfile parent_profile){
        _definition = definition;
        _profile    = profile;
        _parent_profile = parent_profile;

        // initialize metric set map

        MetricSetMap map = _metric_sets;
        // Prepares a metric set for each of the summary, server and engine definitions.
        map.prepareSets(definition.getTestSummaryDefinition());
        map.prepareSets(definition.getServerDefinition());
        map.prepareSets(definition.getEngineDefinition());

    }

    /**
     * Get the name of this LoadtestResult.
     */
    public String getName() {
        return _name;
    }

    /**
     * Names of all results in the repository are collected so the suggested name can be made
     * unique against them.
     */
    private String createName(Repository repository){

        //first of all get existing test names
        List<String> result_names = new ArrayList<String> ();
        List<LoadtestResult> existing_results = repository.getTestResultList();

        for (LoadtestResult testResult: existing_results ){
            result_names.add(testResult.getName());
        }

        long start_time = getStartTime();

        //for replays use current system time
        if (start_time == 0){
            start_time = System.currentTimeMillis();
        }        

        //use suggested name
        String base_name = suggestName(start_time, _profile.getName());

        //get uniquified name
        String unique_name = NameManager.getInstance().getItemName(base_name, result_names);

        return unique_name;
    }

    /**
     * Returns a desired name for the result
     * @param start_time starting time
     * @param profile_name name of load profile
     */
    public static String suggestName(long start_time, String profile_name){
        // Formats the localized suggestion text with the start time as a Date and the profile
        // name.
        String test_name = TextFactory.getText("LoadtestResult.name_suggestion",
                new Date(start_time),
                profile_name);

        return test_name;
    }

    /**
     * Set the name of this object.
     */
    public void setName(String name) {
        _name = name;
    }


    /**
     * Get the time at which this test started.
     */
    public long getStartTime() {
        return _start_time;
    }

    /**
     * Set the time at which this test started.
     */
    public void setStartTime(long millis) {
        // Setting a start time clears the stop time, so the result reads as not complete until
        // setStopTime is called after this.
        _start_time = millis;
        _stop_time = 0;
    }

    /**
     * Get the time at which this test stopped, if it's done.
     */
    public long getStopTime() {
        return _stop_time;
    }

    /**
     * Set the time at which this test stopped.
     */
    public void setStopTime(long millis) {
         _stop_time = millis;
    }
    
    
    /**
     * Get the time at which the rampdown stage of the test occurred.
     * The rampdown time is defined as the time when most 
     * users were running in the test.
     */
    public long getRampdownTime() {

        //compute it only if it hasn't been set yet
        if (_rampdown_time == 0)
        {
            //determine it from the test summary samples

            TestSummaryMetricDefinition definition = getDefinition().getTestSummaryDefinition();
            // A value of 0 means not computed. Once it is non-zero it is never recomputed, even if
            // later samples arrive. With no samples etime stays 0 and the result equals the start
            // time.
            IMetricSet set = getMetricSetMap().getSet(definition.getSetId());

            int index;
            index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int user_index;
            user_index = definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

            long etime = 0;
            int max_users = 0;
            Number time = 0, users = 0;


            //find mark at max users
            for( ISample sample : set.getSampleList() )
            {

                //find max users and stamp elapsed time when
                //max users was reached
                time = (Number) sample.getMetric(index);
                users = (Number) sample.getMetric(user_index);
                
                // Using >= keeps the last sample at the peak, so the mark is where the load starts
                // to drop. Example: users 5, 10, 10, 8 at elapsed 10000, 20000, 30000, 40000 give
                // etime 30000 and a rampdown of start + 30000.
                if ( users.intValue() >= max_users )
                {
                    max_users = users.intValue();
                    etime = time.longValue();
                }
            }

            //populate it for caller
            _rampdown_time = _start_time + etime;
        }
        
        return _rampdown_time;
    }

    /**
     * Setting 0 makes the next getRampdownTime call compute it from the samples.
     */
    public void setRampdownTime(long millis){
        _rampdown_time = millis;
    }


    /**
     * Returns True if the result is complete.
     */
    public boolean isComplete(){
        // Complete means a stop time above 0 has been set, and setStartTime clears it.
        if (_stop_time > 0){
            return true;
        }
            
        return false;
    }

    /**
     * Get the duration of this test.
     * If stop time not set, returns the difference between now and start time
     * @return test duration
     */
    public long getDuration() {
        // While running, the duration grows with the current time.
        if ( _stop_time > 0 )
            return _stop_time - _start_time;
        else
            return System.currentTimeMillis() - _start_time;
    }

    /**
     * Get the definition object for this test result.
     */
    public LoadtestResultDefinition getDefinition(){
        return _definition;
    }


    /**
     * Return the metric set map used by this LR.
     */
    public MetricSetMap getMetricSetMap(){
        return _metric_sets;
    }

    /**
     * Get error list for test session.
     * This always returns non-null.
     *
     * @return list containing com.aldelix.util.Error objects
     */
    public List<Error> getErrors(){
        ArrayList<Error> list;

        //errors haven't been collated yet
        if (_errors == null){
            list = new ArrayList<Error> ();

            //need to traverse all error lists and collect errors
            TestSummaryMetricDefinition summary_def = getDefinition().getTestSummaryDefinition();

            int index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);

            IMetricSet summary_set = _metric_sets.getSet( summary_def.getSetId() );

            List<Error> error_list;

            //get lock because summary metric set is used (when collating errors)
            //by metric storage service thus can't be read by
            //other threads while metric is being stored
            synchronized (MetricStorageService.getModificationLock())
            {
                for (ISample s : summary_set.getSampleList())
                {
                    //get error list and append it to list
                    error_list = (List<Error>) s.getMetric(index);

                    //a sample may have no error list
                    if (error_list != null)
                        list.addAll(error_list);
                }
            }

            //Cache list for future use.
            //We have this check here because it's possible
            //for this method to be called during the test
            if (isComplete())
                _errors = list;

        }

        //errors are already collated
        else
            list = _errors;

        // Once cached, the same list object is returned on every call, so callers share it.
        // _errors is transient, so a deserialized result collates again on first use.
        return list;
    }

    /**
     * @return profile being applied in test session
     */
    public LoadProfile getLoadProfile(){
        return _profile;
    }
    
    
    /**
     *
     * Return a parent profile
     *
     * Normally same as one above but for controlled replays this is a source profile
     */
    public LoadProfile getParentProfile() {
        return _parent_profile;
    }

    /**
     * Get hashmap holding report specific settings.
     * <p> This is used by reporting component and it's for storing
     * settings per report basis.
     */
    public synchronized Map<String, PropertyMap> getReportSettings(){

        //lazy creation needed as it's possible to have null
        if ( _report_settings == null){
            // Synchronized so concurrent first calls create only one map.
            _report_settings = new HashMap<String, PropertyMap> ();
        }

        return _report_settings;
    }

    //////////// Analysis section //////////


    /**
     * Get Load-test analysis settings
     */
    public LoadtestAnalysisSettings getAnalysisSettings(){
        if ( _analysis_settings == null ){
            // With no settings stored, fresh defaults are built on each call and are not kept, so
            // changes to the returned object are lost unless passed to setAnalysisSettings.
            LoadtestAnalysisSettings analysis_settings = LoadtestAnalysisSettings.getDefaultSettings();

            //defaults are set but now we may override(allow,disallow) settings based on
            //test characteristics

            //-- Server side data config check : user performance analysis disabled when user collection is disabled
            if (_profile.getMetricCollectionConfig().isBandwidthMetricsOnly()){
                analysis_settings.setAnalyzeByUsersEnabled(false);
            }
            
            return analysis_settings;
        }
        else
            return _analysis_settings;
    }

    /**
     * Set the load-test analysis settings.
     * @param analysis_settings
     */
    public void setAnalysisSettings(LoadtestAnalysisSettings analysis_settings){
        _analysis_settings = analysis_settings;
    }

    public int getMaxUsersToAnalyze(){
        //cached value possible only on completed tests - never for running tests
        if (_max_users_to_analyze > 0 && isComplete()) {
            return _max_users_to_analyze;
        }
        
        long max_time = _start_time + getDuration();
        
        if ( getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()){
            // With rampdown ignored, users are only counted up to the rampdown time.
            max_time = getRampdownTime();
        }

        int max_users = getMaxUsers(max_time);

        //cache the result for future use since data never changes on completed tests
        if (_max_users_to_analyze <= 0 && isComplete()){
            _max_users_to_analyze = max_users;
        }

        return max_users;
    }

    /**
     *
     * Returns max number of users reached in this test, or so far while it runs.
     */
    public int getMaxUsers(){
        //if value is cached then return it immediately
        if (_max_users > 0 && isComplete()) {
            return _max_users;
        }
        
        int max_users = getMaxUsers(_start_time + getDuration());

        //cache the result for future use of more requests on completed tests
        if (_max_users <= 0 && isComplete()){
            _max_users = max_users;
        }

        return max_users;
    }

    /**
     * Returns the largest TOTAL_USERS among summary samples whose start plus elapsed time is at
     * most stop_time. Throws IllegalArgumentException if TOTAL_USERS or ELAPSED_TIME is not in the
     * summary definition.
     */
    private int getMaxUsers(long stop_time){
        TestSummaryMetricDefinition summary_def = getDefinition().getTestSummaryDefinition();
        IMetricSet summary_set = getMetricSetMap().getSet(summary_def.getSetId());

        int max_users;

        int index;
        index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

        //TOTAL_USERS might not be collected
        if ( index == -1 ){
            String msg = "LoadtestResult.getMaxUsers() - can't find TOTAL_USERS metric!";
            throw new IllegalArgumentException(msg);
        }
        
        int element_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

        if ( element_index == -1 ){
            throw new IllegalArgumentException("LoadtestResult.getMaxUsers() - can't find ELAPSED_TIME metric!");
        }
        
        Number number;

        max_users = 0;

        Long elapsed_time;

        for (ISample sample : summary_set.getSampleList()){

            // note: this code can be called while a test is running you just
            // see too many samples then... We only want up to stop time.
            elapsed_time = (Long)sample.getMetric(element_index);

            // Samples must be in elapsed-time order, since the first one past stop_time ends the
            // scan. ELAPSED_TIME must be stored as a Long for the cast. Example: with start 1000
            // and stop 61000, elapsed 60000 is counted and elapsed 60001 ends the loop.
            if (elapsed_time + _start_time > stop_time){
                break;
            }

            number = (Number)sample.getMetric(index);
            if ( number.intValue() > max_users) {
                max_users = number.intValue();
            }
        }

        return max_users;
    }

    /**
     * True if any summary sample has TOTAL_USERS within the level, bounds inclusive. A single
     * level is treated as a range of one value.
     */
    public boolean hasSampleFor(UserLevel level){
        int min;
        int max;
        
        //user level is range
        if (level.isRange()){
            min = level.getMinimum();
            max = level.getMaximum();
        }
        //single user level
        else{
            min = level.getValue().intValue();
            max = level.getValue().intValue();
        }
        
        
        
        TestSummaryMetricDefinition summary_def = getDefinition().getTestSummaryDefinition();
        IMetricSet summary_set = getMetricSetMap().getSet(summary_def.getSetId());
        Number number;
        int users;

        int index;
        index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

        //TOTAL_USERS might not be collected so let's handle it
        if ( index == -1 ){
            Debug.log.out("LoadtestResult.getMaxUsers() - can't find TOTAL_USERS metric?");
            // Unlike getMaxUsers, a missing TOTAL_USERS metric yields false instead of an
            // exception.
            return false;
        }

        for (ISample sample : summary_set.getSampleList()){
            
            number = (Number)sample.getMetric(index);
            users = number.intValue();
            //if users is within level range return
            if ( users >= min && users <= max){
                return true;
            }
        }

        return false;
    }





    /////////// UserSelector stuff //////////

    public UserLevelSelector getUserLevelSelector() {
        return _user_level_selector;
    }

    public void setUserLevelSelector(UserLevelSelector selector) {
        this._user_level_selector = selector;
    }


    /**
     * Get number of samples in a result
     */
    public int getNumberSamples(){
        //TODO: this might need to take sample length into account
        //remember we could have one based on item 'samples' or
        //a sample set that is based on item 'elapsed time'

        LoadtestResultDefinition result_def;
        TestSummaryMetricDefinition summary_def;
        IMetricSet summary_set;

        result_def = getDefinition();
        summary_def = result_def.getTestSummaryDefinition();
        summary_set = _metric_sets.getSet( summary_def.getSetId() );

        // No summary set gives 0 samples.
        if (summary_set==null) return 0;

        return summary_set.getNumberSamples();
    }


    ////////
    
    
    
    /**
     * Get unique ID of this result.
     */
    public UUID getTestId(){
        return _id;
    }

    /**
     * The id under which the repository stores this result: its test id.
     */
    public RepositoryItemID getId(){
        return new UuidItemId(_id);
    }

    /*
     * After deserialization, registers this result in the partial result
     * storage of the current thread, if one is set.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException{
        // Fields are read first so the result is whole before it is registered. Instance
        // initializers and constructors do not run here, so _id comes from the stream and the
        // transient caches read as null and 0.
        in.defaultReadObject();

        Collection partial_storage = PARTIAL_RESULT_STORAGE_ACCESS.get();

        //check if we have a partial storage and if so
        //record this LR for later investigation and store
        if ( partial_storage != null ){
            // Registered as soon as this object is read, so it is still listed if reading the
            // enclosing data fails later.
            partial_storage.add(this);
        }
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException{
        RepositorySaveContext.writeObject(this, out);
    }


    /**
     * Tell LoadtestResult which collection to use to store partial result.
     * Results read on this thread are added to this collection, so a caller
     * can still report them even if reading fails later on.
     *
     * If invoked with null argument result storage will be unset ( default is null )
     */
    public static void setPartialResultStorage(Collection<LoadtestResult> store){
        // The store is per thread and stays set until this is called again, with null to clear it.
        PARTIAL_RESULT_STORAGE_ACCESS.set(store);
    }


    //------------------------ Filtering Suport ----------
    public LoadtestAnalysisFilter getAnalysisFilter(){
        LoadtestAnalysisFilter filter = new LoadtestAnalysisFilter();

        if ( getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()){
            //get rampdown time and strip off from stop time samples
            final long rampdown = getRampdownTime() - getStartTime();
            // The filter takes an offset from the start, not a clock time. Example: start 1000 and
            // rampdown 31000 give 30000.
            filter.addFilter(new TimeRangeSampleFilter(rampdown));
        }

        return filter;
    }
    /**
     * @return the transaction whose metric set has the given id, or null if the set is not a
     * transaction's.
     */
    public HttpTransaction findTransaction(int set_id){
        MetricSetDefinition def = getDefinition().findDefinition(set_id);
        if (def instanceof TransactionMetricSetDefinition)
            return ((TransactionMetricSetDefinition) def).getTransaction();
        return null;
    }

    /**
     * @return the HTTP testcase of the profile entry whose metric sets hold set_id, or null when
     * the set lies below no profile entry.
     */
    public com.aldelix.trainer.model.HTTPTestCase getTestcase(int set_id){
        MetricSetDefinition def = getDefinition().findDefinition(set_id);
        while (def != null && !(def instanceof ProfileEntryMetricSetDefinition))
            def = getDefinition().findDefinitionParent(def);
        return def == null ? null : ((ProfileEntryMetricSetDefinition) def).getProfileEntry().getTestcase();
    }

    /**
     * Records a step of the test plan that the test completed.
     */
    public synchronized void addCompletedTestPlanStep(IHumanReadableTestPlanStep step){
        if (_test_plan_steps == null)
            _test_plan_steps = new ArrayList<IHumanReadableTestPlanStep>();
        _test_plan_steps.add(step);
    }

    /**
     * @return the completed test plan steps, in the order they completed.
     */
    public synchronized List<IHumanReadableTestPlanStep> getTestPlanSteps(){
        if (_test_plan_steps == null)
            return new ArrayList<IHumanReadableTestPlanStep>();
        return new ArrayList<IHumanReadableTestPlanStep>(_test_plan_steps);
    }

    /**
     * The rules that exclude errors from the error analyses; the list can be changed.
     */
    public synchronized List<ErrorExclusionRule> getErrorExclusionRules(){
        if (_error_exclusion_rules == null)
            _error_exclusion_rules = new ArrayList<ErrorExclusionRule>();
        return _error_exclusion_rules;
    }

    /**
     * @return true if an enabled exclusion rule matches the error.
     */
    public synchronized boolean isErrorExcluded(Error error){
        if (_error_exclusion_rules != null)
            for (ErrorExclusionRule rule : _error_exclusion_rules)
                if (rule.isEnabled() && rule.matches(error))
                    return true;
        return false;
    }

    public ResourceMetadata getMetadata(){
        if (_metadata == null)
            _metadata = new ResourceMetadata();
        return _metadata;
    }
    //-----------------------------------------------------

    private List<IHumanReadableTestPlanStep> _test_plan_steps;
    private List<ErrorExclusionRule> _error_exclusion_rules;
    private ResourceMetadata _metadata = new ResourceMetadata();

    private final UUID _id;

    private String _name;
    private long _start_time = 0, _stop_time = 0, _rampdown_time = 0;
    private LoadtestResultDefinition _definition;
    private MetricSetMap _metric_sets;

    /**
     * Transient: rebuilt from the samples after deserialization.
     */
    private transient ArrayList<Error> _errors;

    //load profile that was applied on this test session
    private LoadProfile _profile;

    //parent profile the applied profile was cloned from
    private LoadProfile _parent_profile;

    //These settings apply to report handling and all reports use common key/value settings
    //report ID is used to make unique map entry for settings storage for given report ID
    private HashMap<String, PropertyMap> _report_settings;

    private LoadtestAnalysisSettings _analysis_settings;

    //holds settings for user level selector component
    private UserLevelSelector _user_level_selector;
    
    //cached values, only stored once the test is complete
    private transient int _max_users = -1;
    /**
     * Transient, so deserialized results start with 0. Both 0 and -1 mean not cached.
     */
    private transient int _max_users_to_analyze = -1;

    /**
     * Constructor stuff used to initialize new instace
     */
    {
        // Runs before every constructor body but not on deserialization, so each new result gets a
        // fresh random ID and an empty set map.
        _id = UUID.randomUUID();
        _metric_sets = new MetricSetMap();
        _start_time = _stop_time = 0;
        _rampdown_time = 0;
    }

    /**
     * Use this object to record partially read result
     */
    final static private ThreadLocal<Collection<LoadtestResult>> PARTIAL_RESULT_STORAGE_ACCESS =
            new ThreadLocal<Collection<LoadtestResult>> ();


    /**
     * Stored results are read against this value, and changing it makes them unreadable.
     */
    static final long serialVersionUID = -1722419423752079647L;

}
