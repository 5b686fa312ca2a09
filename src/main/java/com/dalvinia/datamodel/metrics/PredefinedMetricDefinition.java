/*
 * Builds the fixed catalogue of metric definitions. Each metric is an int id from
 * TYPE_ELAPSED_TIME to METRIC_TYPE_MAX, and its properties live in public static tables indexed by
 * that id. During static initialization, initDefinition (or its shorthand initServerDefinition) is
 * called once per metric. It fills the id's slot in every table, resolves the texts through
 * TextFactory and returns an instance that stores only the id; each getter then reads its table at
 * that index. Java runs static initializers in source order, so the tables must exist before the
 * first definition, and a definition whose merger takes other definitions must come after them.
 * The group arrays at the end list finished instances for summary, page, transaction, server and
 * engine views.
 */
package com.dalvinia.datamodel.metrics;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelRenderer;
import com.dalvinia.datamodel.metrics.merging.AveragingMerger;
import com.dalvinia.datamodel.metrics.merging.ComparisonMerger;
import com.dalvinia.datamodel.metrics.merging.DurationDetailMerger;
import com.dalvinia.datamodel.metrics.merging.ErrorListMerger;
import com.dalvinia.datamodel.metrics.merging.ErrorRateMerger;
import com.dalvinia.datamodel.metrics.merging.FailureRateMerger;
import com.dalvinia.datamodel.metrics.merging.FirstValueMerger;
import com.dalvinia.datamodel.metrics.merging.LastValueMerger;
import com.dalvinia.datamodel.metrics.merging.LongAverageMerger;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.datamodel.metrics.merging.StandardDeviationMerger;
import com.dalvinia.datamodel.metrics.merging.SummationMerger;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DecimalRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationDetailRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.ElapsedTimeRenderer;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;
import com.dalvinia.util.Duration;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PredefinedMetricDefinition extends MetricDefinition {
  // instance values
  protected final int _type_id;

  // constructors

  public PredefinedMetricDefinition(int type_id) {
    // Only ids from METRIC_TYPE_MIN to METRIC_TYPE_MAX are accepted: 0 and 156 pass, -1 and 157
    // throw. The constructor is public, so any caller may build an instance for an id. Passing the
    // check does not prove initDefinition wrote that slot. An unwritten slot makes the getters
    // return null, false, 0 or 0.0.
    if (type_id < METRIC_TYPE_MIN || type_id > METRIC_TYPE_MAX) {
      // The message puts the id first, so -1 gives "-1 is not a pre-defined metric". Because the
      // check runs before the field is set, no instance can hold an out-of-range id, and the
      // getters' table reads cannot index past NUM_METRICS.
      throw new IllegalArgumentException(type_id + " is not a pre-defined metric");
    }
    // The id is the instance's only state. Every getter, equals and hashCode read it, so two
    // instances built for the same id behave the same even though they are distinct objects.
    _type_id = type_id;
  }

  @Override
  public String getName() {
    // The name was fetched from the key PredefinedMetricDefinition.<id>.name when initDefinition
    // ran, not on this call. For HITS that key is PredefinedMetricDefinition.hits.name, and the
    // text stays fixed for the life of the loaded class.
    return METRIC_NAME[_type_id];
  }

  @Override
  public String getDescription() {
    // Comes from the .desc key built in initDefinition on the same string id as the name, for
    // example PredefinedMetricDefinition.dur_avg.desc for AVG_DUR.
    return METRIC_DESC[_type_id];
  }

  @Override
  public String getId() {
    // Returns the string id given to initDefinition, such as "dur_avg" for AVG_DUR, which also
    // builds the text keys. It is not the int id; getType returns that one.
    return METRIC_ID[_type_id];
  }

  @Override
  public MetricRenderer getRenderer() {
    // For most ids this is a shared renderer instance. ENTITLEMENT_CPU_PCT is different: its
    // renderer may be the TextFormatRenderer built in the static block below.
    return METRIC_RENDERER[_type_id];
  }

  @Override
  public boolean isNumeric() {
    // The definitions here pass false for ELAPSED_TIME, ENGINE_STATUS and ERROR_LIST.
    // initServerDefinition passes true for every metric it builds.
    return METRIC_NUMERIC[_type_id];
  }

  @Override
  public Color getDefaultColor() {
    // May return null. When a definition passes null and loading the chart factory throws a
    // LinkageError, initDefinition logs the error and stores the null unchanged.
    return METRIC_COLOR[_type_id];
  }

  @Override
  public int getDefaultChartDecimalPlaces() {
    // The values passed here are 0 for counts, 1 for most per-second rates, 2 for the failure and
    // error rates, and 3 for most durations. It is separate from the digits the renderer shows.
    return METRIC_DECIMAL_PLACES[_type_id];
  }

  @Override
  public float getDefaultScale() {
    // The value is 100 for FAILURE_RATE, PAGE_FAILURE_RATE and ERROR_RATE. The byte-rate metrics
    // get 8 or 1, chosen from SystemProperties when the class loads, and the rest get 1.
    return METRIC_SCALE[_type_id];
  }

  @Override
  public MetricMerger getParallelMerger() {
    // Returns null for every metric built by initServerDefinition, and for the many
    // operating-system, .NET, web-server and engine metrics that pass null. Callers must test for
    // null before merging.
    return PARALLEL_MERGER[_type_id];
  }

  @Override
  public MetricMerger getSerialMerger() {
    // Returns null for USER_LEVEL, PAGE_USERS, TXN_USERS, ENGINE_USERS, ENGINE_TOTAL_CAP,
    // ENGINE_STATUS and WEBSERVER_CGI_REQUESTS_PERSEC, so callers must handle a missing serial
    // merger as well.
    return SERIAL_MERGER[_type_id];
  }

  @Override
  public String getExportName() {
    // Either the optional .export_name text or, when that key does not exist, the same string as
    // getName. This is decided once in initDefinition.
    return METRIC_EXPORT_NAME[_type_id];
  }

  public int getType() {
    // The int that indexes every table. It equals one of the TYPE_ constants, so callers can
    // compare it with those constants directly.
    return _type_id;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality depends on the id alone and uses instanceof, so a subclass instance equals a plain
    // one with the same id. The constructor is public and builds a new object each time, so
    // compare with equals rather than ==: new PredefinedMetricDefinition(TYPE_HITS) is not ==
    // HITS.
    if (obj instanceof PredefinedMetricDefinition) {
      PredefinedMetricDefinition that = (PredefinedMetricDefinition) obj;
      return (_type_id == that._type_id);
    } else {
      // Any other object is unequal, including other MetricDefinition kinds. So is null, since
      // instanceof is false for null.
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Equal ids give equal hashes, as equals requires, because the class hash is the same for
    // every instance. Ids 4 and 5 give hashes that differ only in the lowest bit.
    return PredefinedMetricDefinition.class.hashCode() ^ _type_id;
  }

  @Override
  public String toString() {
    // Shows the text looked up for the name, not the id. Code that needs a stable key should use
    // getId or getType instead of the string form.
    return getName();
  }

  /**
   * Shorthand used by VIRTUAL_CPU_PCT, ENTITLEMENT_CPU_PCT, PHYSICAL_CPU_STEAL_PCT and
   * TCP_CONNECTIONS_ESTABLISHED_PERSEC. It fixes numeric to true, the parallel merger to null and
   * the scale to 1, so the caller picks only the renderer, decimal places, color and serial
   * merger.
   */
  private static PredefinedMetricDefinition initServerDefinition(int type, String id, MetricRenderer renderer, int decimalplaces,
          Color color, MetricMerger serial) {
    return initDefinition(type, id, renderer, true, decimalplaces, color, null, serial, 1f);
  }
  /**
   * Writes the id's slot in the property tables and returns a new instance for it. A second call
   * with the same id would overwrite the slot, and the earlier instance would then report the new
   * values; in this file each id is passed once. An id outside 0..METRIC_TYPE_MAX throws
   * ArrayIndexOutOfBoundsException at the first store, which during static initialization stops
   * the class from loading.
   */
  private static PredefinedMetricDefinition initDefinition(int type_id, // the identification number used for this metric internally
          String id, // key used to look up the metric's texts
          MetricRenderer renderer, boolean numeric,
          int decimalplaces, Color color, // null selects the chart factory's default color
          MetricMerger parallel,
          MetricMerger serial,
          float scale) {
    METRIC_ID[type_id] = id;
    METRIC_RENDERER[type_id] = renderer;
    METRIC_NUMERIC[type_id] = numeric;
    METRIC_DECIMAL_PLACES[type_id] = decimalplaces;
		// Only the default-color lookup is guarded. A LinkageError raised while loading the chart
		// factory is logged and the color stays as given, possibly null, so the definitions still
		// load without the chart classes.
		try {
			if (color == null) {
				// The factory picks the color from the int id; DURATION_STANDARD_DEVIATION, for
				// example, asks for id 123. An explicit color skips this call, so such metrics
				// never touch the chart factory here.
				color = WpiChartFactory.getDefaultColor(type_id);
			}
		} catch (LinkageError e) {
			Debug.log.out("PredefinedmetricDefinition.initDefinition() - error in classpath", e);
		}
    METRIC_COLOR[type_id] = color;
    METRIC_SCALE[type_id] = scale;
    PARALLEL_MERGER[type_id] = parallel;
    SERIAL_MERGER[type_id] = serial;
    // Keys are built from the string id, not the field name. Id "dur_avg" gives
    // PredefinedMetricDefinition.dur_avg.name and PredefinedMetricDefinition.dur_avg.desc, so
    // changing an id means changing its text entries too.
    METRIC_NAME[type_id] = TextFactory.getText("PredefinedMetricDefinition." + id + ".name");
    METRIC_DESC[type_id] = TextFactory.getText("PredefinedMetricDefinition." + id + ".desc");
    String expKey = "PredefinedMetricDefinition." + id + ".export_name";
    // The export text is optional. Checking isTextExists first keeps getText from being called for
    // a key with no entry, and the display name fills the slot instead.
    if (TextFactory.isTextExists(expKey)) {
      METRIC_EXPORT_NAME[type_id] = TextFactory.getText(expKey);
    } else {
      METRIC_EXPORT_NAME[type_id] = METRIC_NAME[type_id];
    }
    // The instance is created only after every slot for the id is written, so its getters see
    // complete data as soon as it is returned.
    return new PredefinedMetricDefinition(type_id);
  }

  /** *************** Metric type ids *********** */
  private static final int METRIC_TYPE_MIN = 0;

  /**
   * The TYPE_ ids below are the table indexes. Each must be unique and lie between METRIC_TYPE_MIN
   * and METRIC_TYPE_MAX, and the number, not the order of declaration, decides the slot.
   */
  public static final int TYPE_ELAPSED_TIME = 0;

  /**
   * The deprecated ids keep their numbers, and each still gets a definition below, so instances
   * built with them resolve normally. Giving such a number to a new metric would change what those
   * instances read.
   */
  @Deprecated
  public static final int TYPE_REPEATS = 1;

  public static final int TYPE_HITS = 2;

  public static final int TYPE_TOTAL_USERS = 3;

  public static final int TYPE_USERS = 4;

  @Deprecated
  public static final int TYPE_TOTAL_ERRORS = 5;

  @Deprecated
  public static final int TYPE_ERRORS = 6;

  public static final int TYPE_HITS_SEC = 7;

  public static final int TYPE_INCOMING_BANDWIDTH = 8;

  public static final int TYPE_CASES_PER_MIN = 9;

  @Deprecated
  public static final int TYPE_TOTAL_REPEATS = 10;

  public static final int TYPE_SIZE_TOTAL = 11;

  public static final int TYPE_SIZE_AVG = 12;

  public static final int TYPE_AVG_SPEED = 13;

  public static final int TYPE_MIN_DUR = 14;

  public static final int TYPE_AVG_DUR = 15;

  public static final int TYPE_MAX_DUR = 16;

  public static final int TYPE_MIN_TTFB = 17;

  public static final int TYPE_AVG_TTFB = 18;

  public static final int TYPE_MAX_TTFB = 19;

  public static final int TYPE_CPU_PCT = 20;

  public static final int TYPE_MEMORY_PCT = 21;

  public static final int TYPE_ENGINE_USERS = 22;

  public static final int TYPE_ENGINE_TOTAL_CAP = 23;

  public static final int TYPE_PAGES_PER_SEC = 24;

  public static final int TYPE_MIN_PAGE_DUR = 25;

  public static final int TYPE_AVG_PAGE_DUR = 26;

  public static final int TYPE_MAX_PAGE_DUR = 27;

  public static final int TYPE_ERROR_LIST = 28;

  public static final int TYPE_CPU_CONTEXT_SWITCHES_PERSEC = 29;

  public static final int TYPE_CPU_PROCESS_QUEUE_LENGTH = 30;

  public static final int TYPE_MEMORY_PAGE_READS_PERSEC = 31;

  public static final int TYPE_MEMORY_PAGE_WRITES_PERSEC = 32;

  public static final int TYPE_DISK_PCT_IOTIME = 33;

  public static final int TYPE_DISK_AVG_SERVICE_TIME = 34;

  public static final int TYPE_DISK_READS_PERSEC = 35;

  public static final int TYPE_DISK_WRITES_PERSEC = 36;

  @Deprecated
  public static final int TYPE_PAGE_USERS = 37;

  @Deprecated
  public static final int TYPE_TXN_USERS = 38;

  public static final int TYPE_DISK_QUEUE_LENGTH = 39;

  public static final int TYPE_NETWORK_PACKETS_RX_PERSEC = 40;

  public static final int TYPE_NETWORK_PACKETS_TX_PERSEC = 41;

  public static final int TYPE_NETWORK_BYTES_RX_PERSEC = 42;

  public static final int TYPE_NETWORK_BYTES_TX_PERSEC = 43;

  public static final int TYPE_NETWORK_RX_ERRORS = 44;

  public static final int TYPE_NETWORK_TX_ERRORS = 45;

  public static final int TYPE_NETWORK_OUTGOING_COLLISIONS = 46;

  public static final int TYPE_TCP_CONNECTIONS_ESTABLISHED = 47;

  public static final int TYPE_TCP_CONNECTION_FAILURES = 48;

  public static final int TYPE_TCP_SEGMENTS_RETRANSMITTED_PERSEC = 49;

  public static final int TYPE_ENGINE_STATUS = 50;

  public static final int TYPE_PAGES_COMPLETED = 51;

  public static final int TYPE_MEMORY_MAJOR_PAGE_FAULTS_PERSEC = 52;

  public static final int TYPE_MEMORY_PAGEINS_PERSEC = 53;

  public static final int TYPE_MEMORY_PAGEOUTS_PERSEC = 54;

  public static final int TYPE_DOTNET_CLR_EXCEPTIONS_PERSEC = 55;

  public static final int TYPE_DOTNET_CLR_APPDOMAINS = 56;

  public static final int TYPE_DOTNET_CLR_ASSEMBLIES = 57;

  public static final int TYPE_DOTNET_CLR_LOADER_HEAP = 58;

  public static final int TYPE_DOTNET_CLR_MEM_BYTES = 59;

  public static final int TYPE_DOTNET_CLR_MEM_G0_COLLECTIONS = 60;

  public static final int TYPE_DOTNET_CLR_MEM_G1_COLLECTIONS = 61;

  public static final int TYPE_DOTNET_CLR_MEM_G2_COLLECTIONS = 62;

  public static final int TYPE_DOTNET_CLR_MEM_PCT_GCTIME = 63;

  public static final int TYPE_ASPDOTNET_APP_RESTARTS = 64;

  public static final int TYPE_ASPDOTNET_REQUESTS_REJECTED = 65;

  public static final int TYPE_ASPDOTNET_REQUESTS_CURRENT = 66;

  public static final int TYPE_ASPDOTNET_REQUEST_EXECUTION_TIME = 67;

  public static final int TYPE_ASPDOTNET_REQUESTS_QUEUED = 68;

  public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_ENTRIES = 69;

  public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO = 70;

  public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE = 71;

  public static final int TYPE_ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT = 72;

  public static final int TYPE_ASPDOTNET_APP_COMPILATIONS_TOTAL = 73;

  public static final int TYPE_ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC = 74;

  public static final int TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC = 75;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_EXECUTING = 76;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE = 77;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_NOT_FOUND = 78;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED = 79;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_TIMED_OUT = 80;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_SUCCEEDED = 81;

  public static final int TYPE_ASPDOTNET_APP_REQUESTS_PERSEC = 82;

  public static final int TYPE_WEBSERVER_FILE_CACHE_HITS_PERCENT = 83;

  public static final int TYPE_WEBSERVER_CONNECTIONS_ESTABLISHED = 84;

  public static final int TYPE_WEBSERVER_EXTENSION_REQUESTS_PERSEC = 85;

  public static final int TYPE_WEBSERVER_PERCENT_PROCESSOR_TIME = 86;

  public static final int TYPE_WINSERVER_HANDLE_COUNT = 87;

  public static final int TYPE_WEBSERVER_PRIVATE_BYTES = 88;

  public static final int TYPE_WEBSERVER_THREAD_COUNT = 89;

  public static final int TYPE_WEBSERVER_VIRTUAL_BYTES = 90;

  public static final int TYPE_WEBSERVER_METHOD_REQUESTS_PERSEC = 91;

  public static final int TYPE_WEBSERVER_CGI_REQUESTS_PERSEC = 92;

  public static final int TYPE_WEBSERVER_CONNECTION_ATTEMPTS_PERSEC = 93;

  public static final int TYPE_ASPDOTNET_REQUEST_WAIT_TIME = 94;

  public static final int TYPE_DOTNET_CLR_LOCK_CONTENTION_RATE = 95;

  public static final int TYPE_DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH = 96;

  public static final int TYPE_DOTNET_CLR_LOCK_CONTENTIONS = 97;

  public static final int TYPE_DOTNET_CLR_THREAD_LOGICAL_COUNT = 98;

  public static final int TYPE_DOTNET_CLR_THREAD_PHYSICAL_COUNT = 99;

  public static final int TYPE_DOTNET_CLR_THREAD_RECOGNIZED_COUNT = 100;

  public static final int TYPE_ASPDOTNET_REQUESTS_DISCONNECTED = 101;

  public static final int TYPE_ASPDOTNET_SESSIONS_ACTIVE = 102;

  public static final int TYPE_ASPDOTNET_SESSIONS_TIMED_OUT = 103;

  public static final int TYPE_ASPDOTNET_SESSIONS_ABANDONED = 104;

  public static final int TYPE_DOTNET_CLR_EXCEPTIONS = 105;

  public static final int TYPE_WEBSERVER_FILE_CACHE_ENTRIES = 106;

  public static final int TYPE_WEBSERVER_FILE_CACHE_HITS = 107;

  public static final int TYPE_WEBSERVER_FILE_CACHE_MISSES = 108;

  public static final int TYPE_WEBSERVER_URI_CACHE_HITS_PERCENT = 109;

  public static final int TYPE_WEBSERVER_URI_CACHE_ENTRIES = 110;

  public static final int TYPE_WEBSERVER_URI_CACHE_HITS = 111;

  public static final int TYPE_WEBSERVER_URI_CACHE_MISSES = 112;

  public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT = 113;

  public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_ENTRIES = 114;

  public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS = 115;

  public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_MISSES = 116;

  public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_HITS = 117;

  public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_MISSES = 118;

  public static final int TYPE_BUSY_USERS = 119;

  public static final int TYPE_RESOURCE_AVERAGE_WAIT_TIME = 120;

  public static final int TYPE_PAGE_AVERAGE_WAIT_TIME = 121;

  public static final int TYPE_BUSY_PAGE_USERS = 122;

  public static final int TYPE_DURATION_STANDARD_DEVIATION = 123;

  public static final int TYPE_TTFB_STANDARD_DEVIATION = 124;

  public static final int TYPE_PAGE_DURATION_STANDARD_DEVIATION = 125;

  public static final int TYPE_PAGE_DURATION_DETAIL = 126;

  public static final int TYPE_COMPLETIONS = 127;

  public static final int TYPE_TOTAL_COMPLETIONS = 128;

  public static final int TYPE_SUCCESSES = 129;

  public static final int TYPE_PAGE_SUCCESSES = 130;

  public static final int TYPE_FAILURES = 131;

  public static final int TYPE_TOTAL_PAGES_FAILED = 132;

  public static final int TYPE_FAILURE_RATE = 133;

  public static final int TYPE_PAGE_FAILURE_RATE = 134;

  public static final int TYPE_PAGES_FAILED = 135;

  public static final int TYPE_PAGES_SUCCEEDED = 136;

  public static final int TYPE_TRANSACTIONS_ABANDONED = 137;

  public static final int TYPE_OUTGOING_BANDWIDTH = 138;

  public static final int TYPE_USER_LEVEL = 139;

  public static final int TYPE_ATTEMPTS = 140;

  public static final int TYPE_SERVER_CACHE_SIZE = 141;

  public static final int TYPE_SERVER_CACHE_RATIO = 142;

  public static final int TYPE_CPU_STEAL_PCT = 143;

  public static final int TYPE_ENGINE_INCOMING_BANDWIDTH = 144;

  public static final int TYPE_ENGINE_OUTGOING_BANDWIDTH = 145;

  public static final int TYPE_VIRTUAL_CPU_USAGE = 146;

  public static final int TYPE_CPU_ENTITLEMENT_USAGE = 147;

  public static final int TYPE_PHYSICAL_CPU_STEAL = 148;

  public static final int TYPE_TCP_CONNECTIONS_ESTABLISHED_PERSEC = 149;
  
  public static final int TYPE_AVG_CAN_DUR = 150;
  
  public static final int TYPE_CAN_ATTEMPTS = 151;

  public static final int TYPE_TOTAL_PAGES_COMPLETED = 152;

  public static final int TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC = 153;

  public static final int TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC = 154;

  public static final int TYPE_VM_MEMORY_PCT = 155;

  /**
   * Highest id in use. METRIC_TYPE_MAX below is set to this same number.
   */
  public static final int TYPE_ERROR_RATE = 156;

  /**
   * Must equal the highest TYPE_ value, because NUM_METRICS and every table size derive from it.
   * Adding an id without raising this makes initDefinition fail at its first store and the
   * constructor reject the id.
   */
  public static final int METRIC_TYPE_MAX = 156;

  /**
   * One slot for each id from 0 to METRIC_TYPE_MAX.
   */
  static final int NUM_METRICS = METRIC_TYPE_MAX + 1;

  /** *************** General metric properties *********** */

  // general metric properties
  public static final String METRIC_ID[] = new String[NUM_METRICS];
  /**
   * Each table has NUM_METRICS slots, one per id. The arrays are final, but their elements can
   * still be written, and initDefinition is the only code in this file that writes them.
   */
  public static final MetricRenderer METRIC_RENDERER[] = new MetricRenderer[NUM_METRICS];
  /**
   * A slot stays false until written. ELAPSED_TIME, ENGINE_STATUS and ERROR_LIST write false
   * explicitly; every other definition here writes true.
   */
  public static final boolean METRIC_NUMERIC[] = new boolean[NUM_METRICS];
  public static final boolean METRIC_INTEGER[] = new boolean[NUM_METRICS];
  public static final int METRIC_DECIMAL_PLACES[] = new int[NUM_METRICS];
  /**
   * Can hold null for ids whose definition passed null while the chart factory failed to load.
   */
  public static final Color METRIC_COLOR[] = new Color[NUM_METRICS];
  /**
   * Written once per id during class loading. The byte-rate entries capture the bytes-to-bits
   * option as it stood at that moment.
   */
  public static final float METRIC_SCALE[] = new float[NUM_METRICS];
  /**
   * Null is a valid entry and means the metric has no parallel merger; most server-side metrics
   * store null here.
   */
  public static final MetricMerger PARALLEL_MERGER[] = new MetricMerger[NUM_METRICS];
  /**
   * Null is a valid entry here too; see getSerialMerger for the ids that store it.
   */
  public static final MetricMerger SERIAL_MERGER[] = new MetricMerger[NUM_METRICS];
  // strings retrieved from resources
  public static final String METRIC_NAME[] = new String[NUM_METRICS];
  /**
   * Like METRIC_NAME, these texts are looked up during class loading and do not change afterwards.
   */
  public static final String METRIC_DESC[] = new String[NUM_METRICS];
  /**
   * Holds either the .export_name text or a copy of the name for the same id.
   */
  public static final String METRIC_EXPORT_NAME[] = new String[NUM_METRICS];

  /**
   * Java serialization compares this value with the one recorded in a stream. Changing it makes
   * streams written under the old value fail with InvalidClassException when they are read.
   */
  static final long serialVersionUID = 3897376115953149991L;

  // PredefinedMetricDefinition instances
  public static final PredefinedMetricDefinition ELAPSED_TIME =
          initDefinition(TYPE_ELAPSED_TIME, // type
                  "time", ElapsedTimeRenderer.INSTANCE, false, // not numeric
                  0, Color.BLACK, FirstValueMerger.INSTANCE, // parallel
                  LastValueMerger.INSTANCE, // serial
                  1.0f // scale value - not applicable
                  );

  /**
   * Deprecated, yet still defined, still listed in several groups below, and passed with
   * COMPLETIONS to the LongAverageMerger and StandardDeviationMerger definitions. Removing it
   * would break those definitions.
   */
  @Deprecated
  public static final PredefinedMetricDefinition REPEATS = initDefinition(TYPE_REPEATS, "repeats",
          MetricRenderer.DEFAULT, true, 0, Color.BLACK, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);

  /**
   * Sums in both merges. Many averaging and deviation mergers below take it with REPEATS, and Java
   * rejects a forward reference by simple name in a static initializer, so it has to stay above
   * them.
   */
  public static final PredefinedMetricDefinition COMPLETIONS = initDefinition(TYPE_COMPLETIONS,
          "completions", MetricRenderer.DEFAULT, true, 0, Color.BLACK, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);

  /**
   * Sums across parallel sources but keeps the last value serially, unlike COMPLETIONS.
   * TOTAL_USERS, TOTAL_ERRORS, TOTAL_REPEATS, TOTAL_PAGES_FAILED and TOTAL_PAGES_COMPLETED use the
   * same pair.
   */
  public static final PredefinedMetricDefinition TOTAL_COMPLETIONS = initDefinition(
          TYPE_TOTAL_COMPLETIONS, "total_completions", MetricRenderer.DEFAULT, true, 0, Color.BLACK,
          SummationMerger.INSTANCE, // parallel
          LastValueMerger.INSTANCE, // serial
          1.0f);

  /**
   * One of the two inputs, with FAILURES, of FAILURE_RATE's mergers, so it must be declared before
   * FAILURE_RATE.
   */
  public static final PredefinedMetricDefinition SUCCESSES = initDefinition(TYPE_SUCCESSES, "successes",
          MetricRenderer.DEFAULT, true, 0, Color.GREEN, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);
  
  /**
   * Its texts come from keys built on "attemtps", spelled exactly as written here, so the resource
   * entries must use that spelling.
   */
  public static final PredefinedMetricDefinition ATTEMPTS = initDefinition(TYPE_ATTEMPTS, "attemtps",
          MetricRenderer.DEFAULT, true, 0, Color.GRAY, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);

  /**
   * A plain count: summed in both merges, default renderer, no decimal places.
   */
  public static final PredefinedMetricDefinition HITS = initDefinition(TYPE_HITS, "hits", MetricRenderer.DEFAULT,
          true, 0, Color.GRAY, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);

  /**
   * Same sum-then-last-value pair as TOTAL_COMPLETIONS. It appears in the REPORT_SUMMARY_METRICS
   * and DEFAULT_SUMMARY_METRICS groups.
   */
  public static final PredefinedMetricDefinition TOTAL_USERS = initDefinition(TYPE_TOTAL_USERS, "users_tot",
          MetricRenderer.DEFAULT, true, 0, Color.BLUE, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1.0f);

  /**
   * Same merger pair as TOTAL_USERS. Among the groups here it is listed only in
   * DEFAULT_PROFILE_ENTRY_METRICS.
   */
  public static final PredefinedMetricDefinition USERS = initDefinition(TYPE_USERS, "users", MetricRenderer.DEFAULT,
          true, 0, Color.BLUE, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1.0f);

  /**
   * Supplies the count for RESOURCE_AVERAGE_WAIT_TIME's LongAverageMerger, which is why it is
   * declared before that definition.
   */
  public static final PredefinedMetricDefinition BUSY_USERS = initDefinition(TYPE_BUSY_USERS, "busy_users",
          MetricRenderer.DEFAULT, true, 0, Color.CYAN, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1.0f);
  
  /**
   * Has no merger in either direction and renders through UserLevelRenderer. It replaces
   * ELAPSED_TIME at the head of the user-capacity report groups below.
   */
  public static final PredefinedMetricDefinition USER_LEVEL = initDefinition(TYPE_USER_LEVEL, "user_level",
          UserLevelRenderer.INSTANCE, true, 0, Color.CYAN, null, // parallel
  null, // serial
  1.0f);

  /**
   * Supplies the count for PAGE_AVERAGE_WAIT_TIME's LongAverageMerger, so it must stay above that
   * definition.
   */
  public static final PredefinedMetricDefinition BUSY_PAGE_USERS = initDefinition(TYPE_BUSY_PAGE_USERS,
          "busy_page_users", MetricRenderer.DEFAULT, true, 0, Color.CYAN, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1.0f);

  /**
   * Parallel merge uses a LongAverageMerger built on BUSY_USERS, and serial merge keeps the last
   * value. The merger object is created once here and shared by every instance with this id.
   */
  public static final PredefinedMetricDefinition RESOURCE_AVERAGE_WAIT_TIME = initDefinition(
          TYPE_RESOURCE_AVERAGE_WAIT_TIME, "resource_average_wait", DurationRenderer.INSTANCE_SHORT_MILLIS, true,
          0, Color.GREEN.darker(), new LongAverageMerger(BUSY_USERS), // parallel
          LastValueMerger.INSTANCE, // serial
          1.0f);

  /**
   * Follows the RESOURCE_AVERAGE_WAIT_TIME pattern, with BUSY_PAGE_USERS as the count and three
   * chart decimal places.
   */
  public static final PredefinedMetricDefinition PAGE_AVERAGE_WAIT_TIME =
          initDefinition(TYPE_PAGE_AVERAGE_WAIT_TIME, "page_average_wait", DurationRenderer.INSTANCE_SHORT_MILLIS,
                  true, 3, Color.GREEN.darker(), new LongAverageMerger(BUSY_PAGE_USERS), // parallel
                  LastValueMerger.INSTANCE, // serial
                  1.0f);

  /**
   * Deprecated, but still listed in REPORT_SUMMARY_METRICS, REPORT_SUMMARY_USERLEVEL_METRICS,
   * DEFAULT_SUMMARY_METRICS and PRE34_SUMMARY_METRICS, so it cannot be dropped without changing
   * those groups.
   */
  @Deprecated
  public static final PredefinedMetricDefinition TOTAL_ERRORS = initDefinition(TYPE_TOTAL_ERRORS, "errors_tot",
          MetricRenderer.DEFAULT, true, 0, Color.ORANGE, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1.0f);

  /**
   * Deprecated, but it is the first input of ERROR_RATE's ErrorRateMerger and appears in the
   * profile, page and transaction groups.
   */
  @Deprecated
  public static final PredefinedMetricDefinition ERRORS = initDefinition(TYPE_ERRORS, "errors", MetricRenderer.DEFAULT,
          true, 0, Color.ORANGE, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);

  /**
   * Sums in both merges and is the second input of FAILURE_RATE's mergers.
   */
  public static final PredefinedMetricDefinition FAILURES = initDefinition(TYPE_FAILURES, "failures",
          MetricRenderer.DEFAULT, true, 0, Color.ORANGE, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1.0f);

  /**
   * Both merges use a FailureRateMerger over SUCCESSES and FAILURES rather than AveragingMerger.
   * The scale of 100 and the two decimal places go with PercentRenderer.INSTANCE_2PLACES.
   */
  public static final PredefinedMetricDefinition FAILURE_RATE = initDefinition(TYPE_FAILURE_RATE, "failure_rate",
          PercentRenderer.INSTANCE_2PLACES, true, 2, Color.RED, new FailureRateMerger(SUCCESSES, FAILURES), // parallel
          new FailureRateMerger(SUCCESSES, FAILURES), // serial
          100f);

  /**
   * Per-second rate pattern: parallel sources are summed and serial values are averaged, with one
   * decimal place. CASES_PER_MIN and PAGES_PER_SEC use the same pair.
   */
  public static final PredefinedMetricDefinition HITS_SEC = initDefinition(TYPE_HITS_SEC, "hitssec",
          DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.RED, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * SystemProperties.getInstance() is called while this class initializes, so it must work at that
   * point, or the class fails to load. The answer is fixed in the scale table from then on.
   */
  public static final PredefinedMetricDefinition BANDWIDTH_OUT = initDefinition(TYPE_INCOMING_BANDWIDTH,
          "transfer_out", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.GREEN, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial

  // multiply value in bytes by 8 to get bits if configuration file option is enabled
  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);
  
  /**
   * Same rate pattern and bytes-to-bits scale as BANDWIDTH_OUT, but charted red where that one is
   * green.
   */
  public static final PredefinedMetricDefinition BANDWIDTH_IN = initDefinition(TYPE_OUTGOING_BANDWIDTH,
          "transfer_in", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.RED, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial
  // multiply value in bytes by 8 to get bits if configuration file option is enabled
  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);
  
  /**
   * Same pattern as BANDWIDTH_OUT. It and ENGINE_BANDWIDTH_IN are the bandwidth entries in
   * BASE_ENGINE_METRICS.
   */
  public static final PredefinedMetricDefinition ENGINE_BANDWIDTH_OUT = initDefinition(TYPE_ENGINE_OUTGOING_BANDWIDTH,
          "engine_transfer_out", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.GREEN, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial
  // multiply value in bytes by 8 to get bits if configuration file option is enabled
  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);
  
  /**
   * Same pattern and scale rule as ENGINE_BANDWIDTH_OUT, charted red.
   */
  public static final PredefinedMetricDefinition ENGINE_BANDWIDTH_IN = initDefinition(TYPE_ENGINE_INCOMING_BANDWIDTH,
          "engine_transfer_in", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.RED, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial
  // multiply value in bytes by 8 to get bits if configuration file option is enabled
  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);

  /**
   * Per-minute rate with the same merger pair as HITS_SEC. PRE34_SUMMARY_METRICS is the only group
   * here that includes it.
   */
  public static final PredefinedMetricDefinition CASES_PER_MIN = initDefinition(TYPE_CASES_PER_MIN, "casesmin",
          DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.MAGENTA, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * Same sum-then-last-value pair as TOTAL_COMPLETIONS.
   */
  public static final PredefinedMetricDefinition TOTAL_REPEATS = initDefinition(TYPE_TOTAL_REPEATS,
          "repeats_tot", MetricRenderer.DEFAULT, true, 0, Color.BLACK, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1f);

  /**
   * Sums in both merges and renders as a byte size, not as a rate.
   */
  public static final PredefinedMetricDefinition SIZE_TOTAL = initDefinition(TYPE_SIZE_TOTAL, "size_tot",
          BytesRenderer.INSTANCE, true, 0, Color.BLACK, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1f);

  /**
   * Each merger receives its own new array of COMPLETIONS and REPEATS, so the parallel and serial
   * mergers are separate objects with equal inputs.
   */
  public static final PredefinedMetricDefinition SIZE_AVG = initDefinition(TYPE_SIZE_AVG, "size_avg",
          BytesRenderer.INSTANCE, true, 0, Color.CYAN.darker(),
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // parallel
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), 1f);

  /**
   * Renders as bandwidth, averages with the same count inputs as SIZE_AVG, and takes the same
   * bytes-to-bits scale as BANDWIDTH_OUT.
   */
  public static final PredefinedMetricDefinition AVG_SPEED = initDefinition(TYPE_AVG_SPEED, "transfer_avg",
          BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.GREEN.darker(),
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // parallel
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // serial

          // multiply value in bytes by 8 to get bits if configuration file option is enabled
          SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);

  /**
   * Both merges keep the smaller value through ComparisonMerger.MINIMUM_MERGER. Durations here use
   * three chart decimal places.
   */
  public static final PredefinedMetricDefinition MIN_DUR = initDefinition(TYPE_MIN_DUR, "dur_min",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.MAGENTA, ComparisonMerger.MINIMUM_MERGER, // parallel
  ComparisonMerger.MINIMUM_MERGER, // serial
  1f);

  /**
   * Also passed to DURATION_STANDARD_DEVIATION's mergers, so it must be declared before that
   * definition.
   */
  public static final PredefinedMetricDefinition AVG_DUR = initDefinition(TYPE_AVG_DUR, "dur_avg",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.YELLOW.darker(),
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // parallel
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // serial
          1f);

  /**
   * The color is null, so initDefinition asks WpiChartFactory for the default color of id 123. The
   * deviation mergers take the count pair and AVG_DUR.
   */
  public static final PredefinedMetricDefinition DURATION_STANDARD_DEVIATION = initDefinition(
          TYPE_DURATION_STANDARD_DEVIATION, "dur_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, 
          null,
          new StandardDeviationMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}, AVG_DUR), 
          new StandardDeviationMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}, AVG_DUR), 1.0f);

  /**
   * Both merges keep the larger value through ComparisonMerger.MAXIMUM_MERGER.
   */
  public static final PredefinedMetricDefinition MAX_DUR = initDefinition(TYPE_MAX_DUR, "dur_max",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.RED, ComparisonMerger.MAXIMUM_MERGER, // parallel
  ComparisonMerger.MAXIMUM_MERGER, // serial
  1f);

  /**
   * Same minimum pattern as MIN_DUR, applied to the TTFB values.
   */
  public static final PredefinedMetricDefinition MIN_TTFB = initDefinition(TYPE_MIN_TTFB, "TTFB_min",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.MAGENTA, ComparisonMerger.MINIMUM_MERGER, // parallel
  ComparisonMerger.MINIMUM_MERGER, // serial
  1f);

  /**
   * Passed to TTFB_STANDARD_DEVIATION's mergers, so it must precede that definition.
   */
  public static final PredefinedMetricDefinition AVG_TTFB = initDefinition(TYPE_AVG_TTFB, "TTFB_avg",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.YELLOW.darker(),
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // parallel
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // serial
          1f);

  /**
   * Same maximum pattern as MAX_DUR.
   */
  public static final PredefinedMetricDefinition MAX_TTFB = initDefinition(TYPE_MAX_TTFB, "TTFB_max",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.RED, ComparisonMerger.MAXIMUM_MERGER, // parallel
  ComparisonMerger.MAXIMUM_MERGER, // serial
  1f);

  /**
   * Mirrors DURATION_STANDARD_DEVIATION with AVG_TTFB as the mean input; its color also comes from
   * the chart factory.
   */
  public static final PredefinedMetricDefinition TTFB_STANDARD_DEVIATION = initDefinition(
          TYPE_TTFB_STANDARD_DEVIATION, "TTFB_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS, 
          true, 3, null,
          new StandardDeviationMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}, AVG_TTFB), 
          new StandardDeviationMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}, AVG_TTFB), 1.0f);

  /**
   * Same per-second pattern as HITS_SEC.
   */
  public static final PredefinedMetricDefinition PAGES_PER_SEC = initDefinition(TYPE_PAGES_PER_SEC, "pages_sec",
          DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.PINK, SummationMerger.INSTANCE, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * Input to the PAGE_FAILURE_RATE, AVG_PAGE_DUR and PAGE_DURATION_STANDARD_DEVIATION mergers, so
   * it must stay above all three.
   */
  public static final PredefinedMetricDefinition PAGES_COMPLETED = initDefinition(TYPE_PAGES_COMPLETED,
          "pages_complete", MetricRenderer.DEFAULT, true, 0, Color.BLACK, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1f);

  /**
   * Input to PAGE_FAILURE_RATE and ERROR_RATE, so it sits before both.
   */
  public static final PredefinedMetricDefinition PAGES_FAILED = initDefinition(TYPE_PAGES_FAILED, "pages_failed",
          MetricRenderer.DEFAULT, true, 0, Color.ORANGE, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1f);

  /**
   * Input to ERROR_RATE's mergers together with ERRORS and PAGES_FAILED.
   */
  public static final PredefinedMetricDefinition PAGES_SUCCEEDED = initDefinition(TYPE_PAGES_SUCCEEDED,
          "pages_succeeded", MetricRenderer.DEFAULT, true, 0, Color.GREEN, SummationMerger.INSTANCE, // parallel
  SummationMerger.INSTANCE, // serial
  1f);

  /**
   * Same sum-then-last-value pair as TOTAL_COMPLETIONS.
   */
  public static final PredefinedMetricDefinition TOTAL_PAGES_FAILED = initDefinition(TYPE_TOTAL_PAGES_FAILED,
          "total_pages_failed", MetricRenderer.DEFAULT, true, 0, Color.ORANGE, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1f);

  /**
   * Its FailureRateMerger takes PAGES_COMPLETED and PAGES_FAILED, where FAILURE_RATE takes
   * SUCCESSES and FAILURES. It uses the same scale of 100 and two decimal places.
   */
  public static final PredefinedMetricDefinition PAGE_FAILURE_RATE = initDefinition(TYPE_PAGE_FAILURE_RATE,
          "page_failure_rate", PercentRenderer.INSTANCE_2PLACES, true, 2, Color.RED, new FailureRateMerger(PAGES_COMPLETED,
                  PAGES_FAILED), // parallel
          new FailureRateMerger(PAGES_COMPLETED, PAGES_FAILED), // serial
          100f);

  /**
   * Same sum-then-last-value pair as TOTAL_COMPLETIONS.
   */
  public static final PredefinedMetricDefinition TOTAL_PAGES_COMPLETED = initDefinition(TYPE_TOTAL_PAGES_COMPLETED,
          "total_pages_completed", MetricRenderer.DEFAULT, true, 0, Color.BLACK, SummationMerger.INSTANCE, // parallel
  LastValueMerger.INSTANCE, // serial
  1f);

  /**
   * Errors per completed page (succeeded or failed), as a fraction.
   */
  public static final PredefinedMetricDefinition ERROR_RATE = initDefinition(TYPE_ERROR_RATE,
          "error_rate", PercentRenderer.INSTANCE_2PLACES, true, 2, Color.RED, new ErrorRateMerger(ERRORS,
                  PAGES_SUCCEEDED, PAGES_FAILED), // parallel
          new ErrorRateMerger(ERRORS, PAGES_SUCCEEDED, PAGES_FAILED), // serial
          100f);

  /**
   * Bytes per second that real-browser engines received and sent, with the same bytes-to-bits
   * scale as the server network byte rates.
   */
  public static final PredefinedMetricDefinition BROWSER_ENGINE_BYTES_RX_PERSEC = initDefinition(
          TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC, "browser_engine_bytes_rx_persec", BandwidthRenderer.INSTANCE_BYTES,
          true, 0, Color.GREEN, SummationMerger.INSTANCE, // parallel
          AveragingMerger.INSTANCE, // serial
          SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);

  /**
   * Same scale rule and mergers as BROWSER_ENGINE_BYTES_RX_PERSEC, charted blue.
   */
  public static final PredefinedMetricDefinition BROWSER_ENGINE_BYTES_TX_PERSEC = initDefinition(
          TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC, "browser_engine_bytes_tx_persec", BandwidthRenderer.INSTANCE_BYTES,
          true, 0, Color.BLUE, SummationMerger.INSTANCE, // parallel
          AveragingMerger.INSTANCE, // serial
          SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f : 1.0f);

  /**
   * Memory used by an engine's virtual machine, in percent of what it may use.
   */
  public static final PredefinedMetricDefinition VM_MEMORY_PCT = initDefinition(TYPE_VM_MEMORY_PCT, "vm_mem",
          PercentRenderer.INSTANCE, true, 0, Color.ORANGE.darker(), null, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * Sums in both merges and is charted in a darker orange.
   */
  public static final PredefinedMetricDefinition TRANSACTIONS_ABANDONED = initDefinition(
          TYPE_TRANSACTIONS_ABANDONED, "transactions_abandoned", MetricRenderer.DEFAULT, true, 0, Color.ORANGE.darker(), 
          SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f);

  /**
   * Minimum pattern as for MIN_DUR.
   */
  public static final PredefinedMetricDefinition MIN_PAGE_DUR = initDefinition(TYPE_MIN_PAGE_DUR, "min_page_dur",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.MAGENTA, ComparisonMerger.MINIMUM_MERGER, // parallel
  ComparisonMerger.MINIMUM_MERGER, // serial
  1f);

  /**
   * Maximum pattern as for MAX_DUR.
   */
  public static final PredefinedMetricDefinition MAX_PAGE_DUR = initDefinition(TYPE_MAX_PAGE_DUR, "max_page_dur",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.RED, ComparisonMerger.MAXIMUM_MERGER, // parallel
  ComparisonMerger.MAXIMUM_MERGER, // serial
  1f);

  /**
   * Uses the LongAverageMerger constructor that takes one definition, PAGES_COMPLETED, where the
   * other averages pass an array. It is also the mean input of PAGE_DURATION_STANDARD_DEVIATION.
   */
  public static final PredefinedMetricDefinition AVG_PAGE_DUR = initDefinition(TYPE_AVG_PAGE_DUR, "avg_page_dur",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.YELLOW.darker(), new LongAverageMerger(PAGES_COMPLETED), // parallel
          new LongAverageMerger(PAGES_COMPLETED), // serial
          1f);

  /**
   * Deviation over PAGES_COMPLETED with AVG_PAGE_DUR as the mean. The null color is filled from
   * the chart factory.
   */
  public static final PredefinedMetricDefinition PAGE_DURATION_STANDARD_DEVIATION = initDefinition(
          TYPE_PAGE_DURATION_STANDARD_DEVIATION, "page_dur_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS, 
          true, 3, null,
          new StandardDeviationMerger(PAGES_COMPLETED, AVG_PAGE_DUR), 
          new StandardDeviationMerger(PAGES_COMPLETED, AVG_PAGE_DUR), 1.0f);

  /**
   * Has its own renderer and a separate DurationDetailMerger for each direction. It appears in the
   * summary, profile and page default groups.
   */
  public static final PredefinedMetricDefinition PAGE_DURATION_DETAIL = initDefinition(TYPE_PAGE_DURATION_DETAIL,
          "page_dur_detail", DurationDetailRenderer.INSTANCE, true, 3, Color.BLACK, new DurationDetailMerger(), // parallel
  new DurationDetailMerger(), // serial
          1.0f);

  /**
   * Not numeric, and merged by ErrorListMerger in both directions.
   */
  public static final PredefinedMetricDefinition ERROR_LIST = initDefinition(TYPE_ERROR_LIST, "error_list",
          MetricRenderer.DEFAULT, false, 0, Color.BLACK, new ErrorListMerger(), // parallel
  new ErrorListMerger(), // serial
  1f);

  /**
   * Averaged with the COMPLETIONS and REPEATS pair, like AVG_DUR, and charted orange.
   */
  public static final PredefinedMetricDefinition AVG_CAN_DUR = initDefinition(TYPE_AVG_CAN_DUR, "CAN_dur_avg",
          DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.ORANGE,
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // parallel
          new LongAverageMerger(new MetricDefinition[] {COMPLETIONS, REPEATS}), // serial
          1f);
  
  /**
   * A count summed in both merges.
   */
  public static final PredefinedMetricDefinition CAN_ATTEMPTS = initDefinition(TYPE_CAN_ATTEMPTS, "CAN_attempts",
          MetricRenderer.DEFAULT, true, 0, Color.PINK, SummationMerger.INSTANCE, // parallel
          SummationMerger.INSTANCE, // serial
          1f);

  /**
   * Deprecated, summed in parallel, and without a serial merger.
   */
  @Deprecated
  public static final PredefinedMetricDefinition PAGE_USERS = initDefinition(TYPE_PAGE_USERS, "page_users",
          MetricRenderer.DEFAULT, true, 0, Color.BLUE, SummationMerger.INSTANCE, // parallel
          null, // serial
          1f);

  /**
   * Same mergers as PAGE_USERS: parallel sum, no serial merger.
   */
  @Deprecated
  public static final PredefinedMetricDefinition TXN_USERS = initDefinition(TYPE_TXN_USERS, "txn_users",
          MetricRenderer.DEFAULT, true, 0, Color.BLUE, SummationMerger.INSTANCE, // parallel
          null, // serial
          1f);

  /**
   * Parallel sum with no serial merger; it is listed in BASE_ENGINE_METRICS.
   */
  public static final PredefinedMetricDefinition ENGINE_USERS = initDefinition(TYPE_ENGINE_USERS, "engine_users",
          MetricRenderer.DEFAULT, true, 0, Color.BLUE, SummationMerger.INSTANCE, // parallel
          null, // serial
          1f);

  /**
   * Same merger setup as ENGINE_USERS.
   */
  public static final PredefinedMetricDefinition ENGINE_TOTAL_CAP = initDefinition(TYPE_ENGINE_TOTAL_CAP,
          "engine_cap", MetricRenderer.DEFAULT, true, 0, Color.RED, SummationMerger.INSTANCE, // parallel
          null, // serial
          1f);

  /**
   * Not numeric and has no merger in either direction.
   */
  public static final PredefinedMetricDefinition ENGINE_STATUS = initDefinition(TYPE_ENGINE_STATUS, "engine_status",
          MetricRenderer.DEFAULT, false, 0, Color.GREEN, null, // parallel
          null, // serial
          1f);

  /**
   * Has no parallel merger and averages serially, the pattern most of the operating-system metrics
   * below follow. It appears in the server groups and in BASE_ENGINE_METRICS.
   */
  public static final PredefinedMetricDefinition CPU_PCT = initDefinition(TYPE_CPU_PCT, "cpu", PercentRenderer.INSTANCE,
          true, 0, Color.CYAN, null, // parallel
          AveragingMerger.INSTANCE, // serial
          1.0f);

  /**
   * PHYSICAL_CPU_STEAL_PCT copies its color in the static block below, so this definition must
   * stay above that block.
   */
  public static final PredefinedMetricDefinition CPU_STEAL_PCT = initDefinition(TYPE_CPU_STEAL_PCT, "cpusteal",
          PercentRenderer.INSTANCE, true, 0, Color.BLUE.brighter(), null, // parallel
          AveragingMerger.INSTANCE, // serial
          1.0f);
  
  /**
   * Built through initServerDefinition, so it gets numeric true, no parallel merger and a scale of
   * 1.
   */
  public static final PredefinedMetricDefinition VIRTUAL_CPU_PCT = initServerDefinition(TYPE_VIRTUAL_CPU_USAGE, "cpuvirtual",
          PercentRenderer.INSTANCE, 0, Color.RED, AveragingMerger.INSTANCE);
  
  /**
   * Blank final assigned in the static block below. Java requires exactly one assignment, and
   * reading it by simple name before the block would not compile.
   */
  public static final PredefinedMetricDefinition ENTITLEMENT_CPU_PCT;
  
  /**
   * Also assigned in the static block, after ENTITLEMENT_CPU_PCT.
   */
  public static final PredefinedMetricDefinition PHYSICAL_CPU_STEAL_PCT;
  
  static {
	  // entitlement values are already percentages, so the percent format must not multiply them
	  MetricRenderer renderer;
	  // A percent NumberFormat multiplies by 100 before formatting, so a stored 45 would print as
	  // 4,500% in an English locale. Setting the multiplier to 1 prints 45%. The cast works only
	  // when the instance is a DecimalFormat.
	  try {
		  	NumberFormat per = NumberFormat.getPercentInstance();
		  	// perFmt and per are the same object, so the multiplier change reaches the format
		  	// given to TextFormatRenderer.
		  	DecimalFormat perFmt = (DecimalFormat) per;
		  	perFmt.setMultiplier(1);
			renderer = new TextFormatRenderer(per);
		} catch (final ClassCastException e) {
			// If the format class is not a DecimalFormat, the metric falls back to
			// PercentRenderer.INSTANCE, the renderer the other CPU percentages use.
			Debug.log.out("PredefinedMetricDefintion - unexpected implementation of percent format", e);
			renderer = PercentRenderer.INSTANCE;
		}
		  // Uses the renderer chosen just above. The parallel merger is null and the serial merger
		  // averages.
		  ENTITLEMENT_CPU_PCT = initServerDefinition(TYPE_CPU_ENTITLEMENT_USAGE, "cpuentitlement",
		          renderer, 0, Color.GREEN, AveragingMerger.INSTANCE);
		  
		  // Reads the color stored for CPU_STEAL_PCT, so both steal metrics chart in the same
		  // color.
		  PHYSICAL_CPU_STEAL_PCT = initServerDefinition(TYPE_PHYSICAL_CPU_STEAL, "cpuphysicalsteal",
		          PercentRenderer.INSTANCE, 0, CPU_STEAL_PCT.getDefaultColor(), AveragingMerger.INSTANCE);
  }

  /**
   * Memory percentage: no parallel merger, serial averaging.
   */
  public static final PredefinedMetricDefinition MEMORY_PCT = initDefinition(TYPE_MEMORY_PCT, "mem",
          PercentRenderer.INSTANCE, true, 0, Color.ORANGE, null, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * Uses the default renderer but one chart decimal place; the serial merge averages.
   */
  public static final PredefinedMetricDefinition CPU_CONTEXT_SWITCHES_PERSEC = initDefinition(
          TYPE_CPU_CONTEXT_SWITCHES_PERSEC, "cpu_context_switches_persec", MetricRenderer.DEFAULT, true, 1, Color.RED, 
          null, // parallel
          AveragingMerger.INSTANCE, // serial
          1f);

  /**
   * Queue length averaged serially, with no parallel merger.
   */
  public static final PredefinedMetricDefinition CPU_PROCESS_QUEUE_LENGTH =
          initDefinition(TYPE_CPU_PROCESS_QUEUE_LENGTH,
                  "cpu_process_queue_length", MetricRenderer.DEFAULT, true,
                  0, Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * The renderer shows two decimals while the chart default is 0 places. The two settings are
   * independent.
   */
  public static final PredefinedMetricDefinition MEMORY_PAGE_READS_PERSEC = initDefinition(
          TYPE_MEMORY_PAGE_READS_PERSEC, "memory_page_reads_persec", DecimalRenderer.INSTANCE_2PLACES, true, 0, Color.GREEN, 
          null, // parallel
          AveragingMerger.INSTANCE, // serial
          1f);

  /**
   * Same setup as MEMORY_PAGE_READS_PERSEC, charted red.
   */
  public static final PredefinedMetricDefinition MEMORY_PAGE_WRITES_PERSEC = initDefinition(
          TYPE_MEMORY_PAGE_WRITES_PERSEC, "memory_page_writes_persec", DecimalRenderer.INSTANCE_2PLACES, true, 0, Color.RED, 
          null, // parallel
          AveragingMerger.INSTANCE, // serial
          1f);

  /**
   * Percentage with averaging serial merge and no parallel merger.
   */
  public static final PredefinedMetricDefinition DISK_PCT_IOTIME = initDefinition(TYPE_DISK_PCT_IOTIME,
          "disk_pct_iotime", PercentRenderer.INSTANCE, true, 0, Color.MAGENTA, null, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * Two decimals in both the renderer and the chart.
   */
  public static final PredefinedMetricDefinition DISK_AVG_SERVICE_TIME =
          initDefinition(TYPE_DISK_AVG_SERVICE_TIME,
                  "disk_service_time", DecimalRenderer.INSTANCE_2PLACES,
                  true, 2, Color.ORANGE, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * One-decimal per-second rate, averaged serially.
   */
  public static final PredefinedMetricDefinition DISK_READS_PERSEC =
          initDefinition(TYPE_DISK_READS_PERSEC,
                  "disk_reads_persec", DecimalRenderer.INSTANCE_1PLACE, true,
                  1, Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Same setup as DISK_READS_PERSEC, charted red.
   */
  public static final PredefinedMetricDefinition DISK_WRITES_PERSEC =
          initDefinition(TYPE_DISK_WRITES_PERSEC,
                  "disk_writes_persec", DecimalRenderer.INSTANCE_1PLACE,
                  true, 1, Color.RED, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially with the default renderer and no decimal places.
   */
  public static final PredefinedMetricDefinition DISK_QUEUE_LENGTH =
          initDefinition(TYPE_DISK_QUEUE_LENGTH,
                  "disk_queue_length", MetricRenderer.DEFAULT,
                  true, 0, Color.BLUE, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Packet rates have no parallel merger.
   */
  public static final PredefinedMetricDefinition NETWORK_PACKETS_RX_PERSEC =
          initDefinition(TYPE_NETWORK_PACKETS_RX_PERSEC,
                  "network_packets_rx_persec", MetricRenderer.DEFAULT,
                  true, 0, Color.CYAN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Same setup as NETWORK_PACKETS_RX_PERSEC, charted orange.
   */
  public static final PredefinedMetricDefinition NETWORK_PACKETS_TX_PERSEC =
          initDefinition(TYPE_NETWORK_PACKETS_TX_PERSEC,
                  "network_packets_tx_persec",
                  MetricRenderer.DEFAULT, true,
                  0, Color.ORANGE, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Unlike the packet rates, byte rates carry a parallel SummationMerger. The scale follows the
   * bytes-to-bits option read when the class loads.
   */
  public static final PredefinedMetricDefinition NETWORK_BYTES_RX_PERSEC =
          initDefinition(TYPE_NETWORK_BYTES_RX_PERSEC,
                  "network_bytes_rx_persec", BandwidthRenderer.INSTANCE_BYTES,
                  true, 0, Color.GREEN, SummationMerger.INSTANCE, // parallel
                  AveragingMerger.INSTANCE, // serial
                  // multiply value in bytes by 8 to get bits if configuration file option is enabled
                  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f
                          : 1.0f);

  /**
   * Same setup as NETWORK_BYTES_RX_PERSEC, charted red.
   */
  public static final PredefinedMetricDefinition NETWORK_BYTES_TX_PERSEC =
          initDefinition(TYPE_NETWORK_BYTES_TX_PERSEC,
                  "network_bytes_tx_persec", BandwidthRenderer.INSTANCE_BYTES,
                  true, 0, Color.RED, SummationMerger.INSTANCE, // parallel
                  AveragingMerger.INSTANCE, // serial
                  // multiply value in bytes by 8 to get bits if configuration file option is enabled
                  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8.0f
                          : 1.0f);

  /**
   * Error counts are summed serially rather than averaged, and have no parallel merger.
   */
  public static final PredefinedMetricDefinition NETWORK_RX_ERRORS =
          initDefinition(TYPE_NETWORK_RX_ERRORS,
                  "network_rx_errors", MetricRenderer.DEFAULT,
                  true, 0, Color.RED, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Same setup as NETWORK_RX_ERRORS.
   */
  public static final PredefinedMetricDefinition NETWORK_TX_ERRORS =
          initDefinition(TYPE_NETWORK_TX_ERRORS,
                  "network_tx_errors", MetricRenderer.DEFAULT,
                  true, 0, Color.MAGENTA, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Collision counts are also summed serially.
   */
  public static final PredefinedMetricDefinition NETWORK_OUTGOING_COLLISIONS =
          initDefinition(TYPE_NETWORK_OUTGOING_COLLISIONS,
                  "network_collisions",
                  MetricRenderer.DEFAULT, true,
                  0, Color.ORANGE, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Connection count averaged serially.
   */
  public static final PredefinedMetricDefinition TCP_CONNECTIONS_ESTABLISHED =
          initDefinition(TYPE_TCP_CONNECTIONS_ESTABLISHED,
                  "tcp_connections_established", MetricRenderer.DEFAULT,
                  true, 0, Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  /**
   * Built through initServerDefinition with a one-decimal renderer and one chart place.
   */
  public static final PredefinedMetricDefinition TCP_CONNECTIONS_ESTABLISHED_PERSEC = initServerDefinition(
          TYPE_TCP_CONNECTIONS_ESTABLISHED_PERSEC, "tcp_connections_established_persec", DecimalRenderer.INSTANCE_1PLACE, 
          1, Color.GREEN.darker(), AveragingMerger.INSTANCE);
  
  /**
   * Failure counts are summed serially.
   */
  public static final PredefinedMetricDefinition TCP_CONNECTION_FAILURES =
          initDefinition(TYPE_TCP_CONNECTION_FAILURES,
                  "tcp_connection_failures", MetricRenderer.DEFAULT,
                  true, 0, Color.RED, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Per-second rate averaged serially, with one decimal place.
   */
  public static final PredefinedMetricDefinition TCP_SEGMENTS_RETRANSMITTED_PERSEC =
          initDefinition(TYPE_TCP_SEGMENTS_RETRANSMITTED_PERSEC,
                  "tcp_segments_retransmitted_persec",
                  DecimalRenderer.INSTANCE_1PLACE,
                  true, 1, Color.ORANGE, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Default renderer with one chart decimal place.
   */
  public static final PredefinedMetricDefinition MEMORY_MAJOR_PAGE_FAULTS_PERSEC = initDefinition(
          TYPE_MEMORY_MAJOR_PAGE_FAULTS_PERSEC, "memory_major_page_faults_persec",
          MetricRenderer.DEFAULT, true, 1, Color.RED, null, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * One-decimal rate, averaged serially.
   */
  public static final PredefinedMetricDefinition MEMORY_PAGEINS_PERSEC = initDefinition(
          TYPE_MEMORY_PAGEINS_PERSEC, "memory_pageins_persec", DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.BLUE, null, // parallel
  AveragingMerger.INSTANCE, // serial
  1f);

  /**
   * Same setup as MEMORY_PAGEINS_PERSEC, charted orange.
   */
  public static final PredefinedMetricDefinition MEMORY_PAGEOUTS_PERSEC = initDefinition(
          TYPE_MEMORY_PAGEOUTS_PERSEC, "memory_pageouts_persec", DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.ORANGE, 
          null, // parallel
          AveragingMerger.INSTANCE, // serial
          1f);

  /**
   * Uses TYPE_SERVER_CACHE_SIZE as its slot. The null color is taken from the chart factory.
   */
  public static final PredefinedMetricDefinition CACHE_MEMORY_ALLOCATION = initDefinition(
          TYPE_SERVER_CACHE_SIZE, "cache_memory_allocation", BytesRenderer.INSTANCE, true, 1, null,
          null, // parallel
          AveragingMerger.INSTANCE, // serial
          1f);

  /**
   * Uses TYPE_SERVER_CACHE_RATIO, a percent renderer and one chart place.
   */
  public static final PredefinedMetricDefinition CACHE_MEMORY_ALLOCATION_RATIO =
          initDefinition(TYPE_SERVER_CACHE_RATIO,
                  "cache_memory_allocation_ratio",
                  PercentRenderer.INSTANCE, true, 1, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Most .NET and ASP.NET definitions below pass a null color, so their colors come from
   * WpiChartFactory by id.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_EXCEPTIONS_PERSEC =
          initDefinition(TYPE_DOTNET_CLR_EXCEPTIONS_PERSEC,
                  "dot_net_clr_exceptions_persec",
                  DecimalRenderer.INSTANCE_2PLACES,
                  true, 2, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * A count that is averaged serially rather than summed.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_EXCEPTIONS =
          initDefinition(TYPE_DOTNET_CLR_EXCEPTIONS,
                  "dot_net_clr_exceptions", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Keeps the last value serially.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_APPDOMAINS =
          initDefinition(TYPE_DOTNET_CLR_APPDOMAINS,
                  "dot_net_clr_appdomains", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  LastValueMerger.INSTANCE, // serial
                  1f);

  /**
   * Same LastValueMerger setup as DOTNET_CLR_APPDOMAINS.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_ASSEMBLIES =
          initDefinition(TYPE_DOTNET_CLR_ASSEMBLIES,
                  "dot_net_clr_assemblies", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  LastValueMerger.INSTANCE, // serial
                  1f);

  /**
   * Byte size averaged serially.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_LOADER_HEAP =
          initDefinition(TYPE_DOTNET_CLR_LOADER_HEAP,
                  "dot_net_clr_loader_heap", BytesRenderer.INSTANCE,
                  true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Byte size with an explicit green color.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_BYTES =
          initDefinition(TYPE_DOTNET_CLR_MEM_BYTES,
                  "dot_net_clr_memory_bytes", BytesRenderer.INSTANCE,
                  true, 0, Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Collection counts are summed serially; G0, G1 and G2 are told apart by black, gray and light
   * gray.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_G0_COLLECTIONS =
          initDefinition(TYPE_DOTNET_CLR_MEM_G0_COLLECTIONS,
                  "dot_net_clr_memory_g0_collections",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.BLACK, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Same as G0, in gray.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_G1_COLLECTIONS =
          initDefinition(TYPE_DOTNET_CLR_MEM_G1_COLLECTIONS,
                  "dot_net_clr_memory_g1_collections",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.GRAY, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Same as G0, in light gray.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_G2_COLLECTIONS =
          initDefinition(TYPE_DOTNET_CLR_MEM_G2_COLLECTIONS,
                  "dot_net_clr_memory_g2_collections",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.LIGHT_GRAY, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Percentage averaged serially.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_PCT_GCTIME =
          initDefinition(TYPE_DOTNET_CLR_MEM_PCT_GCTIME,
                  "dot_net_clr_memory_pct_gctime",
                  PercentRenderer.INSTANCE, true, 0, Color.RED, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Two-decimal rate averaged serially.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_LOCK_CONTENTION_RATE =
          initDefinition(TYPE_DOTNET_CLR_LOCK_CONTENTION_RATE,
                  "dot_net_clr_lock_contention_rate", DecimalRenderer.INSTANCE_2PLACES,
                  true, 2, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Queue length averaged serially.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH =
          initDefinition(TYPE_DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH,
                  "dot_net_clr_lock_contention_queue_length",
                  MetricRenderer.DEFAULT, true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Counts summed serially.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_LOCK_CONTENTIONS =
          initDefinition(TYPE_DOTNET_CLR_LOCK_CONTENTIONS,
                  "dot_net_clr_lock_contentions",
                  MetricRenderer.DEFAULT, true, 0, null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  /**
   * Thread counts are averaged serially; the three thread metrics share this setup.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_THREAD_LOGICAL_COUNT =
          initDefinition(TYPE_DOTNET_CLR_THREAD_LOGICAL_COUNT,
                  "dot_net_clr_thread_logical_count", MetricRenderer.DEFAULT, true,
                  0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  /**
   * Same setup as DOTNET_CLR_THREAD_LOGICAL_COUNT.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_THREAD_PHYSICAL_COUNT =
          initDefinition(TYPE_DOTNET_CLR_THREAD_PHYSICAL_COUNT,
                  "dot_net_clr_thread_physical_count", MetricRenderer.DEFAULT, true,
                  0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  /**
   * Same setup as DOTNET_CLR_THREAD_LOGICAL_COUNT.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_THREAD_RECOGNIZED_COUNT =
          initDefinition(TYPE_DOTNET_CLR_THREAD_RECOGNIZED_COUNT,
                  "dot_net_clr_thread_recognized_count", MetricRenderer.DEFAULT, true,
                  0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Restart counts are summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_RESTARTS =
          initDefinition(TYPE_ASPDOTNET_APP_RESTARTS,
                  "asp_dot_net_app_restarts", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_REJECTED =
          initDefinition(TYPE_ASPDOTNET_REQUESTS_REJECTED,
                  "asp_dot_net_requests_rejected", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_DISCONNECTED =
          initDefinition(TYPE_ASPDOTNET_REQUESTS_DISCONNECTED,
                  "asp_dot_net_requests_disconnected", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Current count averaged serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_CURRENT =
          initDefinition(TYPE_ASPDOTNET_REQUESTS_CURRENT,
                  "asp_dot_net_requests_current",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Keeps the last value serially, and durations use three places.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUEST_EXECUTION_TIME =
          initDefinition(TYPE_ASPDOTNET_REQUEST_EXECUTION_TIME,
                  "asp_dot_net_request_execution_time",
                  DurationRenderer.INSTANCE_SHORT_MILLIS,
                  true, 3, Color.YELLOW.darker(), null, // parallel
                  LastValueMerger.INSTANCE, // serial
                  1f);
  
  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_QUEUED =
          initDefinition(TYPE_ASPDOTNET_REQUESTS_QUEUED,
                  "asp_dot_net_requests_queued",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.RED, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Duration renderer with 0 chart decimal places, averaged serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUEST_WAIT_TIME =
          initDefinition(TYPE_ASPDOTNET_REQUEST_WAIT_TIME,
                  "asp_dot_net_request_wait_time",
                  DurationRenderer.INSTANCE_SHORT_MILLIS,
                  true, 0, Color.YELLOW.darker(), null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Keeps the last value serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_ENTRIES =
          initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_ENTRIES,
                  "asp_dot_net_app_cache_total_entries",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.RED, null, // parallel
                  LastValueMerger.INSTANCE, // serial
                  1f);

  /**
   * Its text key id "asp_dot_net_cache_total_hit_ratio" has no "app" although the field name does.
   * Keys follow the string id, not the field name.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO =
          initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO,
                  "asp_dot_net_cache_total_hit_ratio",
                  PercentRenderer.INSTANCE, true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_HITS =
          initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_HITS,
                  "asp_dot_net_cache_total_hits", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_MISSES =
          initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_MISSES,
                  "asp_dot_net_cache_total_misses", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially with one decimal place.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE =
          initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
                  "asp_dot_net_cache_total_turnover_rate",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT =
          initDefinition(TYPE_ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT,
                  "asp_dot_net_pipeline_instance_count",
                  MetricRenderer.DEFAULT, true, 0,
                  null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_COMPILATIONS_TOTAL =
          initDefinition(TYPE_ASPDOTNET_APP_COMPILATIONS_TOTAL,
                  "asp_dot_net_compilations_total",
                  MetricRenderer.DEFAULT, true, 0,
                  null,
                  null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially with one decimal place.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC =
          initDefinition(TYPE_ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC,
                  "asp_dot_net_unhandled_execution_errors_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1,
                  null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * The field name differs from its type constant: getType returns
   * TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC, and the texts come from
   * "asp_dot_net_total_errors_persec".
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_TOTAL_ERROR_RATE =
          initDefinition(TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC,
                  "asp_dot_net_total_errors_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_EXECUTING =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_EXECUTING,
                  "asp_dot_net_requests_executing",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
                  "asp_dot_net_requests_in_app_queue",
                  MetricRenderer.DEFAULT, true, 0, Color.CYAN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_NOT_FOUND =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_NOT_FOUND,
                  "asp_dot_net_requests_not_found",
                  MetricRenderer.DEFAULT, true, 0, Color.RED, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
                  "asp_dot_net_requests_not_authorized",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.ORANGE, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_TIMED_OUT =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_TIMED_OUT,
                  "asp_dot_net_requests_timed_out",
                  MetricRenderer.DEFAULT, true, 0, Color.CYAN, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_SUCCEEDED =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_SUCCEEDED,
                  "asp_dot_net_requests_succeeded",
                  MetricRenderer.DEFAULT, true, 0,
                  Color.ORANGE, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially with one decimal place.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_PERSEC =
          initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_PERSEC,
                  "asp_dot_net_requests_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.RED, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Active sessions are averaged serially, while abandoned and timed-out sessions below are
   * summed.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_SESSIONS_ACTIVE =
          initDefinition(TYPE_ASPDOTNET_SESSIONS_ACTIVE,
                  "asp_dot_net_sessions_active",
                  MetricRenderer.DEFAULT, true, 0, null, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_SESSIONS_ABANDONED =
          initDefinition(TYPE_ASPDOTNET_SESSIONS_ABANDONED,
                  "asp_dot_net_sessions_abandoned",
                  MetricRenderer.DEFAULT, true, 0, null, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_APP_SESSIONS_TIMED_OUT =
          initDefinition(TYPE_ASPDOTNET_SESSIONS_TIMED_OUT,
                  "asp_dot_net_sessions_timed_out",
                  MetricRenderer.DEFAULT, true, 0, null, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  
  /**
   * The web-server cache metrics follow one pattern: entries and hit percentages are averaged
   * serially, while hits and misses are summed.
   */
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_ENTRIES =
          initDefinition(TYPE_WEBSERVER_FILE_CACHE_ENTRIES,
                  "webserver_file_cache_entries", MetricRenderer.DEFAULT,
                  true, 0, Color.GRAY, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_HITS_PERCENT =
          initDefinition(TYPE_WEBSERVER_FILE_CACHE_HITS_PERCENT,
                  "webserver_file_cache_hits_percent",
                  PercentRenderer.INSTANCE, true, 0, Color.CYAN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  
  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_HITS =
          initDefinition(TYPE_WEBSERVER_FILE_CACHE_HITS,
                  "webserver_file_cache_hits",MetricRenderer.DEFAULT,
                  true, 0, Color.GREEN, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_MISSES =
          initDefinition(TYPE_WEBSERVER_FILE_CACHE_MISSES,
                  "webserver_file_cache_misses",MetricRenderer.DEFAULT,
                  true, 0, Color.RED, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  
  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_ENTRIES =
          initDefinition(TYPE_WEBSERVER_URI_CACHE_ENTRIES,
                  "webserver_uri_cache_entries", MetricRenderer.DEFAULT,
                  true, 0, Color.GRAY, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_HITS_PERCENT =
          initDefinition(TYPE_WEBSERVER_URI_CACHE_HITS_PERCENT,
                  "webserver_uri_cache_hits_percent",
                  PercentRenderer.INSTANCE, true, 0, Color.CYAN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  
  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_HITS =
          initDefinition(TYPE_WEBSERVER_URI_CACHE_HITS,
                  "webserver_uri_cache_hits",MetricRenderer.DEFAULT,
                  true, 0, Color.GREEN, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_MISSES =
          initDefinition(TYPE_WEBSERVER_URI_CACHE_MISSES,
                  "webserver_uri_cache_misses",MetricRenderer.DEFAULT,
                  true, 0, Color.RED, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  
  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_ENTRIES =
          initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_ENTRIES,
                  "webserver_kernel_uri_cache_entries", MetricRenderer.DEFAULT,
                  true, 0, Color.GRAY, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT =
          initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT,
                  "webserver_kernel_uri_cache_hits_percent",
                  PercentRenderer.INSTANCE, true, 0, Color.CYAN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);
  
  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_HITS =
          initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS,
                  "webserver_kernel_uri_cache_hits",MetricRenderer.DEFAULT,
                  true, 0, Color.GREEN, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);

  /**
   * Summed serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_MISSES =
          initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_MISSES,
                  "webserver_kernel_uri_cache_misses",MetricRenderer.DEFAULT,
                  true, 0, Color.RED, null, // parallel
                  SummationMerger.INSTANCE, // serial
                  1f);
  
  
  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_CONNECTIONS_ESTABLISHED =
          initDefinition(TYPE_WEBSERVER_CONNECTIONS_ESTABLISHED,
                  "webserver_connections_established", MetricRenderer.DEFAULT,
                  true, 0, Color.GREEN, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially with one decimal place.
   */
  public static final PredefinedMetricDefinition WEBSERVER_EXTENSION_REQUESTS_PERSEC =
          initDefinition(TYPE_WEBSERVER_EXTENSION_REQUESTS_PERSEC,
                  "webserver_extension_requests_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.DARK_GRAY, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_PERCENT_PROCESSOR_TIME =
          initDefinition(TYPE_WEBSERVER_PERCENT_PROCESSOR_TIME,
                  "webserver_percent_processor_time",
                  PercentRenderer.INSTANCE, true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Its texts come from the key id "webserver_windows_handle_count", not from the field name.
   */
  public static final PredefinedMetricDefinition WINSERVER_HANDLE_COUNT =
          initDefinition(TYPE_WINSERVER_HANDLE_COUNT,
                  "webserver_windows_handle_count", MetricRenderer.DEFAULT,
                  true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Byte size averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_PRIVATE_BYTES =
          initDefinition(TYPE_WEBSERVER_PRIVATE_BYTES,
                  "webserver_private_bytes", BytesRenderer.INSTANCE,
                  true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_THREAD_COUNT =
          initDefinition(TYPE_WEBSERVER_THREAD_COUNT,
                  "webserver_thread_count", MetricRenderer.DEFAULT, true,
                  0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Byte size averaged serially.
   */
  public static final PredefinedMetricDefinition WEBSERVER_VIRTUAL_BYTES =
          initDefinition(TYPE_WEBSERVER_VIRTUAL_BYTES,
                  "webserver_virtual_bytes", BytesRenderer.INSTANCE,
                  true, 0, null,
                  null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);

  /**
   * Averaged serially with one decimal place.
   */
  public static final PredefinedMetricDefinition WEBSERVER_METHOD_REQUESTS_PERSEC =
          initDefinition(TYPE_WEBSERVER_METHOD_REQUESTS_PERSEC,
                  "webserver_method_requests_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.RED, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);


  /**
   * Has neither a parallel nor a serial merger.
   */
  public static final PredefinedMetricDefinition WEBSERVER_CGI_REQUESTS_PERSEC =
          initDefinition(TYPE_WEBSERVER_CGI_REQUESTS_PERSEC,
                  "webserver_cgi_requests_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.GREEN, null, // parallel
                  null, // serial
                  1f);

  /**
   * Averaged serially with one decimal place.
   */
  public static final PredefinedMetricDefinition WEBSERVER_CONNECTION_ATTEMPTS_PERSEC =
          initDefinition(TYPE_WEBSERVER_CONNECTION_ATTEMPTS_PERSEC,
                  "webserver_connection_attempts_persec",
                  DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.RED, null, // parallel
                  AveragingMerger.INSTANCE, // serial
                  1f);


  // *********************** metric groups ***********************
  public static final PredefinedMetricDefinition[] REPORT_SUMMARY_METRICS = {
    ELAPSED_TIME,
    TOTAL_USERS,
    PAGES_PER_SEC,
    TOTAL_ERRORS,
    PAGE_FAILURE_RATE,
    HITS_SEC,
    BANDWIDTH_OUT,
    MIN_PAGE_DUR,
    AVG_PAGE_DUR,
    MAX_PAGE_DUR,
    BUSY_PAGE_USERS,
    PAGE_AVERAGE_WAIT_TIME
  };

  /**
   * Same as REPORT_SUMMARY_METRICS with USER_LEVEL replacing ELAPSED_TIME and TOTAL_USERS dropped,
   * so it has 11 entries against 12.
   */
  public static final PredefinedMetricDefinition[] REPORT_SUMMARY_USERLEVEL_METRICS = {
    USER_LEVEL,
    PAGES_PER_SEC,
    TOTAL_ERRORS,
    PAGE_FAILURE_RATE,
    HITS_SEC,
    BANDWIDTH_OUT,
    MIN_PAGE_DUR,
    AVG_PAGE_DUR,
    MAX_PAGE_DUR,
    BUSY_PAGE_USERS,
    PAGE_AVERAGE_WAIT_TIME
  };

  /**
   * The widest summary list here. The order in which entries are listed is kept, and several
   * entries are deprecated definitions.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_SUMMARY_METRICS = { 
    ELAPSED_TIME,
    TOTAL_USERS,
    HITS,
    HITS_SEC,
    TOTAL_ERRORS,
    PAGES_COMPLETED,
    PAGES_SUCCEEDED,
    PAGES_FAILED,
    PAGE_FAILURE_RATE,
    TOTAL_PAGES_FAILED,
    PAGES_PER_SEC,
    MIN_PAGE_DUR,
    AVG_PAGE_DUR,
    MAX_PAGE_DUR,
    PAGE_DURATION_STANDARD_DEVIATION,
    BUSY_PAGE_USERS,
    PAGE_AVERAGE_WAIT_TIME,
    PAGE_DURATION_DETAIL,
    BANDWIDTH_OUT,
    BANDWIDTH_IN,
    TRANSACTIONS_ABANDONED,
    CAN_ATTEMPTS,
    AVG_CAN_DUR
  };

  /**
   * Typed as MetricDefinition[] rather than PredefinedMetricDefinition[]. It is the only group
   * that includes CASES_PER_MIN.
   */
  public static final MetricDefinition[] PRE34_SUMMARY_METRICS = {
    ELAPSED_TIME,
    TOTAL_USERS,
    HITS_SEC,
    TOTAL_ERRORS,
    BANDWIDTH_OUT,
    CASES_PER_MIN
  };

  /**
   * Same as DEFAULT_PAGE_METRICS plus USERS after ELAPSED_TIME, and CAN_ATTEMPTS and AVG_CAN_DUR
   * at the end.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_PROFILE_ENTRY_METRICS = { 
    ELAPSED_TIME,
    USERS,
    REPEATS,
    ERRORS,
    COMPLETIONS,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    TOTAL_COMPLETIONS,
    AVG_SPEED,
    SIZE_AVG,
    SIZE_TOTAL,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    DURATION_STANDARD_DEVIATION,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME,
    PAGE_DURATION_DETAIL,
    CAN_ATTEMPTS,
    AVG_CAN_DUR
  };

  /**
   * Same as DEFAULT_PROFILE_ENTRY_METRICS without USERS, CAN_ATTEMPTS and AVG_CAN_DUR.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_PAGE_METRICS = { 
    ELAPSED_TIME,
    REPEATS,
    ERRORS,
    COMPLETIONS,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    TOTAL_COMPLETIONS,
    AVG_SPEED,
    SIZE_AVG,
    SIZE_TOTAL,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    DURATION_STANDARD_DEVIATION,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME,
    PAGE_DURATION_DETAIL
  };
  
  /**
   * A shorter page list that leaves out COMPLETIONS, TOTAL_COMPLETIONS, SIZE_TOTAL and
   * PAGE_DURATION_DETAIL, and puts DURATION_STANDARD_DEVIATION last.
   */
  public static final PredefinedMetricDefinition[] REPORT_PAGE_METRICS = {
    ELAPSED_TIME,
    REPEATS,
    ERRORS,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    AVG_SPEED,
    SIZE_AVG,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME,
    DURATION_STANDARD_DEVIATION
  };

  /**
   * Same entries and order as REPORT_PAGE_METRICS except that USER_LEVEL replaces ELAPSED_TIME.
   */
  public static final PredefinedMetricDefinition[] REPORT_PAGE_USERCAP_METRICS = {
    USER_LEVEL,
    REPEATS,
    ERRORS,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    AVG_SPEED,
    SIZE_AVG,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME,
    DURATION_STANDARD_DEVIATION
  };

  /**
   * Compared with DEFAULT_PAGE_METRICS it drops SIZE_AVG and PAGE_DURATION_DETAIL, and adds the
   * four TTFB metrics and the two CAN metrics.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_TXN_METRICS = {
    ELAPSED_TIME,
    REPEATS,
    ERRORS,
    COMPLETIONS,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    TOTAL_COMPLETIONS,
    AVG_SPEED,
    SIZE_TOTAL,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    DURATION_STANDARD_DEVIATION,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME,
    MIN_TTFB,
    AVG_TTFB,
    MAX_TTFB,
    TTFB_STANDARD_DEVIATION,
    CAN_ATTEMPTS,
    AVG_CAN_DUR
  };
  
  /**
   * Like REPORT_PAGE_METRICS but without DURATION_STANDARD_DEVIATION, and with SIZE_AVG listed
   * before AVG_SPEED.
   */
  public static final PredefinedMetricDefinition[] REPORT_TXN_METRICS = {
    ELAPSED_TIME,
    REPEATS,
    ERRORS,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    SIZE_AVG,
    AVG_SPEED,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME
  };

  /**
   * Unlike the page user-capacity list, this one drops REPEATS and ERRORS as well as replacing
   * ELAPSED_TIME with USER_LEVEL.
   */
  public static final PredefinedMetricDefinition[] REPORT_TXN_USERCAP_METRICS = {
    USER_LEVEL,
    SUCCESSES,
    FAILURES,
    FAILURE_RATE,
    SIZE_AVG,
    AVG_SPEED,
    MIN_DUR,
    AVG_DUR,
    MAX_DUR,
    BUSY_USERS,
    RESOURCE_AVERAGE_WAIT_TIME
  };

  /**
   * Typed MetricDefinition[]; the trailing comma after MEMORY_PCT adds no element.
   */
  public static final MetricDefinition[] BASE_SERVER_METRICS = { 
    CPU_PCT, 
    MEMORY_PCT,
  };

  /**
   * Four entries. NETWORK_BYTES_TX_PERSEC is the only network metric in it.
   */
  public static final MetricDefinition[] SERVER_SUMMARY_METRICS = { 
    CPU_PCT,
    MEMORY_PCT,
    DISK_PCT_IOTIME,
    NETWORK_BYTES_TX_PERSEC,
  };

  // processor
  public static final MetricDefinition[] SERVER_PROCESSOR_METRICS = { 
    CPU_PCT, 
    CPU_CONTEXT_SWITCHES_PERSEC, 
    CPU_PROCESS_QUEUE_LENGTH,
  };

  // memory
  public static final MetricDefinition[] SERVER_MEMORY_METRICS = { 
    MEMORY_PCT, 
    MEMORY_PAGE_READS_PERSEC, 
    MEMORY_PAGE_WRITES_PERSEC,
  };

  // disk
  public static final MetricDefinition[] SERVER_DISK_METRICS = { 
    DISK_PCT_IOTIME, 
    DISK_AVG_SERVICE_TIME, 
    DISK_QUEUE_LENGTH, 
    DISK_READS_PERSEC,
    DISK_WRITES_PERSEC,
  };

  // bandwidth
  public static final MetricDefinition[] SERVER_BANDWIDTH_METRICS = { 
    NETWORK_BYTES_RX_PERSEC,
    NETWORK_BYTES_TX_PERSEC,
    NETWORK_PACKETS_RX_PERSEC,
    NETWORK_PACKETS_TX_PERSEC,
  };

  // connections
  public static final MetricDefinition[] SERVER_CONNECTION_METRICS = { 
    TCP_CONNECTIONS_ESTABLISHED, 
    TCP_CONNECTION_FAILURES,
  };

  // network_errors
  public static final MetricDefinition[] SERVER_NETWORK_ERROR_METRICS = { 
    NETWORK_RX_ERRORS, 
    NETWORK_TX_ERRORS, 
    NETWORK_OUTGOING_COLLISIONS, 
    TCP_SEGMENTS_RETRANSMITTED_PERSEC,
  };

  // CLR Memory usage
  public static final MetricDefinition[] CLR_MEMORY_USAGE_METRICS = { 
    DOTNET_CLR_MEM_BYTES, 
    DOTNET_CLR_LOADER_HEAP
  };

  // CLR Memory GC
  public static final MetricDefinition[] CLR_MEMORY_GC_METRICS = { 
    DOTNET_CLR_MEM_G0_COLLECTIONS,
    DOTNET_CLR_MEM_G1_COLLECTIONS, 
    DOTNET_CLR_MEM_G2_COLLECTIONS, 
    DOTNET_CLR_MEM_PCT_GCTIME,
  };

  // CLR GC Collections
  public static final MetricDefinition[] CLR_GC_COLLECTION_METRICS = { 
    DOTNET_CLR_MEM_G0_COLLECTIONS, 
    DOTNET_CLR_MEM_G1_COLLECTIONS, 
    DOTNET_CLR_MEM_G2_COLLECTIONS
  };

  // CLR Loading
  public static final MetricDefinition[] CLR_LOADING_METRICS = { 
    DOTNET_CLR_APPDOMAINS, 
    DOTNET_CLR_ASSEMBLIES, 
    ASPDOTNET_APP_RESTARTS
  };

  // CLR Errors
  public static final MetricDefinition[] CLR_ERROR_METRICS = { 
    DOTNET_CLR_EXCEPTIONS_PERSEC, 
    DOTNET_CLR_EXCEPTIONS
  };

  // CLR Locks
  public static final MetricDefinition[] CLR_LOCK_METRICS = { 
    DOTNET_CLR_LOCK_CONTENTION_RATE, 
    DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH, 
    DOTNET_CLR_LOCK_CONTENTIONS
  };

  // CLR Threads
  public static final MetricDefinition[] CLR_THREAD_METRICS = { 
    DOTNET_CLR_THREAD_LOGICAL_COUNT, 
    DOTNET_CLR_THREAD_PHYSICAL_COUNT, 
    DOTNET_CLR_THREAD_RECOGNIZED_COUNT
  };

  // ASP Requests 
  public static final MetricDefinition[] ASP_REQ_METRICS = { 
    ASPDOTNET_APP_REQUESTS_PERSEC,
    ASPDOTNET_REQUEST_EXECUTION_TIME,
    ASPDOTNET_REQUESTS_CURRENT,
  };

  // Queued Requests
  public static final MetricDefinition[] ASP_QUEUE_METRICS = { 
    ASPDOTNET_REQUESTS_QUEUED,
    ASPDOTNET_REQUEST_WAIT_TIME,
  };

  // Cache Metrics
  public static final MetricDefinition[] ASP_CACHE_METRICS = { 
    ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO,
    ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
    ASPDOTNET_APP_CACHE_TOTAL_ENTRIES,
  };

  // ASP Error Metrics
  public static final MetricDefinition[] ASP_ERROR_METRICS = { 
    ASPDOTNET_REQUESTS_REJECTED,
    ASPDOTNET_REQUESTS_DISCONNECTED,
  };

  // ASP App Request Metrics
  public static final MetricDefinition[] ASP_APP_REQ_METRICS = { 
    ASPDOTNET_APP_REQUESTS_EXECUTING, 
    ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
    ASPDOTNET_APP_REQUESTS_SUCCEEDED,
  };

  // ASP App Failed Request Metrics
  public static final MetricDefinition[] ASP_APP_REQ_FAIL_METRICS = { 
    ASPDOTNET_APP_REQUESTS_TIMED_OUT,            
    ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
    ASPDOTNET_APP_REQUESTS_NOT_FOUND,            
  };

  // ASP App Error Metrics
  public static final MetricDefinition[] ASP_APP_ERROR_METRICS = { 
    ASPDOTNET_APP_TOTAL_ERROR_RATE, 
    ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC,
  };

  // ASP Application Metrics
  public static final MetricDefinition[] ASP_APPLICATION_METRICS = { 
    ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT, 
    ASPDOTNET_APP_COMPILATIONS_TOTAL, 
  };
  
  // ASP Session Metrics
  public static final MetricDefinition[] ASP_SESSION_METRICS = { 
    ASPDOTNET_APP_SESSIONS_ACTIVE, 
    ASPDOTNET_APP_SESSIONS_TIMED_OUT, 
    ASPDOTNET_APP_SESSIONS_ABANDONED, 
  };
  
  // IIS Summary Metrics
  public static final MetricDefinition[] IIS_SUMMARY_METRICS = { 
    WEBSERVER_PERCENT_PROCESSOR_TIME, 
    WEBSERVER_PRIVATE_BYTES, 
  };
  
  // IIS Processor Metrics
  public static final MetricDefinition[] IIS_PROCESSOR_METRICS = { 
    WEBSERVER_PERCENT_PROCESSOR_TIME, 
    WEBSERVER_THREAD_COUNT, 
  };
  
  // IIS Memory Metrics
  public static final MetricDefinition[] IIS_MEMORY_METRICS = { 
    WEBSERVER_PRIVATE_BYTES, 
    WEBSERVER_VIRTUAL_BYTES, 
    WINSERVER_HANDLE_COUNT, 
  };
  
  // IIS Connection Metrics
  public static final MetricDefinition[] IIS_CONNECTION_METRICS = { 
    WEBSERVER_CONNECTIONS_ESTABLISHED, 
    WEBSERVER_CONNECTION_ATTEMPTS_PERSEC, 
  };
  
  // IIS Request Metrics
  public static final MetricDefinition[] IIS_REQUEST_METRICS = { 
    WEBSERVER_METHOD_REQUESTS_PERSEC, 
    WEBSERVER_CGI_REQUESTS_PERSEC, 
    WEBSERVER_EXTENSION_REQUESTS_PERSEC, 
  };
  
  /**
   * Gathers server, CLR, ASP.NET and web-server metrics in one list, including the ones built by
   * initServerDefinition and the static block, which the smaller groups leave out. It has to
   * follow the static block because it reads ENTITLEMENT_CPU_PCT and PHYSICAL_CPU_STEAL_PCT.
   */
  public static final MetricDefinition[] SERVER_METRICS ={
	  CPU_PCT,
	  CPU_STEAL_PCT,
	  VIRTUAL_CPU_PCT,
	  PHYSICAL_CPU_STEAL_PCT,
	  ENTITLEMENT_CPU_PCT,
	  CPU_CONTEXT_SWITCHES_PERSEC,
	  CPU_PROCESS_QUEUE_LENGTH,
	  MEMORY_PCT,
	  MEMORY_PAGE_READS_PERSEC,
	  MEMORY_PAGE_WRITES_PERSEC,
	  MEMORY_MAJOR_PAGE_FAULTS_PERSEC,
	  CACHE_MEMORY_ALLOCATION,
	  CACHE_MEMORY_ALLOCATION_RATIO,
	  MEMORY_PAGEINS_PERSEC,
	  MEMORY_PAGEOUTS_PERSEC,
	  DISK_PCT_IOTIME,
	  DISK_AVG_SERVICE_TIME,
	  DISK_QUEUE_LENGTH,
	  DISK_READS_PERSEC,
	  DISK_WRITES_PERSEC,
	  NETWORK_BYTES_TX_PERSEC,
	  NETWORK_BYTES_RX_PERSEC,
	  NETWORK_PACKETS_TX_PERSEC,
	  NETWORK_PACKETS_RX_PERSEC,
	  NETWORK_TX_ERRORS,
	  NETWORK_RX_ERRORS,
	  NETWORK_OUTGOING_COLLISIONS,
	  TCP_CONNECTIONS_ESTABLISHED,
	  TCP_CONNECTIONS_ESTABLISHED_PERSEC,
	  TCP_CONNECTION_FAILURES,
	  TCP_SEGMENTS_RETRANSMITTED_PERSEC,
	  DOTNET_CLR_MEM_BYTES,
	  DOTNET_CLR_LOADER_HEAP,
	  DOTNET_CLR_MEM_PCT_GCTIME,
	  DOTNET_CLR_MEM_G0_COLLECTIONS,
	  DOTNET_CLR_MEM_G1_COLLECTIONS, 
	  DOTNET_CLR_MEM_G2_COLLECTIONS, 
	  DOTNET_CLR_EXCEPTIONS_PERSEC, 
	  DOTNET_CLR_EXCEPTIONS,
	  ASPDOTNET_REQUESTS_REJECTED,
	  DOTNET_CLR_APPDOMAINS,
	  DOTNET_CLR_ASSEMBLIES,
	  ASPDOTNET_APP_RESTARTS, 
	  DOTNET_CLR_LOCK_CONTENTION_RATE, 
	  DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH, 
	  DOTNET_CLR_LOCK_CONTENTIONS,
	  ASPDOTNET_APP_REQUESTS_PERSEC,
	  ASPDOTNET_REQUESTS_CURRENT,
	  ASPDOTNET_REQUEST_EXECUTION_TIME,
	  ASPDOTNET_REQUESTS_QUEUED, 
	  ASPDOTNET_REQUEST_WAIT_TIME,
	  ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO, 
	  ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
	  ASPDOTNET_APP_CACHE_TOTAL_ENTRIES,	  
	  ASPDOTNET_APP_REQUESTS_EXECUTING,
	  ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
	  ASPDOTNET_APP_REQUESTS_SUCCEEDED,
	  ASPDOTNET_APP_REQUESTS_TIMED_OUT,
	  ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
	  ASPDOTNET_APP_REQUESTS_NOT_FOUND,
	  ASPDOTNET_APP_TOTAL_ERROR_RATE, 
	  ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC, 
	  ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT, 
	  ASPDOTNET_APP_COMPILATIONS_TOTAL,
	  WEBSERVER_PERCENT_PROCESSOR_TIME, 
	  WEBSERVER_THREAD_COUNT, 
	  WEBSERVER_CONNECTIONS_ESTABLISHED, 
	  WEBSERVER_CONNECTION_ATTEMPTS_PERSEC, 
	  WEBSERVER_METHOD_REQUESTS_PERSEC,
	  WEBSERVER_CGI_REQUESTS_PERSEC, 
	  WEBSERVER_EXTENSION_REQUESTS_PERSEC,
	  WEBSERVER_PRIVATE_BYTES, 
	  WEBSERVER_VIRTUAL_BYTES, 
	  WINSERVER_HANDLE_COUNT,
	  WEBSERVER_FILE_CACHE_HITS_PERCENT,
	  WEBSERVER_FILE_CACHE_HITS,
	  WEBSERVER_FILE_CACHE_MISSES,
	  WEBSERVER_FILE_CACHE_ENTRIES,
	  WEBSERVER_URI_CACHE_HITS_PERCENT,
	  WEBSERVER_URI_CACHE_HITS,
	  WEBSERVER_URI_CACHE_MISSES,
	  WEBSERVER_URI_CACHE_ENTRIES,
	  WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT,
	  WEBSERVER_KERNEL_URI_CACHE_HITS,
	  WEBSERVER_KERNEL_URI_CACHE_MISSES,
	  WEBSERVER_KERNEL_URI_CACHE_ENTRIES,
  };

  /**
   * Typed PredefinedMetricDefinition[]. It pairs ELAPSED_TIME and the CPU and memory percentages
   * with the engine user, capacity and bandwidth definitions.
   */
  public static final PredefinedMetricDefinition[] BASE_ENGINE_METRICS = { 
	ELAPSED_TIME,
	CPU_PCT, 
	MEMORY_PCT,
	ENGINE_USERS,
	ENGINE_TOTAL_CAP, 
	ENGINE_BANDWIDTH_IN, 
	ENGINE_BANDWIDTH_OUT, 
  };

  // shared duration title, in seconds
  public static final String GENERAL_DURATION_TITLE_IN_SECONDS =
          TextFactory.getText("Duration_(min:sec)", Duration.Unit.SECONDS.abbreviatedString());
}
