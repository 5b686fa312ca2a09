package com.peltanor.metrics;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.LastValueMerger;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.datamodel.metrics.merging.MetricMergerFactory;
import com.dalvinia.datamodel.metrics.merging.SampleMerger;
import com.peltanor.metrics.dto.ErrorDTO;
import com.peltanor.metrics.dto.ErrorGroupDTO;
import com.peltanor.metrics.dto.ErrorInstancesDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.EstimatedCapacityDTO;
import com.peltanor.metrics.dto.MetricSeriesDTO;
import com.peltanor.metrics.dto.MetricSetDTO;
import com.peltanor.metrics.dto.PageTransactionsDTO;
import com.peltanor.metrics.dto.PointDTO;
import com.peltanor.metrics.dto.SlowestItemDTO;
import com.peltanor.metrics.dto.SummaryDTO;
import com.peltanor.metrics.dto.TransactionDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a LoadtestResult into the data objects of the dashboard API (see EmbeddedMetricsHandler).
 * The result is read through its metric set definitions: the test summary holds one set per test
 * case, a test case one per page and a page one per transaction; the servers have one set each.
 * A set is named by its path of names, e.g. "testcase/page/transaction"; an empty path is the test
 * summary and "servers/name" a server. Metrics are named by their metric id.
 */
public class MetricsTransformer
{
    public SummaryDTO transformToSummary(LoadtestResult result, String test_id)
    {
        SummaryDTO summary = new SummaryDTO();
        summary.testId = test_id;
        summary.name = result.getName();
        summary.startTime = result.getStartTime();
        summary.stopTime = result.getStopTime();
        summary.durationMs = result.getDuration();
        summary.complete = result.isComplete();
        summary.maxUsers = result.getMaxUsers();
        summary.totalErrors = result.getErrors().size();
        summary.metrics = latestMetrics(result, summaryDefinition(result));
        return summary;
    }

    public MetricSeriesDTO transformToUserLevels(LoadtestResult result, String metric, String path)
    {
        MetricSetDefinition definition = findDefinition(result, path);
        int index = findMetricIndex(definition, metric);
        if (index < 0)
            return null;
        return series(metric, path, userLevelPoints(result, definition, index));
    }

    public MetricSeriesDTO transformToTimeSeries(LoadtestResult result, String metric, String path)
    {
        MetricSetDefinition definition = findDefinition(result, path);
        int index = findMetricIndex(definition, metric);
        if (index < 0)
            return null;
        return series(metric, path, timePoints(result, definition, index));
    }

    public ErrorSummaryDTO transformToErrorSummary(LoadtestResult result, String test_id)
    {
        List<Error> errors = result.getErrors();
        Map<String, ErrorGroupDTO> groups = new LinkedHashMap<String, ErrorGroupDTO>();
        for (int i = 0; i < errors.size(); i++)
        {
            Error error = errors.get(i);
            ErrorGroupDTO group = groups.get(error.getDescription());
            if (group == null)
            {
                group = new ErrorGroupDTO();
                group.description = error.getDescription();
                group.firstIndex = i;
                group.firstTime = error.getTime();
                group.lastTime = error.getTime();
                groups.put(error.getDescription(), group);
            }
            group.count++;
            group.firstTime = Math.min(group.firstTime, error.getTime());
            group.lastTime = Math.max(group.lastTime, error.getTime());
        }

        ErrorSummaryDTO summary = new ErrorSummaryDTO();
        summary.testId = test_id;
        summary.totalErrors = errors.size();
        summary.groups.addAll(groups.values());
        Collections.sort(summary.groups, new Comparator<ErrorGroupDTO>()
        {
            public int compare(ErrorGroupDTO a, ErrorGroupDTO b)
            {
                return b.count - a.count;
            }
        });
        return summary;
    }

    public ErrorDTO transformToErrorDetail(LoadtestResult result, int error_index)
    {
        List<Error> errors = result.getErrors();
        if (error_index < 0 || error_index >= errors.size())
            return null;
        return toErrorDTO(errors.get(error_index), error_index);
    }

    public ErrorInstancesDTO transformToErrorInstances(LoadtestResult result, String description, int page, int page_size)
    {
        ErrorInstancesDTO instances = new ErrorInstancesDTO();
        instances.description = description;
        instances.page = page;
        instances.pageSize = page_size;
        List<Error> errors = result.getErrors();
        int first = page * page_size;
        for (int i = 0; i < errors.size(); i++)
        {
            Error error = errors.get(i);
            if (description != null && !description.equals(error.getDescription()))
                continue;
            if (instances.total >= first && instances.total < first + page_size)
                instances.instances.add(toErrorDTO(error, i));
            instances.total++;
        }
        return instances;
    }

    public List<MetricSetDTO> transformToServerMetrics(LoadtestResult result, String test_id)
    {
        List<MetricSetDTO> servers = new ArrayList<MetricSetDTO>();
        for (MetricSetDefinition server : subsets(result.getDefinition().getServerDefinition()))
            servers.add(node(result, server, SERVERS + "/" + server.getName(), "server"));
        return servers;
    }

    public List<MetricSeriesDTO> transformToServerMetricsUserLevel(LoadtestResult result, String test_id)
    {
        List<MetricSeriesDTO> all = new ArrayList<MetricSeriesDTO>();
        for (MetricSetDefinition server : subsets(result.getDefinition().getServerDefinition()))
        {
            List<MetricDefinition> metrics = server.getDefinitionList();
            for (int i = 0; i < metrics.size(); i++)
            {
                if (isAxis(metrics.get(i)) || !metrics.get(i).isNumeric())
                    continue;
                all.add(series(metrics.get(i).getId(), SERVERS + "/" + server.getName(), userLevelPoints(result, server, i)));
            }
        }
        return all;
    }

    /**
     * The estimate is the highest user level reached before the first level at which the average
     * duration of the analysis metric (the average page duration by default) exceeds
     * duration_threshold_ms or the error rate exceeds error_threshold_percent. A missing threshold
     * is not checked.
     */
    public EstimatedCapacityDTO transformToEstimatedCapacity(LoadtestResult result, Double duration_threshold_ms,
                                                             Double error_threshold_percent, String analysis_metric)
    {
        MetricSetDefinition summary = summaryDefinition(result);
        EstimatedCapacityDTO capacity = new EstimatedCapacityDTO();
        capacity.durationThresholdMs = duration_threshold_ms;
        capacity.errorThresholdPercent = error_threshold_percent;
        int duration_index = analysis_metric == null ? findMetricIndex(summary, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.AVG_DUR)
                                                     : findMetricIndex(summary, analysis_metric);
        if (duration_index < 0)
            return null;
        capacity.analysisMetric = summary.getDefinitionList().get(duration_index).getId();
        capacity.durations = userLevelPoints(result, summary, duration_index);
        int error_index = findMetricIndex(summary, PredefinedMetricDefinition.PAGE_FAILURE_RATE,
                                          PredefinedMetricDefinition.FAILURE_RATE, PredefinedMetricDefinition.ERROR_RATE);
        if (error_index >= 0)
            capacity.errorRates = userLevelPoints(result, summary, error_index);

        Map<Double, Double> error_rates = new TreeMap<Double, Double>();
        for (PointDTO point : capacity.errorRates)
            error_rates.put(point.x, point.y);
        for (PointDTO point : capacity.durations)
        {
            if (duration_threshold_ms != null && point.y > duration_threshold_ms)
            {
                capacity.limitedBy = "duration";
                break;
            }
            Double error_rate = error_rates.get(point.x);
            if (error_threshold_percent != null && error_rate != null && error_rate > error_threshold_percent)
            {
                capacity.limitedBy = "errors";
                break;
            }
            capacity.estimatedUsers = (int) point.x;
        }
        for (PointDTO point : capacity.durations)
            capacity.maxUsersTested = Math.max(capacity.maxUsersTested, (int) point.x);
        return capacity;
    }

    public List<MetricSetDTO> transformTestCases(LoadtestResult result)
    {
        List<MetricSetDTO> testcases = new ArrayList<MetricSetDTO>();
        for (MetricSetDefinition testcase : subsets(summaryDefinition(result)))
            testcases.add(node(result, testcase, testcase.getName(), "testcase"));
        return testcases;
    }

    /**
     * The test case with its pages.
     */
    public MetricSetDTO transformTestCaseDetails(LoadtestResult result, String testcase)
    {
        MetricSetDefinition definition = findChild(summaryDefinition(result), testcase);
        if (definition == null)
            return null;
        MetricSetDTO details = node(result, definition, definition.getName(), "testcase");
        for (MetricSetDefinition page : subsets(definition))
            details.children.add(node(result, page, details.path + "/" + page.getName(), "page"));
        return details;
    }

    /**
     * The test, its test cases, pages and transactions, and the servers, without metrics.
     */
    public MetricSetDTO transformExplorerTree(LoadtestResult result)
    {
        MetricSetDTO root = new MetricSetDTO();
        root.name = result.getName();
        root.path = "";
        root.type = "test";
        for (MetricSetDefinition testcase : subsets(summaryDefinition(result)))
        {
            MetricSetDTO testcase_node = emptyNode(testcase.getName(), testcase.getName(), "testcase");
            for (MetricSetDefinition page : subsets(testcase))
            {
                MetricSetDTO page_node = emptyNode(page.getName(), testcase_node.path + "/" + page.getName(), "page");
                for (MetricSetDefinition transaction : subsets(page))
                    page_node.children.add(emptyNode(transaction.getName(), page_node.path + "/" + transaction.getName(), "transaction"));
                testcase_node.children.add(page_node);
            }
            root.children.add(testcase_node);
        }
        MetricSetDTO servers = emptyNode(SERVERS, SERVERS, "servers");
        for (MetricSetDefinition server : subsets(result.getDefinition().getServerDefinition()))
            servers.children.add(emptyNode(server.getName(), SERVERS + "/" + server.getName(), "server"));
        root.children.add(servers);
        return root;
    }

    public PageTransactionsDTO transformPageTransactions(LoadtestResult result, String testcase, String page_name)
    {
        MetricSetDefinition page = findPage(result, testcase, page_name);
        if (page == null)
            return null;
        PageTransactionsDTO transactions = new PageTransactionsDTO();
        transactions.testcase = testcase;
        transactions.page = page_name;
        List<MetricSetDefinition> definitions = subsets(page);
        for (int i = 0; i < definitions.size(); i++)
            transactions.transactions.add(transaction(result, testcase, page_name, i, definitions.get(i)));
        return transactions;
    }

    public TransactionDTO transformTransactionDetails(LoadtestResult result, String testcase, String page_name, int transaction_index)
    {
        MetricSetDefinition page = findPage(result, testcase, page_name);
        if (page == null)
            return null;
        List<MetricSetDefinition> definitions = subsets(page);
        if (transaction_index < 0 || transaction_index >= definitions.size())
            return null;
        return transaction(result, testcase, page_name, transaction_index, definitions.get(transaction_index));
    }

    /**
     * All pages, slowest average duration first.
     */
    public List<SlowestItemDTO> transformSlowestPagesData(LoadtestResult result)
    {
        List<SlowestItemDTO> pages = new ArrayList<SlowestItemDTO>();
        for (MetricSetDefinition testcase : subsets(summaryDefinition(result)))
            for (MetricSetDefinition page : subsets(testcase))
                pages.add(slowestItem(result, page, testcase.getName(), page.getName(), null));
        sort(pages, SORT_BY_AVERAGE);
        return pages;
    }

    /**
     * All transactions, sorted by sort_by: "max_avg" puts the highest average duration first,
     * "max_max" the highest maximum duration.
     */
    public List<SlowestItemDTO> transformSlowestTransactionsData(LoadtestResult result, String sort_by)
    {
        if (!SORT_BY_AVERAGE.equals(sort_by) && !SORT_BY_MAXIMUM.equals(sort_by))
            throw new IllegalArgumentException("Unknown sort order: " + sort_by);
        List<SlowestItemDTO> transactions = new ArrayList<SlowestItemDTO>();
        for (MetricSetDefinition testcase : subsets(summaryDefinition(result)))
            for (MetricSetDefinition page : subsets(testcase))
                for (MetricSetDefinition transaction : subsets(page))
                    transactions.add(slowestItem(result, transaction, testcase.getName(), page.getName(), transaction.getName()));
        sort(transactions, sort_by);
        return transactions;
    }

    /*-------------------*\
    |*     Helpers       *|
    \*-------------------*/

    private static MetricSetDefinition summaryDefinition(LoadtestResult result)
    {
        return result.getDefinition().getTestSummaryDefinition();
    }

    private static List<MetricSetDefinition> subsets(MetricSetDefinition definition)
    {
        List<MetricSetDefinition> subsets = new ArrayList<MetricSetDefinition>();
        if (definition instanceof CompositeMetricSetDefinition)
            subsets.addAll(((CompositeMetricSetDefinition) definition).getSubsets());
        return subsets;
    }

    private static MetricSetDefinition findChild(MetricSetDefinition parent, String name)
    {
        for (MetricSetDefinition child : subsets(parent))
            if (child.getName() != null && child.getName().equals(name))
                return child;
        return null;
    }

    /**
     * @return the set at the path (see the class comment), or null if there is none.
     */
    static MetricSetDefinition findDefinition(LoadtestResult result, String path)
    {
        if (path == null || path.isEmpty())
            return summaryDefinition(result);
        MetricSetDefinition definition = summaryDefinition(result);
        String[] names = path.split("/");
        int first = 0;
        if (names[0].equals(SERVERS))
        {
            definition = result.getDefinition().getServerDefinition();
            first = 1;
        }
        for (int i = first; i < names.length && definition != null; i++)
            definition = findChild(definition, names[i]);
        return definition;
    }

    private static MetricSetDefinition findPage(LoadtestResult result, String testcase, String page_name)
    {
        MetricSetDefinition definition = findChild(summaryDefinition(result), testcase);
        return definition == null ? null : findChild(definition, page_name);
    }

    /**
     * @return the index in the set of the metric with the given id (or name), or -1.
     */
    static int findMetricIndex(MetricSetDefinition definition, String metric)
    {
        if (definition == null || metric == null)
            return -1;
        List<MetricDefinition> metrics = definition.getDefinitionList();
        for (int i = 0; i < metrics.size(); i++)
            if (metric.equalsIgnoreCase(metrics.get(i).getId()) || metric.equalsIgnoreCase(metrics.get(i).getName()))
                return i;
        return -1;
    }

    /**
     * @return the index of the first of the metrics that the set holds, or -1.
     */
    private static int findMetricIndex(MetricSetDefinition definition, MetricDefinition... candidates)
    {
        for (MetricDefinition candidate : candidates)
        {
            int index = definition.findDefinitionIndex(candidate);
            if (index >= 0)
                return index;
        }
        return -1;
    }

    private static boolean isAxis(MetricDefinition metric)
    {
        return metric.equals(PredefinedMetricDefinition.ELAPSED_TIME) || metric.equals(PredefinedMetricDefinition.USERS);
    }

    /**
     * @return whether each sample holds the metric's total since the test began (the test summary's hits).
     */
    private static boolean isRunningTotal(MetricDefinition metric)
    {
        return metric.equals(PredefinedMetricDefinition.HITS);
    }

    private static List<ISample> samples(LoadtestResult result, MetricSetDefinition definition)
    {
        IMetricSet set = definition == null ? null : result.getMetricSetMap().getSet(definition.getSetId());
        return set == null ? new ArrayList<ISample>() : new ArrayList<ISample>(set.getSampleList());
    }

    private static Double number(ISample sample, int index)
    {
        if (sample == null || index < 0)
            return null;
        Object value = sample.getMetric(index);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /**
     * @return the sample of the set's latest interval while the test runs; once it has ended, its
     *         samples merged into one for the whole test (each metric by its serial merger, as the
     *         report's tables, the last value where it has none or is a running total, as the
     *         report's total hits); null if it has no samples.
     */
    private static ISample latestSample(LoadtestResult result, MetricSetDefinition definition)
    {
        List<ISample> samples = samples(result, definition);
        if (samples.isEmpty())
            return null;
        if (!result.isComplete())
            return samples.get(samples.size() - 1);
        MetricMerger[] mergers = MetricMergerFactory.createMergers(definition, MetricMergerFactory.MergeType.MERGE_SERIAL);
        for (int i = 0; i < mergers.length; i++)
            if (mergers[i] == null || isRunningTotal(definition.getDefinitionList().get(i)))
                mergers[i] = LastValueMerger.INSTANCE;
        return new SampleMerger(definition, mergers).mergeSamples(samples.toArray(new ISample[samples.size()]));
    }

    /**
     * @return the value of each numeric metric of the set's latest sample (see latestSample), by metric id.
     */
    private static Map<String, Object> latestMetrics(LoadtestResult result, MetricSetDefinition definition)
    {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        ISample last = latestSample(result, definition);
        if (last == null)
            return values;
        List<MetricDefinition> metrics = definition.getDefinitionList();
        for (int i = 0; i < metrics.size(); i++)
        {
            Object value = last.getMetric(i);
            if (value instanceof Number)
                values.put(metrics.get(i).getId(), value);
        }
        return values;
    }

    /**
     * @return the metric by elapsed time, in sample order.
     */
    private static List<PointDTO> timePoints(LoadtestResult result, MetricSetDefinition definition, int index)
    {
        List<PointDTO> points = new ArrayList<PointDTO>();
        int time_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        for (ISample sample : samples(result, definition))
        {
            Double time = number(sample, time_index);
            Double value = number(sample, index);
            if (time != null && value != null)
                points.add(new PointDTO(time, value));
        }
        return points;
    }

    /**
     * @return the metric averaged over the samples taken at each user level (of a running total,
     *         its increase summed: the hits made at that level), lowest level first.
     *         The user level of a sample is its own users metric (the total users in the test summary)
     *         or, when the set has none, that of the test summary sample at the same elapsed time.
     */
    private static List<PointDTO> userLevelPoints(LoadtestResult result, MetricSetDefinition definition, int index)
    {
        MetricSetDefinition summary = summaryDefinition(result);
        int users_index = findMetricIndex(definition, PredefinedMetricDefinition.USERS, PredefinedMetricDefinition.TOTAL_USERS);
        int time_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        int summary_users_index = findMetricIndex(summary, PredefinedMetricDefinition.USERS, PredefinedMetricDefinition.TOTAL_USERS);
        int summary_time_index = summary.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        IMetricSet summary_set = result.getMetricSetMap().getSet(summary.getSetId());

        boolean running_total = isRunningTotal(definition.getDefinitionList().get(index));
        double previous = 0;
        Map<Double, double[]> sums = new TreeMap<Double, double[]>();
        for (ISample sample : samples(result, definition))
        {
            Double value = number(sample, index);
            if (running_total && value != null)
            {
                value -= previous;
                previous += value;
            }
            Double users = number(sample, users_index);
            if (users == null && time_index >= 0 && summary_time_index >= 0 && summary_set != null)
                users = number(summary_set.findSample(summary_time_index, sample.getMetric(time_index)), summary_users_index);
            if (value == null || users == null)
                continue;
            double[] sum = sums.get(users);
            if (sum == null)
                sums.put(users, sum = new double[2]);
            sum[0] += value;
            sum[1]++;
        }

        List<PointDTO> points = new ArrayList<PointDTO>();
        for (Map.Entry<Double, double[]> entry : sums.entrySet())
            points.add(new PointDTO(entry.getKey(), entry.getValue()[0] / (running_total ? 1 : entry.getValue()[1])));
        return points;
    }

    private static MetricSeriesDTO series(String metric, String path, List<PointDTO> points)
    {
        MetricSeriesDTO series = new MetricSeriesDTO();
        series.metric = metric;
        series.path = path;
        series.points = points;
        return series;
    }

    private static MetricSetDTO emptyNode(String name, String path, String type)
    {
        MetricSetDTO node = new MetricSetDTO();
        node.name = name;
        node.path = path;
        node.type = type;
        return node;
    }

    private static MetricSetDTO node(LoadtestResult result, MetricSetDefinition definition, String path, String type)
    {
        MetricSetDTO node = emptyNode(definition.getName(), path, type);
        node.metrics = latestMetrics(result, definition);
        return node;
    }

    private static TransactionDTO transaction(LoadtestResult result, String testcase, String page, int index, MetricSetDefinition definition)
    {
        TransactionDTO transaction = new TransactionDTO();
        transaction.testcase = testcase;
        transaction.page = page;
        transaction.index = index;
        transaction.name = definition.getName();
        transaction.metrics = latestMetrics(result, definition);
        List<MetricDefinition> metrics = definition.getDefinitionList();
        for (int i = 0; i < metrics.size(); i++)
        {
            if (isAxis(metrics.get(i)) || !metrics.get(i).isNumeric())
                continue;
            transaction.userLevelMetrics.put(metrics.get(i).getId(), userLevelPoints(result, definition, i));
            transaction.timeSeriesMetrics.put(metrics.get(i).getId(), timePoints(result, definition, i));
        }
        return transaction;
    }

    private static SlowestItemDTO slowestItem(LoadtestResult result, MetricSetDefinition definition, String testcase, String page, String transaction)
    {
        SlowestItemDTO item = new SlowestItemDTO();
        item.testcase = testcase;
        item.page = page;
        item.transaction = transaction;
        ISample last = latestSample(result, definition);
        Double average = number(last, findMetricIndex(definition, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.AVG_DUR));
        Double maximum = number(last, findMetricIndex(definition, PredefinedMetricDefinition.MAX_PAGE_DUR, PredefinedMetricDefinition.MAX_DUR));
        item.avgDuration = average == null ? 0 : average;
        item.maxDuration = maximum == null ? 0 : maximum;
        return item;
    }

    private static void sort(List<SlowestItemDTO> items, final String sort_by)
    {
        Collections.sort(items, new Comparator<SlowestItemDTO>()
        {
            public int compare(SlowestItemDTO a, SlowestItemDTO b)
            {
                if (SORT_BY_MAXIMUM.equals(sort_by))
                    return Double.compare(b.maxDuration, a.maxDuration);
                return Double.compare(b.avgDuration, a.avgDuration);
            }
        });
    }

    private static ErrorDTO toErrorDTO(Error error, int index)
    {
        ErrorDTO dto = new ErrorDTO();
        dto.index = index;
        dto.time = error.getTime();
        dto.description = error.getDescription();
        dto.longDescription = error.getLongDescription();
        return dto;
    }

    static final String SERVERS = "servers";
    static final String SORT_BY_AVERAGE = "max_avg";
    static final String SORT_BY_MAXIMUM = "max_max";
}
