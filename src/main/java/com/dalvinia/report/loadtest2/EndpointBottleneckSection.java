/*
 * Ranks HTTP endpoints by total resource wait time across all transactions of a load test.
 * collectEndpointStats walks every profile entry, page and transaction, and groups transactions
 * under a key made of method, host and path. accumulateStats adds call counts, call-weighted wait
 * time and failures into that key's EndpointStat. Endpoints are then split into static resources
 * (by file extension) and dynamic ones. Each list is sorted by total wait, descending, and cut to
 * TOP_N. initializeDataProvider exposes each non-empty list as a six-column table, or sets only
 * has_wait_metric to false when no transaction carries the average-wait metric.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Report section that aggregates transaction-level metrics to identify HTTP endpoints that consume the most wait time.
 */
public class EndpointBottleneckSection extends ReportSection {
  public static final String REPORT_ID = "endpoint-bottleneck";

  /**
   * Maximum rows kept in each of the dynamic and static lists. It is also passed into the
   * localized description text.
   */
  private static final int TOP_N = 10;

  public EndpointBottleneckSection(ReportSection parent, LoadtestAnalysisFacade analysis) {
    super(parent, REPORT_ID);
    _analysis = analysis;
  }

  @Override
  protected String getTemplateName() {
    return "loadtest/EndpointBottleneck.html";
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("EndpointBottleneckSection.title");
  }

  @Override
  public String getDescription() {
    return TextFactory.getText("EndpointBottleneckSection.description", TOP_N);
  }

  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider) {
    super.initializeDataProvider(provider);
    provider.addString("title", getTitle());
    provider.addString("description", getDescription());

    EndpointStatsBundle bundle = collectEndpointStats();
    provider.addBoolean("has_wait_metric", bundle.has_wait_metric);
    // Returning early means has_dynamic, has_static and both tables are absent, not false, when no
    // wait metric exists.
    if (!bundle.has_wait_metric) {
      return;
    }

    provider.addBoolean("has_dynamic", !bundle.dynamic_stats.isEmpty());
    provider.addBoolean("has_static", !bundle.static_stats.isEmpty());

    if (!bundle.dynamic_stats.isEmpty()) {
      provider.addTable("dynamic_table", new TabularDataListProvider(new EndpointStatsTable(bundle.dynamic_stats),
          getReport().getMetricRenderingContext()));
    }
    if (!bundle.static_stats.isEmpty()) {
      provider.addTable("static_table", new TabularDataListProvider(new EndpointStatsTable(bundle.static_stats),
          getReport().getMetricRenderingContext()));
    }
  }

  /**
   * Builds the per-endpoint totals in a map keyed by the normalized endpoint string, so
   * transactions from different pages and test cases hitting the same endpoint add into one entry.
   */
  private EndpointStatsBundle collectEndpointStats() {
    Map<String, EndpointStat> stats_by_key = new HashMap<>();
    boolean has_wait_metric = false;
    for (ProfileEntryAnalysisFacade testcase : _analysis.getProfileEntries()) {
      List<PageStepAnalysisFacade> pages = testcase.getPages();
      for (PageStepAnalysisFacade page : pages) {
        // Only PageAnalysisFacade steps expose transactions. Other step types are skipped.
        if (!(page instanceof PageAnalysisFacade)) {
          continue;
        }
        List<TransactionAnalysisFacade> transactions = ((PageAnalysisFacade) page).getTransactions();
        if (transactions == null) {
          continue;
        }
        for (TransactionAnalysisFacade txn_analysis : transactions) {
          MetricSetDefinition set_def = txn_analysis.getSetDefinition();
          // The wait index is looked up per transaction because each transaction has its own set
          // definition.
          int wait_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
          if (wait_index < 0) {
            continue;
          }
          // The flag becomes true as soon as any transaction has the metric. This holds even if
          // its key is null or its totals end at zero, so the section can report the metric yet
          // show empty lists.
          has_wait_metric = true;
          HttpTransaction txn = txn_analysis.getTransaction();
          String url = txn_analysis.getUrl();
          String endpoint_key = normalizeEndpointKey(txn, url);
          if (endpoint_key == null) {
            continue;
          }
          EndpointStat stat = stats_by_key.get(endpoint_key);
          if (stat == null) {
            // Whether an entry is static is decided once, from the URL of the first transaction
            // that creates the key.
            stat = new EndpointStat(endpoint_key, isStaticResource(url));
            stats_by_key.put(endpoint_key, stat);
          }

          accumulateStats(stat, txn_analysis, wait_index);
        }
      }
    }

    List<EndpointStat> dynamic_stats = new ArrayList<>();
    List<EndpointStat> static_stats = new ArrayList<>();
    for (EndpointStat stat : stats_by_key.values()) {
      // Endpoints with no counted calls or zero total wait are dropped. This includes waits that
      // rounded to 0 ms.
      if (stat.total_calls <= 0 || stat.total_wait_ms <= 0) {
        continue;
      }
      if (stat.is_static) {
        static_stats.add(stat);
      } else {
        dynamic_stats.add(stat);
      }
    }

    sortAndTrim(dynamic_stats);
    sortAndTrim(static_stats);
    return new EndpointStatsBundle(has_wait_metric, dynamic_stats, static_stats);
  }

  /**
   * For each sample, calls are successes (or repeats, if there are no successes) plus failures (or
   * errors, if there are no failures). Completions are used when that sum is not positive. The
   * wait metric is an average per call, so it is multiplied by calls. A 12.4 ms average over 5
   * calls adds round(62.0) = 62 ms. Rounding happens per sample.
   */
  private void accumulateStats(EndpointStat stat, TransactionAnalysisFacade txn_analysis, int wait_index) {
    MetricSetDefinition set_def = txn_analysis.getSetDefinition();
    int success_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
    if (success_index < 0) {
      success_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
    }
    int failure_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
    if (failure_index < 0) {
      failure_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
    }
    int completion_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);

    List<?> samples = txn_analysis.getMetricSet().getSampleList();
    for (Object obj : samples) {
      if (!(obj instanceof ISample)) {
        continue;
      }
      ISample sample = (ISample) obj;
      long calls = 0;
      if (success_index >= 0) {
        calls += toLong(sample.getMetric(success_index));
      }
      if (failure_index >= 0) {
        calls += toLong(sample.getMetric(failure_index));
      }
      if (calls <= 0 && completion_index >= 0) {
        calls = toLong(sample.getMetric(completion_index));
      }
      // Samples with no calls add nothing, so they cannot pull the later average down.
      if (calls <= 0) {
        continue;
      }

      Number wait_value = toNumber(sample.getMetric(wait_index));
      // A sample without a numeric wait is skipped entirely, calls included. This keeps
      // total_wait_ms and total_calls consistent for the average column.
      if (wait_value == null) {
        continue;
      }
      double wait_ms = wait_value.doubleValue();

      stat.total_wait_ms += Math.round(wait_ms * calls);
      stat.total_calls += calls;

      // Failures are counted only for samples that passed both checks above. If only the ERRORS
      // metric exists, errors are used instead.
      if (failure_index >= 0) {
        stat.total_failures += toLong(sample.getMetric(failure_index));
      }
    }
  }

  private static String normalizeEndpointKey(HttpTransaction txn, String url) {
    if (url == null) {
      return null;
    }

    String method = "UNKNOWN";
    HttpRequest request = txn != null ? txn.getRequest() : null;
    if (request != null && request.getRequestLine() != null && request.getRequestLine().getMethod() != null) {
      method = request.getRequestLine().getMethod().getName();
    }

    String host = null;
    String path = null;
    int port = -1;
    // On a parse failure, host and path stay null and port stays -1, so the fallbacks below take
    // over.
    try {
      URI uri = new URI(url);
      host = uri.getHost();
      path = uri.getPath();
      port = uri.getPort();
    } catch (URISyntaxException e) {
      // Fall back to manual parsing later.
    }

    // Relative or unparseable URLs take the host recorded on the request.
    if (host == null && request != null) {
      host = request.getRecordedHostname();
    }
    if (path == null || path.isEmpty()) {
      path = extractPath(stripQuery(url));
    }
    if (path == null || path.isEmpty()) {
      path = "/";
    }
    // Removing the trailing slash, except for the root "/", makes "/a/" and "/a" the same
    // endpoint.
    if (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }

    if (host == null) {
      host = "<unknown-host>";
    } else if (port > 0 && port != HttpConstants.DEFAULT_PORT && port != HttpConstants.DEFAULT_SSL_PORT) {
      host = host + ":" + port;
    }

    return method + " " + host + path;
  }

  /**
   * The extension is the text after the last dot, counted only when that dot comes after the last
   * slash. "/img/logo.PNG" gives "png" and is static. "/v1.2/items" has its dot before the slash,
   * so it is not static.
   */
  private static boolean isStaticResource(String url) {
    String path = extractPath(stripQuery(url));
    if (path == null) {
      return false;
    }
    int last_slash = path.lastIndexOf('/');
    int last_dot = path.lastIndexOf('.');
    if (last_dot <= last_slash) {
      return false;
    }
    String ext = path.substring(last_dot + 1).toLowerCase(Locale.ROOT);
    return STATIC_EXTENSIONS.contains(ext);
  }

  /**
   * Cuts at the first '?' or '#', whichever comes first: "a#b?c" gives "a". Returns the URL
   * unchanged when it has neither.
   */
  private static String stripQuery(String url) {
    if (url == null) {
      return null;
    }
    int q = url.indexOf('?');
    int h = url.indexOf('#');
    int end = url.length();
    if (q >= 0) {
      end = Math.min(end, q);
    }
    if (h >= 0) {
      end = Math.min(end, h);
    }
    return url.substring(0, end);
  }

  private static String extractPath(String url) {
    if (url == null) {
      return null;
    }
    try {
      URI uri = new URI(url);
      return uri.getPath();
    } catch (URISyntaxException e) {
      int scheme = url.indexOf("://");
      String remainder = scheme >= 0 ? url.substring(scheme + 3) : url;
      int slash = remainder.indexOf('/');
      if (slash >= 0) {
        return remainder.substring(slash);
      }
      return "/";
    }
  }

  /**
   * Non-numeric or null metric values count as 0.
   */
  private static long toLong(Object value) {
    if (!(value instanceof Number)) {
      return 0;
    }
    return ((Number) value).longValue();
  }

  private static Number toNumber(Object value) {
    if (value instanceof Number) {
      return (Number) value;
    }
    return null;
  }

  /**
   * Mutable accumulator for one endpoint key. The totals only grow while collectEndpointStats
   * runs.
   */
  private static final class EndpointStat {
    private final String endpoint;
    private final boolean is_static;
    private long total_calls = 0;
    private long total_wait_ms = 0;
    private long total_failures = 0;

    private EndpointStat(String endpoint, boolean is_static) {
      this.endpoint = endpoint;
      this.is_static = is_static;
    }
  }

  private static final class EndpointStatsBundle {
    private final boolean has_wait_metric;
    private final List<EndpointStat> dynamic_stats;
    private final List<EndpointStat> static_stats;

    private EndpointStatsBundle(boolean has_wait_metric, List<EndpointStat> dynamic_stats, List<EndpointStat> static_stats) {
      this.has_wait_metric = has_wait_metric;
      this.dynamic_stats = dynamic_stats;
      this.static_stats = static_stats;
    }
  }

  /**
   * Columns are: rank, endpoint, calls, total wait, average wait and failures. Only column 1 is
   * text.
   */
  private static final class EndpointStatsTable implements TabularDataProvider {
    private final List<EndpointStat> _stats;

    private EndpointStatsTable(List<EndpointStat> stats) {
      _stats = stats;
    }

    @Override
    public int getNumberColumns() {
      return 6;
    }

    @Override
    public int getNumberRows() {
      return _stats.size();
    }

    @Override
    public boolean isColumnNumeric(int column) {
      switch (column) {
      case 1:
        return false;
      default:
        return true;
      }
    }

    @Override
    public String getColumnTitle(int column, MetricRenderingContext context) {
      switch (column) {
      case 0:
        return "#";
      case 1:
        return TextFactory.getText("EndpointBottleneckSection.column.endpoint");
      case 2:
        return TextFactory.getText("EndpointBottleneckSection.column.calls");
      case 3:
        return TextFactory.getText("EndpointBottleneckSection.column.total_wait");
      case 4:
        return TextFactory.getText("EndpointBottleneckSection.column.avg_wait");
      case 5:
        return TextFactory.getText("EndpointBottleneckSection.column.failures");
      default:
        return "";
      }
    }

    @Override
    public String getColumnDescription(int column, MetricRenderingContext context) {
      return null;
    }

    @Override
    public String getColumnFooter(int column, MetricRenderingContext context) {
      return null;
    }

    @Override
    public String getValue(int row, int column, MetricRenderingContext context) {
      EndpointStat stat = _stats.get(row);
      switch (column) {
      case 0:
        // The rank is 1-based and follows list order, which sortAndTrim has already set by total
        // wait.
        return Integer.toString(row + 1);
      case 1:
        return stat.endpoint;
      case 2:
        return NumberUtil.formatInteger(stat.total_calls);
      case 3:
        return DurationRenderer.INSTANCE_SHORT_MILLIS.render(stat.total_wait_ms, PlainContext.INSTANCE);
      case 4:
        if (stat.total_calls <= 0) {
          return TextFactory.getText("n/a");
        }
        // The average is recomputed from the rounded totals: 62 ms over 5 calls renders as 12 ms.
        long avg_wait = Math.round((double) stat.total_wait_ms / stat.total_calls);
        return DurationRenderer.INSTANCE_SHORT_MILLIS.render(avg_wait, PlainContext.INSTANCE);
      case 5:
        return NumberUtil.formatInteger(stat.total_failures);
      default:
        return "";
      }
    }
  }

  private static void sortAndTrim(List<EndpointStat> stats) {
    // Sorts by total wait, descending. Ties keep the input order, which comes from HashMap
    // iteration and is unspecified.
    Collections.sort(stats, Comparator.comparingLong((EndpointStat s) -> s.total_wait_ms).reversed());
    if (stats.size() > TOP_N) {
      // Clearing the subList removes the tail from the list in place. For example, 14 entries keep
      // the top 10.
      stats.subList(TOP_N, stats.size()).clear();
    }
  }

  /**
   * Extensions are stored in lowercase because isStaticResource lowercases the extension before
   * the lookup.
   */
  private static final Set<String> STATIC_EXTENSIONS = new HashSet<>();
  static {
    Collections.addAll(STATIC_EXTENSIONS, "css", "js", "map", "png", "jpg", "jpeg", "gif", "svg", "ico", "webp", "bmp", "woff", "woff2", "ttf", "eot", "otf");
  }

  private final LoadtestAnalysisFacade _analysis;
}
