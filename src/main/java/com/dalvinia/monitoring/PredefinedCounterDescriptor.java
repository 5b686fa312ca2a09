/*
 * Defines the registry of predefined counter descriptors: each pairs a MetricDefinition with a
 * preferred DataSampleType, and public constants point to descriptor instances held by the
 * generic, Unix and Windows descriptor classes. A static block joins the license-independent list,
 * the advanced OS list and the ASP.NET list into COUNTERS, which lookupMetricDefinition scans to
 * map a metric back to its registered instance. Serialization goes through writeReplace, which
 * writes a plain instance, and readResolve, which swaps the read object for the registered one
 * found by metric. Equality and hashing depend only on the metric definition.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.monitoring.unix.PredefinedUnixCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Describes a PerformanceCounter that is identified by a predefined MetricDefinition.
 * 
 */
public class PredefinedCounterDescriptor implements CounterDescriptor {
	
	/* ********************************************************************* */
	/* *************  Instance Members and Constructor(s) ****************** */
	/* ********************************************************************* */
	
	protected final MetricDefinition _predefined_metric_type;
	
	/**
	 * Transient, so a freshly deserialized object holds null here; readResolve replaces that
	 * object with the registered instance, which still has its sample type.
	 */
	private final transient DataSampleType _preferred_sample_type;
	
	/**
	 * Fixed so serialized streams stay readable while the class shape is unchanged; it governs the
	 * plain instances that writeReplace emits.
	 */
	private static final long serialVersionUID = 914108904145615541L;
	
	/**
	 * Create a new PredefinedCounterDescriptor. 
	 * 
	 * In general, external code has no reason to instantiate a PredefinedCounterDescriptor.
	 */
	protected PredefinedCounterDescriptor( final MetricDefinition metric_def, 
			                               final DataSampleType pref_sampletype ) {
		// The non-short-circuit | checks both arguments, and a null in either throws before any
		// field is set, so both getters never return null on a constructed instance.
		if(metric_def == null | pref_sampletype == null) {throw new NullPointerException();}
		_predefined_metric_type = metric_def;
		_preferred_sample_type = pref_sampletype;
	}
		
	// ****  Simple Accessors  ****
	
	@Override
	public final DataSampleType getPreferredDataSampleType() {
		// Final, so subclasses cannot change the sample type reported for a descriptor.
		return _preferred_sample_type;
	}
	
	@Override
	public final MetricDefinition getMetricDefinition() {
		return _predefined_metric_type;
	}
	
	/**
	 * The base class cannot build a counter and returns null; RedundantCounterDescriptor treats a
	 * null result as a cue to try its next descriptor.
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
		return null;
	}

	/**
	 * An empty list, so a RedundantCounterDescriptor that gathers paths from its descriptors gets
	 * no entries from this one; the list is immutable, so callers must copy it before adding.
	 */
	@Override
	public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
		return Collections.emptyList();
	}

	/**
	 * Null means no HTTP key; RedundantCounterDescriptor passes through whatever its first
	 * descriptor returns here.
	 */
	@Override
	public String getHttpKey() {
		return null;
	}

	/**
	 * Get the predefined CounterDescriptor for the given metric definition.
	 * @return the matching predefined descriptor (may be null)
	 */
	public static PredefinedCounterDescriptor lookupMetricDefinition(final MetricDefinition definition) {
		// Linear scan in COUNTERS order; the first descriptor whose metric equals the argument
		// wins, so a metric listed twice resolves to its earlier entry.
		for(PredefinedCounterDescriptor counter : COUNTERS) {
			if(counter.getMetricDefinition().equals(definition)) {return counter;}
		}
		// A metric that is not registered yields null, which readResolve turns into an
		// InvalidObjectException.
		return null;
	}

	/* *********************************************************************** */
	/* ***********  Serialization Support Methods  *************************** */
	/* *********************************************************************** */
	
	/**
	 * Get the unique baseline instance of this class for this CounterDescriptor interface and MetricDefinition.
	 * 
	 * As long as all metric types can be uniquely identified, we're good.
	 * 
	 * @see java.io.Serializable
	 */
	protected Object readResolve() throws ObjectStreamException {
		// Only the metric definition is used for the lookup, so the registered instance, with its
		// own subclass behaviour and sample type, replaces the deserialized copy.
		final PredefinedCounterDescriptor counter = lookupMetricDefinition(getMetricDefinition());
		if(counter == null) {
			throw new InvalidObjectException("No predefined counter for metric "+getMetricDefinition());
		}
		return counter;
	}
	
	/**
	 * Subclasses are serialized as a plain PredefinedCounterDescriptor.
	 * 
	 * @see java.io.Serializable
	 */
	protected Object writeReplace() throws ObjectStreamException {
		Object ser = this;
		// The exact class check means only subclasses are swapped; a plain instance is written as
		// is.
		if(this.getClass() != PredefinedCounterDescriptor.class) {
			// The replacement carries the same metric and sample type, so the stream holds just a
			// plain descriptor, and the reader maps it back to the registered subclass through
			// readResolve.
			ser = new PredefinedCounterDescriptor(_predefined_metric_type, _preferred_sample_type);
		}
		return ser;
	}
	
	/* *********************************************************************** */
	/* ***********************  Object Methods  **************************** */
	/* *********************************************************************** */
	
	@Override
	public boolean equals(Object obj) {
		// Any subclass counts as a candidate, so a plain deserialized copy and the registered
		// subclass instance for the same metric compare equal; the sample type is ignored.
		if(!(obj instanceof PredefinedCounterDescriptor)) {return false;}
		final PredefinedCounterDescriptor that = (PredefinedCounterDescriptor)obj;
		return this._predefined_metric_type.equals(that._predefined_metric_type);
	}
	
	@Override
	public int hashCode() {
		// Uses only the metric's hash, matching equals; the XOR with the interface's class hash
		// just mixes the value and is the same for every descriptor.
		return _predefined_metric_type.hashCode() ^ CounterDescriptor.class.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints only the metric, so two descriptors that differ in sample type print the same.
		return _predefined_metric_type.toString(); 
	}
	
	/******************************************************************************/
	/* *******************  Predefined Counters  *************************** */
	/******************************************************************************/
	
	
	/********************** Predefine some Static Super-class instances ***********/
	
	/**
	 * Upgrades a CounterDescriptor to a PredefinedCounterDescriptor.
	 *
	 * @param cd - a {@code CounterDescriptor}
	 * @return the same descriptor, if it is already a PredefinedCounterDescriptor, or an equivalent descriptor.
	 */
	@SuppressWarnings("deprecation")
	protected static PredefinedCounterDescriptor predefine(final CounterDescriptor cd) {
		// A descriptor that is already predefined is returned unchanged rather than wrapped again.
		if(cd instanceof PredefinedCounterDescriptor) {
			return (PredefinedCounterDescriptor)cd;
		} else {
			// Any other CounterDescriptor gets a new PredefinedCounterAdapter on each call, so two
			// calls with the same descriptor return distinct objects.
			return new PredefinedCounterAdapter(cd);
		}
	}
	
	/********************** 1. Counters that apply to all OS configurations       */
	
	/**
	 * Counter for the current time.
	 */
	public static final PredefinedCounterDescriptor CURRENT_TIME = new VmCounterDescriptor.CurrentTimeCounterDescriptor();

	// ------- Counters that apply to all OS configurations
	
	/** @see GenericCounterDescriptor#G_PROCESSOR_UTILIZATION */
	public static final PredefinedCounterDescriptor PROCESSOR_UTILIZATION = GenericCounterDescriptor.G_PROCESSOR_UTILIZATION;
	
	
	
	/********************** 2. Advanced OS Counters *************************************/
	
	/** 
	 * @see PredefinedUnixCounterDescriptor#U_CPU_STEAL_TIME
	 */
	public static final PredefinedCounterDescriptor CPU_STEAL_TIME = PredefinedUnixCounterDescriptor.U_CPU_STEAL_TIME;
	
	
	/**
	 * Same instance as the Unix constant, not a copy, so identity checks against either name
	 * agree.
	 */
	public static final PredefinedCounterDescriptor PHYSICAL_CPU_UTILIZATION = PredefinedUnixCounterDescriptor.U_PHYSICAL_PROCESSOR_UTILIZATION;
	
	public static final PredefinedCounterDescriptor PHYSICAL_CPU_STEAL = PredefinedUnixCounterDescriptor.U_PHYSICAL_CPU_STEAL;
	
	/** @see PredefinedUnixCounterDescriptor#U_CPU_ENTITLEMENT_UTILIZATION */
	public static final PredefinedCounterDescriptor ENTITLED_CPU_UTILIZATION = PredefinedUnixCounterDescriptor.U_CPU_ENTITLEMENT_UTILIZATION;
	
	/** @see GenericCounterDescriptor#G_CONTEXT_SWITCHES_PERSEC */
	public static final PredefinedCounterDescriptor CONTEXT_SWITCHES_PERSEC = GenericCounterDescriptor.G_CONTEXT_SWITCHES_PERSEC;
	
	/**
	 * Holds the same instance as the generic constant and is part of ADVANCED_OS_COUNTERS.
	 */
	public static final PredefinedCounterDescriptor THREAD_QUEUE_LENGTH = GenericCounterDescriptor.G_THREAD_QUEUE_LENGTH;
	

	/** @see GenericCounterDescriptor#G_MEMORY_UTILIZATION */
	public static final PredefinedCounterDescriptor MEMORY_UTILIZATION = GenericCounterDescriptor.G_MEMORY_UTILIZATION;
	
	/** @see PredefinedWindowsCounterDescriptor#W_CACHE_MEMORY_SIZE */
	public static final PredefinedCounterDescriptor CACHE_MEMORY_SIZE = PredefinedWindowsCounterDescriptor.W_CACHE_MEMORY_SIZE;
	
	/** @see PredefinedUnixCounterDescriptor#U_CACHE_MEMORY_RATIO */
	public static final PredefinedCounterDescriptor CACHE_MEMORY_RATIO = PredefinedUnixCounterDescriptor.U_CACHE_MEMORY_RATIO;
	
	/**
	 * Taken from the Windows descriptors, like PAGE_WRITES_PERSEC below; the Unix paging counters
	 * follow.
	 */
	public static final PredefinedCounterDescriptor PAGE_READS_PERSEC = PredefinedWindowsCounterDescriptor.W_PAGE_READS_PERSEC;
	
	public static final PredefinedCounterDescriptor PAGE_WRITES_PERSEC = PredefinedWindowsCounterDescriptor.W_PAGE_WRITES_PERSEC;
	
	/** @see PredefinedUnixCounterDescriptor#U_MAJOR_PAGE_FAULTS */
	public static final PredefinedCounterDescriptor MAJOR_PAGE_FAULTS = PredefinedUnixCounterDescriptor.U_MAJOR_PAGE_FAULTS;
	
	/**
	 * Holds the Unix constant itself; it and PAGE_OUTS_PERSEC are listed in ADVANCED_OS_COUNTERS.
	 */
	public static final PredefinedCounterDescriptor PAGE_INS_PERSEC = PredefinedUnixCounterDescriptor.U_PAGE_INS_PERSEC;
	
	public static final PredefinedCounterDescriptor PAGE_OUTS_PERSEC = PredefinedUnixCounterDescriptor.U_PAGE_OUTS_PERSEC;
	
	
	// ------ I/O Related Counters
	
	/** @see GenericCounterDescriptor#G_IO_TIME_UTILIZED */ 
	public static final PredefinedCounterDescriptor IO_TIME_UTILIZED = GenericCounterDescriptor.G_IO_TIME_UTILIZED;
	
	/** @see GenericCounterDescriptor#G_DSK_SERVICE_TIME */
	public static final PredefinedCounterDescriptor DSK_SERVICE_TIME = GenericCounterDescriptor.G_DSK_SERVICE_TIME;
	
	/**
	 * Holds the generic constant itself and is listed in ADVANCED_OS_COUNTERS with the other disk
	 * counters.
	 */
	public static final PredefinedCounterDescriptor DSK_QUEUE_LENGTH = GenericCounterDescriptor.G_DSK_QUEUE_LENGTH;
	
	/** @see GenericCounterDescriptor#G_DSK_READS_PERSEC */
	public static final PredefinedCounterDescriptor DSK_READS_PERSEC = GenericCounterDescriptor.G_DSK_READS_PERSEC;
	
	/** @see GenericCounterDescriptor#G_DSK_WRITES_PERSEC */
	public static final PredefinedCounterDescriptor DSK_WRITES_PERSEC = GenericCounterDescriptor.G_DSK_WRITES_PERSEC;
	
	
	/** @see GenericCounterDescriptor#G_NET_PACK_RX_PERSEC */
	public static final PredefinedCounterDescriptor NET_PACK_RX_PERSEC = GenericCounterDescriptor.G_NET_PACK_RX_PERSEC;
	
	/** @see GenericCounterDescriptor#G_NET_PACK_TX_PERSEC */
	public static final PredefinedCounterDescriptor NET_PACK_TX_PERSEC = GenericCounterDescriptor.G_NET_PACK_TX_PERSEC;
	
	/** @see GenericCounterDescriptor#G_NET_BYTES_RX_PERSEC */
	public static final PredefinedCounterDescriptor NET_BYTES_RX_PERSEC = GenericCounterDescriptor.G_NET_BYTES_RX_PERSEC;
	
	/** @see GenericCounterDescriptor#G_NET_BYTES_TX_PERSEC */
	public static final PredefinedCounterDescriptor NET_BYTES_TX_PERSEC = GenericCounterDescriptor.G_NET_BYTES_TX_PERSEC;
	
	/** @see GenericCounterDescriptor#G_NET_RX_ERRORS */
	public static final PredefinedCounterDescriptor NET_RX_ERRORS = GenericCounterDescriptor.G_NET_RX_ERRORS;
	
	/** @see GenericCounterDescriptor#G_NET_TX_ERRORS */
	public static final PredefinedCounterDescriptor NET_TX_ERRORS = GenericCounterDescriptor.G_NET_TX_ERRORS;
	
	/**
	 * Holds the Unix constant itself, unlike the other network counters here, which come from the
	 * generic descriptors.
	 */
	public static final PredefinedCounterDescriptor NET_COLLISIONS = PredefinedUnixCounterDescriptor.U_NET_COLLISIONS;
	
	// **** Advanced Counters
	
	public static final PredefinedCounterDescriptor TCP_CONNECTIONS_ESTAB = GenericCounterDescriptor.G_TCP_CONNECTIONS_ESTAB;
	
	/**
	 * Holds the Unix constant itself, while the other TCP counters next to it come from the
	 * generic descriptors.
	 */
	public static final PredefinedCounterDescriptor TCP_CONNECTIONS_ESTAB_PERSEC = PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB_PERSEC;
	
	public static final PredefinedCounterDescriptor TCP_CONNECTIONS_FAILED = GenericCounterDescriptor.G_TCP_CONNECTIONS_FAILED;
	
	public static final PredefinedCounterDescriptor TCP_SEGMENTS_RETRANSMITTED = GenericCounterDescriptor.G_TCP_SEGMENTS_RETRANSMITTED;
	
	// ADVANCED_OS Counters are predefined and ready to be used.
	public static final List<PredefinedCounterDescriptor> ADVANCED_OS_COUNTERS = Collections.unmodifiableList(Arrays.asList(
			CPU_STEAL_TIME, PHYSICAL_CPU_UTILIZATION, PHYSICAL_CPU_STEAL, ENTITLED_CPU_UTILIZATION, CONTEXT_SWITCHES_PERSEC, THREAD_QUEUE_LENGTH, 
			CACHE_MEMORY_SIZE, CACHE_MEMORY_RATIO,
			PAGE_READS_PERSEC, PAGE_WRITES_PERSEC, MAJOR_PAGE_FAULTS, PAGE_INS_PERSEC, PAGE_OUTS_PERSEC,
			IO_TIME_UTILIZED, DSK_SERVICE_TIME, DSK_QUEUE_LENGTH, DSK_READS_PERSEC, DSK_WRITES_PERSEC, NET_PACK_RX_PERSEC, NET_PACK_TX_PERSEC,
			NET_BYTES_RX_PERSEC, NET_BYTES_TX_PERSEC, NET_RX_ERRORS, NET_TX_ERRORS, NET_COLLISIONS, TCP_CONNECTIONS_ESTAB, TCP_CONNECTIONS_ESTAB_PERSEC,
			TCP_CONNECTIONS_FAILED, TCP_SEGMENTS_RETRANSMITTED));
	
	
	
	/** These Counters are predefined and ready to be used without licensing. */
	public static final List<PredefinedCounterDescriptor> LICENSE_INDEPENDENT_COUNTERS = Collections.unmodifiableList(Arrays.asList(
			CURRENT_TIME, 
			PROCESSOR_UTILIZATION, MEMORY_UTILIZATION));
	
	/** All Predefined Counters */
	public static final List<PredefinedCounterDescriptor> COUNTERS;
	static {
		// Runs after both lists above are built, since static initializers run in textual order;
		// the capacity equals the sum of the three list sizes, so the list never has to grow.
		List<PredefinedCounterDescriptor> counters = new ArrayList<PredefinedCounterDescriptor>(
				LICENSE_INDEPENDENT_COUNTERS.size() + ADVANCED_OS_COUNTERS.size()
				+ PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS.size());
		// The append order fixes the scan order of lookupMetricDefinition: license-independent
		// counters first, then advanced OS counters, then ASP.NET counters.
		counters.addAll(LICENSE_INDEPENDENT_COUNTERS);
		counters.addAll(ADVANCED_OS_COUNTERS);
		counters.addAll(PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS);
		// Wrapped as unmodifiable so callers cannot change the registry that readResolve and
		// lookupMetricDefinition rely on.
		COUNTERS = Collections.unmodifiableList(counters);
	}
}
