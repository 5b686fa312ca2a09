/*
 * Converts legacy load test results, which hold time-stamped statistics and child business case
 * tests, into the LoadtestResult metric-set model. For each legacy result a
 * LoadtestResultDefinition is built first. It holds a test summary set with nested sets for each
 * HTTP profile entry, its pages and their transactions, then one set per monitored server and one
 * per monitored engine, and each set takes an id from the definition's getNextSetID in that order.
 * The LoadtestResult is then created from that definition and filled by three passes (summary with
 * nested entries, servers, engines), each looking up its metric set by id and appending Samples.
 * Slot j of every Sample is filled by matching the j-th metric definition against predefined
 * constants, so slot order follows the order in which definitions were added.
 */
package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.aldelix.util.Debug;
import com.aldelix.util.TimeSeriesEnumeration;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.servers.ServerMonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and keeps no fields; within one conversion the shared object is the
 * result definition, whose getNextSetID calls hand out the set ids that the fill passes later use
 * to find their metric sets.
 */
public class LoadtestResultUpgrader 
{
    /**
     * Converts the elements in collection order and collects the successes. A result whose
     * conversion throws is logged with its name and left out, so the returned list can be shorter
     * than the input and positions need not line up. An empty input gives an empty list.
     */
    public static ArrayList<LoadtestResult> convert(SetTestResults old_results)
    {
        ArrayList<LoadtestResult> new_results = new ArrayList<LoadtestResult>();

        for (int i = 0; i < old_results.size(); ++i)
        {
            ProfileTest old_result = (ProfileTest) old_results.elementAt(i);
            try
            {
                LoadtestResult result = convert(old_result);
                new_results.add(result);
            }
            catch (Exception e)
            {
                Debug.log.out("Unable to upgrade test result " + old_result.getName(), e);
            }
        }

        return new_results;
    }

    /**
     * The whole definition is built before any data is copied, because every fill pass finds its
     * target set through the set id stored in that definition.
     */
    public static LoadtestResult convert(ProfileTest old_result)
    {
        // The definition passed here is already complete, with summary, profile entry, page,
        // transaction, server and engine sets.
        LoadtestResult result = new LoadtestResult(createResultDefinition(old_result), old_result.getLoadProfile(), old_result.getParentProfile());
        result.setStartTime(old_result.getStartTime());
        result.setStopTime(old_result.getStopTime());
        result.setName(old_result.getName());

        // Besides the summary samples, this pass attaches the error list and converts the nested
        // profile entry sets; the server and engine passes only read the legacy statistics and
        // their own sets.
        convertSummaryResults(result, old_result);
        convertServerResults(result, old_result);
        convertEngineResults(result, old_result);

        return result;
    }

    /**
     * Set ids are taken in call order: the summary builder takes ids for profile entries, pages
     * and transactions, then servers take theirs, then engines.
     */
    private static LoadtestResultDefinition createResultDefinition(ProfileTest old_result)
    {
        // Create main result definition
        LoadtestResultDefinition result_def = createTestSummaryDefinition(old_result);

        // Add server data sets
        createServerDefinition(old_result, result_def);

        // Add engine data sets
        createEngineDefinition(old_result, result_def);

        return result_def;
    }

    /**
     * Delegates to the public builder so the summary and nested entry layout is defined in one
     * place.
     */
    private static LoadtestResultDefinition createTestSummaryDefinition(ProfileTest old_results)
    {
        return createLoadtestResultDefinition(old_results);
    }

    /**
     * Makes one Sample per legacy ProfileTestStatistic and fills each slot by matching its metric
     * definition. A definition with no branch below, such as ERROR_LIST, leaves its slot unset,
     * except in the first sample, where convertErrors fills it.
     */
    private static void convertSummaryResults(LoadtestResult result, ProfileTest old_result)
    {
        MetricSetDefinition set_def = result.getDefinition().getTestSummaryDefinition();
        IMetricSet set = result.getMetricSetMap().getSet(result.getDefinition().getTestSummaryDefinition().getSetId());
        // No statistic is skipped here, unlike the server and engine passes, which drop statistics
        // recorded before the start time.
        int num_samples = old_result.length();
        for (int i = 0; i < num_samples; ++i)
        {
            ProfileTestStatistic stat = (ProfileTestStatistic) old_result.elementAt(i);
            int num_metrics = set_def.getNumberDefinitions();
            // The Sample is sized to the definition count so that slot j lines up with definition
            // j.
            ISample sample = new Sample(num_metrics);
            for (int j = 0; j < num_metrics; ++j)
            {
                MetricDefinition metric = set_def.getDefinition(j);
                if (metric.equals(PredefinedMetricDefinition.ELAPSED_TIME))
                {
                    // Elapsed time is relative to the test start; a statistic stamped 65000 in a
                    // test started at 60000 gives 5000, in the units of those timestamps.
                    sample.setMetric(j, stat.getTime() - old_result.getStartTime());
                }
                else if (metric.equals(PredefinedMetricDefinition.HITS))
                {
                    sample.setMetric(j, stat.getTotalHits());
                }
                else if (metric.equals(PredefinedMetricDefinition.TOTAL_USERS))
                {
                    sample.setMetric(j, stat.getUsers());
                }
                else if (metric.equals(PredefinedMetricDefinition.HITS_SEC))
                {
                    sample.setMetric(j, stat.getHitsPerSec());
                }
                else if (metric.equals(PredefinedMetricDefinition.TOTAL_ERRORS))
                {
                    sample.setMetric(j, stat.getNumErrors());
                }
                else if (metric.equals(PredefinedMetricDefinition.CASES_PER_MIN))
                {
                    sample.setMetric(j, stat.getCasesPerMin());
                }
                else if (metric.equals(PredefinedMetricDefinition.BANDWIDTH_OUT))
                {
                    sample.setMetric(j, stat.getBytesPerSec());
                }
            }
            set.addSample(sample);

            // Hook up error list to first sample
            if (i == 0)
            {
                // Create list of errors
                convertErrors(old_result, set_def, sample);
            }
        }

        // The nested profile entry sets are filled in the same metric set map, with the whole
        // legacy test as the source of their child data.
        convert(result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions(), result.getMetricSetMap(), old_result);
    }

    /**
     * Pairs each set definition with a legacy data source and turns that source's URLStatistic
     * elements into Samples, then repeats for the subsets of any composite set. Pairing is
     * positional (definition k with child k) unless, at the top level, some position does not line
     * up; then each definition is paired by searching for the child with the identical business
     * case.
     */
    private static void convert(List<? extends MetricSetDefinition> set_defs, MetricSetMap metrics, TimedDataSource old_result)
    {
        // The by-business-case search is only considered when the source is the top-level
        // ProfileTest; recursive calls receive a child source and always pair by position.
        boolean match_testcases = false;
        int index = 0;
        if (old_result instanceof ProfileTest)
        {
            for (MetricSetDefinition set_def : set_defs)
            {
                // The test compares references, so one mismatched position is enough to switch
                // every set to the search. Example: profile entries A (not HTTP) and B (HTTP) give
                // a definition list holding only B, while child 0 still belongs to A, so position
                // 0 mismatches.
                BusinessCaseTest bct = (BusinessCaseTest) old_result.childAt(index);
                if (bct.getBusinessCase() != ((ProfileEntryMetricSetDefinition) set_def).getProfileEntry().getITestcase())
                {
                    match_testcases = true;
                }
                ++index;
            }
        }
        
        index = 0;
        for (MetricSetDefinition set_def : set_defs)
        {
            IMetricSet set = metrics.getSet(set_def.getSetId());
            TimedDataSource source = null;
            // The search scans all children and takes the first whose business case is the same
            // object as this definition's test case.
            if (match_testcases)
            {
                for (int i = 0; i < old_result.getCompositeSize(); ++i)
                {
                    BusinessCaseTest bct = (BusinessCaseTest) old_result.childAt(i);
                    if (bct.getBusinessCase() == ((ProfileEntryMetricSetDefinition) set_def).getProfileEntry().getITestcase())
                    {
                        source = bct;
                        break;
                    }
                }
                // When no child matches, this set is logged and skipped, so it gets no samples and
                // its subsets are not converted.
                if (source == null)
                {
                    Debug.log.out("LoadtestResultUpgrader.convert() - uh ohhh.");
                    ++index;
                    continue;
                }
            }
            else
            {
                // Positional pairing: the index-th child of the source feeds the index-th set
                // definition.
                source = (TimedDataSource) old_result.childAt(index);
            }
            // One Sample per element of the paired source; every element is read as a
            // URLStatistic.
            int num_entry_samples = source.length();
            for (int i = 0; i < num_entry_samples; ++i)
            {
                URLStatistic stat = (URLStatistic) source.elementAt(i);
                int num_metrics = set_def.getNumberDefinitions();
                ISample sample = new Sample(num_metrics);
                for (int j = 0; j < num_metrics; ++j)
                {
                    MetricDefinition metric = set_def.getDefinition(j);
                    if (metric.equals(PredefinedMetricDefinition.ELAPSED_TIME))
                    {
                        // Unlike the summary, elapsed time here is measured from the paired
                        // source's own start time.
                        sample.setMetric(j, stat.getTime() - source.getStartTime());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.REPEATS))
                    {
                        sample.setMetric(j, stat.getRepeats());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.TOTAL_REPEATS))
                    {
                        sample.setMetric(j, stat.getTotalRepeats());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.USERS) || metric.equals(PredefinedMetricDefinition.PAGE_USERS)
                        || metric.equals(PredefinedMetricDefinition.TXN_USERS))
                    {
                        // Test case, page and transaction sets each declare a different users
                        // constant (USERS, PAGE_USERS, TXN_USERS), and all three are filled from
                        // the same getter.
                        sample.setMetric(j, stat.getUsers());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.SIZE_TOTAL))
                    {
                        sample.setMetric(j, stat.getBytes());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.SIZE_AVG))
                    {
                        sample.setMetric(j, stat.getAverageBytes());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.AVG_SPEED))
                    {
                        // Statistic 9 holds the average connection speed
                        sample.setMetric(j, stat.getStatistic(9));
                    }
                    else if (metric.equals(PredefinedMetricDefinition.ERRORS))
                    {
                        sample.setMetric(j, stat.getNumErrors());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.MIN_DUR))
                    {
                        sample.setMetric(j, stat.getMinDuration());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.AVG_DUR))
                    {
                        sample.setMetric(j, stat.getAverageDuration());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.MAX_DUR))
                    {
                        sample.setMetric(j, stat.getMaxDuration());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.MIN_TTFB))
                    {
                        // Only transaction sets declare the TTFB metrics, so these three branches
                        // are reached only for transaction sets.
                        sample.setMetric(j, stat.getMinTTFB());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.AVG_TTFB))
                    {
                        sample.setMetric(j, stat.getAverageTTFB());
                    }
                    else if (metric.equals(PredefinedMetricDefinition.MAX_TTFB))
                    {
                        sample.setMetric(j, stat.getMaxTTFB());
                    }
                }
                set.addSample(sample);
            }

            // Subsets are converted with the paired source as their parent, so page k of a test
            // case reads child k of that test case's source, and transaction k of a page reads
            // child k of the page's source.
            if (set_def instanceof CompositeMetricSetDefinition)
            {
                convert(((CompositeMetricSetDefinition) set_def).getSubsets(), metrics, source);
            }
            // The index advances once per set definition so positional pairing stays in step with
            // the definition list.
            ++index;
        }
    }

    /**
     * Adds one legacy-type server set per monitored server name, each with ELAPSED_TIME, CPU_PCT
     * and MEMORY_PCT in that order; with no monitored servers no server sets are added.
     */
    private static void createServerDefinition(ProfileTest old_result, LoadtestResultDefinition result_def)
    {
        // Get the list of server names
        AllServersMetricDefinition all_servers = result_def.getServerDefinition();
        List<String> server_names = old_result.getMonitoredServers();
        for (String server_name : server_names)
        {
            // Each server set takes its id after all summary and profile entry sets have taken
            // theirs.
            ServerMetricDefinition server_def = new ServerMetricDefinition(result_def.getNextSetID(), server_name, ServerMonitorType.LEGACY);

            // Add server statistics for this server
            server_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
            server_def.addDefinition(PredefinedMetricDefinition.CPU_PCT);
            server_def.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
            
            // This list is the one convertServerResults walks, so each server set created here
            // gets filled there.
            all_servers.getServerMetricDefinitions().add(server_def);
        }
    }

    /**
     * For each server set, resolves the legacy statistic ids for that server by name, then walks
     * every legacy statistic of the test and keeps those recorded at or after the test start.
     */
    private static void convertServerResults(LoadtestResult result, ProfileTest old_result)
    {
        // Convert legacy server results to generic server results
        List<ServerMetricDefinition> server_defs = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
        for (ServerMetricDefinition server_def : server_defs)
        {
            // Legacy server statistic kinds: 0 = CPU, 1 = memory, 2 = time
            int time_id = old_result.getServerStatisticId(server_def.getName(), 2);
            int cpu_id = old_result.getServerStatisticId(server_def.getName(), 0);
            int mem_id = old_result.getServerStatisticId(server_def.getName(), 1);
            // The set is found by the id given to it in createServerDefinition.
            IMetricSet set = result.getMetricSetMap().getSet(server_def.getSetId());

            // Convert statistics starting at result start time.
            int num_samples = old_result.length();
            // The test start time is read once and serves both as the cutoff and as the base for
            // elapsed time.
            long start_time = old_result.getStartTime();
            for (int i = 0; i < num_samples; ++i)
            {
                ProfileTestStatistic stat = (ProfileTestStatistic) old_result.elementAt(i);

                // Only provide data after result start time
                long time = stat.getStatistic(time_id).longValue();
                // The cutoff uses the server's own recorded time, not the statistic's timestamp;
                // with a start of 60000, a server time of 59000 is dropped and 62000 becomes a
                // sample with elapsed time 2000. A server set can therefore hold fewer samples
                // than the summary.
                if (time >= start_time)
                {
                    int num_metrics = server_def.getNumberDefinitions();
                    ISample sample = new Sample(num_metrics);
                    for (int j = 0; j < num_metrics; ++j)
                    {
                        MetricDefinition metric = server_def.getDefinition(j);
                        // Slots follow the three definitions added in createServerDefinition, so
                        // every slot of a kept sample is filled.
                        if (metric.equals(PredefinedMetricDefinition.ELAPSED_TIME))
                        {
                            sample.setMetric(j, time - start_time);
                        }
                        else if (metric.equals(PredefinedMetricDefinition.CPU_PCT))
                        {
                            sample.setMetric(j, stat.getStatistic(cpu_id));
                        }
                        else if (metric.equals(PredefinedMetricDefinition.MEMORY_PCT))
                        {
                            sample.setMetric(j, stat.getStatistic(mem_id));
                        }
                    }
                    set.addSample(sample);
                }
            }
        }
    }

    /**
     * Adds one set per monitored engine name with five metrics in fixed order: ELAPSED_TIME,
     * CPU_PCT, MEMORY_PCT, ENGINE_USERS, ENGINE_TOTAL_CAP.
     */
    private static void createEngineDefinition(ProfileTest old_result, LoadtestResultDefinition result_def)
    {
        // Get the list of engine names
        AllEnginesMetricDefinition all_engines = result_def.getEngineDefinition();
        List<String> engine_names = old_result.getMonitoredEngines();
        for (String engine_name : engine_names)
        {
            // Engine sets take their ids last, after the server sets.
            EngineMetricSetDefinition engine_def = new EngineMetricSetDefinition(result_def.getNextSetID(), engine_name);

            // Add client statistics for this engine
            engine_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
            engine_def.addDefinition(PredefinedMetricDefinition.CPU_PCT);
            engine_def.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
            engine_def.addDefinition(PredefinedMetricDefinition.ENGINE_USERS);
            engine_def.addDefinition(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);

            all_engines.addEngineDefinition(engine_def);
        }
    }

    /**
     * Works like the server pass, but the start-time cutoff and elapsed time use the statistic's
     * own timestamp, and a negative value ends the filling of that sample.
     */
    private static void convertEngineResults(LoadtestResult result, ProfileTest old_result)
    {
        // Convert legacy engine results to generic engine results
        List<EngineMetricSetDefinition> engine_defs = result.getDefinition().getEngineDefinition().getEngineList();
        for (EngineMetricSetDefinition engine_def : engine_defs)
        {
            // Legacy engine statistic kinds: 0 = CPU, 1 = memory, 2 = users, 3 = capacity
            int cpu_id = old_result.getEngineStatisticId(engine_def.getName(), 0);
            int mem_id = old_result.getEngineStatisticId(engine_def.getName(), 1);
            int users_id = old_result.getEngineStatisticId(engine_def.getName(), 2);
            int capacity_id = old_result.getEngineStatisticId(engine_def.getName(), 3);
            // The set is found by the id given to it in createEngineDefinition.
            IMetricSet set = result.getMetricSetMap().getSet(engine_def.getSetId());

            // Convert statistics starting at result start time.
            int num_samples = old_result.length();
            long start_time = old_result.getStartTime();
            for (int i = 0; i < num_samples; ++i)
            {
                ProfileTestStatistic stat = (ProfileTestStatistic) old_result.elementAt(i);

                // Only provide data after result start time
                long time = stat.getTime();
                // A statistic stamped before the test start gives no engine sample at all.
                if (time >= start_time)
                {
                    int num_metrics = engine_def.getNumberDefinitions();
                    ISample sample = new Sample(num_metrics);
                    for (int j = 0; j < num_metrics; ++j)
                    {
                        MetricDefinition metric = engine_def.getDefinition(j);
                        if (metric.equals(PredefinedMetricDefinition.ELAPSED_TIME))
                        {
                            sample.setMetric(j, time - start_time);
                        }
                        else if (metric.equals(PredefinedMetricDefinition.CPU_PCT))
                        {
                            // Stop filling this sample if values have gone bad (< 0.0)
                            if (stat.getStatistic(cpu_id).floatValue() < 0.0f)
                            {
                                // The break leaves every later slot of this sample unset, and the
                                // sample is still added below. Because CPU_PCT is the second
                                // definition, a negative CPU value leaves only elapsed time
                                // filled.
                                break;
                            }
                            sample.setMetric(j, stat.getStatistic(cpu_id));
                        }
                        else if (metric.equals(PredefinedMetricDefinition.MEMORY_PCT))
                        {
                            // Stop filling this sample if values have gone bad (< 0.0)
                            if (stat.getStatistic(mem_id).floatValue() < 0.0f)
                            {
                                // A negative memory value here leaves the user and capacity slots
                                // unset, while elapsed time and CPU are already filled.
                                break;
                            }
                            sample.setMetric(j, stat.getStatistic(mem_id));
                        }
                        else if (metric.equals(PredefinedMetricDefinition.ENGINE_USERS))
                        {
                            // Stop filling this sample if values have gone bad (< 0.0)
                            if (stat.getStatistic(users_id).floatValue() < 0.0f)
                            {
                                // Only the capacity slot is left unset when the user count is
                                // negative.
                                break;
                            }
                            sample.setMetric(j, stat.getStatistic(users_id));
                        }
                        else if (metric.equals(PredefinedMetricDefinition.ENGINE_TOTAL_CAP))
                        {
                            // Stop filling this sample if values have gone bad (< 0.0)
                            if (stat.getStatistic(capacity_id).floatValue() < 0.0f)
                            {
                                break;
                            }
                            sample.setMetric(j, stat.getStatistic(capacity_id));
                        }
                    }
                    // Samples cut short by a negative value are added like full ones.
                    set.addSample(sample);
                }
            }
        }
    }

    /**
     * Copies every element of the legacy error series into a new list in enumeration order and
     * stores the list itself as the value of the ERROR_LIST slot in the given sample.
     */
    private static void convertErrors(ProfileTest old_result, MetricSetDefinition set_def, ISample sample)
    {
        // Convert old error data to a list of errors
        List<com.aldelix.util.Error> new_errors = new ArrayList<com.aldelix.util.Error>();
        TimeSeriesEnumeration old_errors = old_result.getErrors().getDataVector();
        while (old_errors.hasMoreElements())
        {
            // Each element is read as a com.aldelix.util.Error and added as is.
            com.aldelix.util.Error error = (com.aldelix.util.Error) old_errors.nextElement();
            new_errors.add(error);
        }

        // Hook up error list to first collected sample
        int error_list_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        sample.setMetric(error_list_index, new_errors);
    }
    
    /**
     * Builds only the summary set and the nested HTTP profile entry sets; server and engine sets
     * are added afterwards by createResultDefinition. The summary slots run ELAPSED_TIME at 0
     * through ERROR_LIST at 7 and set the slot order convertSummaryResults fills.
     */
    public static LoadtestResultDefinition createLoadtestResultDefinition(ProfileTest test_result)
    {
        // Create main result definition
        LoadtestResultDefinition result_def = new LoadtestResultDefinition();

        // Create test summary data set
        TestSummaryMetricDefinition test_def = result_def.getTestSummaryDefinition();
        test_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        test_def.addDefinition(PredefinedMetricDefinition.HITS);
        test_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
        test_def.addDefinition(PredefinedMetricDefinition.HITS_SEC);
        test_def.addDefinition(PredefinedMetricDefinition.TOTAL_ERRORS);
        test_def.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);
        test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
        // ERROR_LIST has no branch in convertSummaryResults; only the first sample gets a value
        // for it, through convertErrors.
        test_def.addDefinition(PredefinedMetricDefinition.ERROR_LIST);
        test_def.setName("Test Summary");

        // Create profile entry data points for each profile entry
        for (LoadProfileEntry load_entry : test_result.getLoadProfile().getEntries())
        {
            ProfileEntryMetricSetDefinition entry_def = createTestcaseDataDefinition(load_entry, result_def);
            // Entries that are not HTTP test cases give null and are not added, so this list can
            // be shorter than the load profile's entry list.
            if (entry_def != null)
            {
                test_def.getProfileEntryDefinitions().add(entry_def);
            }
        }

        return result_def;
    }

    /**
     * Builds an eleven-metric set for an HTTP profile entry, then one page set per child of its
     * test case, each page holding its transaction sets.
     */
    private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfileEntry load_entry,
        LoadtestResultDefinition result_def)
    {
        // Only HTTP test cases get a data set definition
        if (!(load_entry.getITestcase() instanceof HTTPTestCase))
        {
            // The caller leaves the null out of the profile entry list, so later positions may
            // shift and convert() then matches sets by business case.
            return null;
        }
        // The test case is also the source of the pages and of the titles given to page and
        // transaction sets.
        HTTPTestCase testcase = (HTTPTestCase) load_entry.getITestcase();

        // Create data set definition for test case
        ProfileEntryMetricSetDefinition testcase_def = new ProfileEntryMetricSetDefinition(result_def.getNextSetID(), load_entry);
        testcase_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        testcase_def.addDefinition(PredefinedMetricDefinition.REPEATS);
        testcase_def.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
        testcase_def.addDefinition(PredefinedMetricDefinition.USERS);
        testcase_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
        testcase_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
        testcase_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
        testcase_def.addDefinition(PredefinedMetricDefinition.ERRORS);
        testcase_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
        testcase_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
        testcase_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
        testcase_def.setName(load_entry.getName());

        // Create data set definitions for the pages and transactions in the testcase
        for (int i = 0; i < testcase.getCompositeSize(); ++i)
        {
            // Every child of the test case is read as a WebPage, and page sets are added in child
            // order, which the positional pairing in convert relies on.
            WebPage page = (WebPage) testcase.childAt(i);
            testcase_def.getPageStepMetricDefinitions().add(createPageDataDefinition(testcase, page, result_def));
        }

        return testcase_def;
    }

    /**
     * Uses the same eleven metrics as a profile entry but with PAGE_USERS as the users metric, and
     * names the set with the test case's title for the page.
     */
    private static PageMetricSetDefinition createPageDataDefinition(HTTPTestCase testcase, WebPage page,
        LoadtestResultDefinition result_def)
    {
        // Create data set definition for page
        PageMetricSetDefinition page_def = new PageMetricSetDefinition(result_def.getNextSetID(), page);
        page_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        page_def.addDefinition(PredefinedMetricDefinition.REPEATS);
        page_def.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
        page_def.addDefinition(PredefinedMetricDefinition.PAGE_USERS);
        page_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
        page_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
        page_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
        page_def.addDefinition(PredefinedMetricDefinition.ERRORS);
        page_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
        page_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
        page_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
        page_def.setName(testcase.getTitle(page));

        // Create a data definition set for each transaction in the page
        for (int i = 0; i < page.getCompositeSize(); ++i)
        {
            // Transactions are read by index up to the page's composite size, and their sets are
            // added in that order for positional pairing.
            HttpTransaction txn = page.getTransaction(i);
            page_def.getTransactionDefinitions().add(createTransactionDataDefinition(testcase, txn, result_def));
        }

        return page_def;
    }

    /**
     * Builds a fourteen-metric set: the eleven page-style metrics with TXN_USERS as the users
     * metric, then the minimum, average and maximum TTFB, which only transaction sets carry.
     */
    private static TransactionMetricSetDefinition createTransactionDataDefinition(HTTPTestCase testcase, HttpTransaction txn,
        LoadtestResultDefinition result_def)
    {
        // Create data set definition for transaction
        TransactionMetricSetDefinition txn_def = new TransactionMetricSetDefinition(result_def.getNextSetID(), txn);
        txn_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        txn_def.addDefinition(PredefinedMetricDefinition.REPEATS);
        txn_def.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
        txn_def.addDefinition(PredefinedMetricDefinition.TXN_USERS);
        txn_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
        txn_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
        txn_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
        txn_def.addDefinition(PredefinedMetricDefinition.ERRORS);
        txn_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
        txn_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
        txn_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
        txn_def.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
        txn_def.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
        txn_def.addDefinition(PredefinedMetricDefinition.MAX_TTFB);
        // The name comes from the test case's title for the transaction, not from the transaction
        // itself.
        txn_def.setName(testcase.getTitle(txn));

        return txn_def;
    }    
}
