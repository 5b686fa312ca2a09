/*
 * Describes counters tied to fixed metric definitions and keeps the registry of these descriptors,
 * gathered from the generic, Unix, Windows and VM descriptor classes into one list. Each
 * descriptor only names a metric and a preferred sample type: it builds no counter, has no Windows
 * paths and no HTTP key. Serialization keeps one instance per metric: writeReplace writes
 * subclasses out as this base class, and readResolve swaps any read copy for the registry entry
 * with an equal metric definition. Equality and hashing use the metric definition alone, so a
 * base-class copy matches its registered subclass instance.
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
 * A {@link CounterDescriptor} for a counter corresponding to a predefined
 * {@link MetricDefinition}.
 *
 */
public class PredefinedCounterDescriptor
implements CounterDescriptor
{
	/** The predefined metric type */
	protected final MetricDefinition _predefined_metric_type;

	/** The preferred data sample type for the predefined metric */
	private final transient DataSampleType _preferred_sample_type;

	/**
	 * Must match between writer and reader of a stream, or reading throws InvalidClassException.
	 */
	private static final long serialVersionUID = 914108904145615541L;


	/**
	 * Constructs a new predefined counter descriptor.
	 *
	 * @param metric_def		predefined metric type
	 * @param pref_sampletype	preferred data sample type
	 */
	protected PredefinedCounterDescriptor(
			MetricDefinition metric_def,
			DataSampleType pref_sampletype) {
		// Either argument null throws NullPointerException, so the getters and equals/hashCode
		// never meet a null field on a constructed instance.
		if (metric_def == null | pref_sampletype == null) throw new NullPointerException();
		_predefined_metric_type = metric_def;
		_preferred_sample_type = pref_sampletype;
	}


	/**
	 * The field is transient, so a freshly deserialized copy holds null here; readResolve hands
	 * back the registry instance instead, whose value was set by the constructor.
	 */
	@Override
	public final DataSampleType getPreferredDataSampleType() {
		return _preferred_sample_type;
	}

	/**
	 * @return the metric type for the predefined counter.
	 */
	@Override
	public final MetricDefinition getMetricDefinition() {
		return _predefined_metric_type;
	}

	/**
	 * Does nothing, as a predefined counter does nothing other than
	 * describe the counter, which is already implemented.
	 *
	 * @return null, because the predefined counter has no implementation
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
			throws PerformanceMonitorException {
		// RedundantCounterDescriptor treats a null result as "try the next descriptor", so this
		// descriptor there adds nothing and throws nothing.
		return null;
	}

	@Override
	public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor)
			throws PerformanceMonitorException {
		// An empty list, so when RedundantCounterDescriptor.getWindowsPaths joins the lists of its
		// descriptors, this one adds no paths.
		return Collections.emptyList();
	}

	@Override
	public String getHttpKey() {
		return null;
	}

	
	/**
	 * Linear scan of COUNTERS in list order; the first entry with an equal metric definition wins,
	 * and null means the definition is not predefined.
	 */
	public static PredefinedCounterDescriptor lookupMetricDefinition(MetricDefinition definition) {
		for (PredefinedCounterDescriptor counter : COUNTERS) {
			if (counter.getMetricDefinition().equals(definition))
				return counter;
		}
		return null;
	}

	protected Object readResolve() throws ObjectStreamException {
		PredefinedCounterDescriptor counter;
		// The metric definition is the only serialized state this lookup uses; the transient
		// sample type is not read.
		counter = lookupMetricDefinition(getMetricDefinition());
		if (counter == null)
			throw new InvalidObjectException("No predefined counter for metric " + getMetricDefinition());
		
		// Returns the registered instance, which may be a subclass, so identity checks against the
		// constants here hold after deserialization.
		return counter;
	}
	protected Object writeReplace() throws ObjectStreamException {
		PredefinedCounterDescriptor ser = this;
		// Only subclasses are replaced: a subclass instance goes into the stream as a plain copy
		// with the same metric and sample type, and readResolve on read maps it back to the
		// registered subclass object.
		if (getClass() != PredefinedCounterDescriptor.class) {
			ser = new PredefinedCounterDescriptor(_predefined_metric_type,
												  _preferred_sample_type);
		}
		
		return ser;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PredefinedCounterDescriptor))
			return false;
		PredefinedCounterDescriptor that = (PredefinedCounterDescriptor) obj;
		// The preferred sample type is ignored, so a copy made by writeReplace equals the subclass
		// instance it came from.
		return this._predefined_metric_type.equals(that._predefined_metric_type);
	}
	@Override
	public int hashCode() {
		// Built only from the metric definition, like equals, so equal descriptors share a hash;
		// the XOR with the interface's class hash shifts the value away from the bare metric's
		// hash.
		return _predefined_metric_type.hashCode()
				^ CounterDescriptor.class.hashCode();
	}

	@Override
	public String toString() {
		return _predefined_metric_type.toString();
	}

	/**
	 * If the given counter is an instance of {@link PredefinedCounterDescriptor},
	 * then returns the counter.  Otherwise, returns a counter of internal type
	 * {@link PredefinedCounterAdapter} that forwards requests to the given counter.
	 *
	 * @param cd	a counter descriptor
	 *
	 * @return a predefined counter descriptor, which may be the given argument or an internal class
	 */
	protected static PredefinedCounterDescriptor predefine(CounterDescriptor cd) {
		// Wrapping happens only for other CounterDescriptor kinds; an existing predefined
		// descriptor is returned unchanged, not copied.
		if (cd instanceof PredefinedCounterDescriptor)
			return (PredefinedCounterDescriptor) cd;
		else
			return new PredefinedCounterAdapter(cd);
	}


	/**
	 * Descriptor for the internal current time counter
	 */
	public static final PredefinedCounterDescriptor
		CURRENT_TIME			= new VmCounterDescriptor.CurrentTimeCounterDescriptor();


	/**
	 * These constants reuse the instances held by the platform descriptor classes, so the registry
	 * lists the same objects that those classes hand out.
	 */
	public static final PredefinedCounterDescriptor
		PROCESSOR_UTILIZATION	= GenericCounterDescriptor.G_PROCESSOR_UTILIZATION;

	public static final PredefinedCounterDescriptor
		CPU_STEAL_TIME = PredefinedUnixCounterDescriptor.U_CPU_STEAL_TIME;
	public static final PredefinedCounterDescriptor
		PHYSICAL_CPU_UTILIZATION = PredefinedUnixCounterDescriptor.U_PHYSICAL_PROCESSOR_UTILIZATION;
	public static final PredefinedCounterDescriptor
		PHYSICAL_CPU_STEAL = PredefinedUnixCounterDescriptor.U_PHYSICAL_CPU_STEAL;
	public static final PredefinedCounterDescriptor
		ENTITLED_CPU_UTILIZATION = PredefinedUnixCounterDescriptor.U_CPU_ENTITLEMENT_UTILIZATION;


	public static final PredefinedCounterDescriptor
		CONTEXT_SWITCHES_PERSEC = GenericCounterDescriptor.G_CONTEXT_SWITCHES_PERSEC;

	public static final PredefinedCounterDescriptor
		THREAD_QUEUE_LENGTH = GenericCounterDescriptor.G_THREAD_QUEUE_LENGTH;


	public static final PredefinedCounterDescriptor
		MEMORY_UTILIZATION = GenericCounterDescriptor.G_MEMORY_UTILIZATION;

	/**
	 * Size comes from the Windows descriptors while the ratio comes from the Unix ones; each
	 * constant refers to whichever class defines that metric.
	 */
	public static final PredefinedCounterDescriptor
		CACHE_MEMORY_SIZE  = PredefinedWindowsCounterDescriptor.W_CACHE_MEMORY_SIZE;
	public static final PredefinedCounterDescriptor
		CACHE_MEMORY_RATIO = PredefinedUnixCounterDescriptor.U_CACHE_MEMORY_RATIO;
	public static final PredefinedCounterDescriptor
		PAGE_READS_PERSEC = PredefinedWindowsCounterDescriptor.W_PAGE_READS_PERSEC;
	public static final PredefinedCounterDescriptor
		PAGE_WRITES_PERSEC = PredefinedWindowsCounterDescriptor.W_PAGE_WRITES_PERSEC;
	public static final PredefinedCounterDescriptor
		MAJOR_PAGE_FAULTS = PredefinedUnixCounterDescriptor.U_MAJOR_PAGE_FAULTS;
	public static final PredefinedCounterDescriptor
		PAGE_INS_PERSEC = PredefinedUnixCounterDescriptor.U_PAGE_INS_PERSEC;
	public static final PredefinedCounterDescriptor
		PAGE_OUTS_PERSEC = PredefinedUnixCounterDescriptor.U_PAGE_OUTS_PERSEC;



	public static final PredefinedCounterDescriptor
		IO_TIME_UTILIZED	= GenericCounterDescriptor.G_IO_TIME_UTILIZED;

	public static final PredefinedCounterDescriptor
		DSK_SERVICE_TIME	= GenericCounterDescriptor.G_DSK_SERVICE_TIME;

	public static final PredefinedCounterDescriptor
		DSK_QUEUE_LENGTH	= GenericCounterDescriptor.G_DSK_QUEUE_LENGTH;

	public static final PredefinedCounterDescriptor
		DSK_READS_PERSEC	= GenericCounterDescriptor.G_DSK_READS_PERSEC;

	public static final PredefinedCounterDescriptor
		DSK_WRITES_PERSEC	= GenericCounterDescriptor.G_DSK_WRITES_PERSEC;



	public static final PredefinedCounterDescriptor
		NET_PACK_RX_PERSEC	= GenericCounterDescriptor.G_NET_PACK_RX_PERSEC;

	public static final PredefinedCounterDescriptor
		NET_PACK_TX_PERSEC	= GenericCounterDescriptor.G_NET_PACK_TX_PERSEC;


	public static final PredefinedCounterDescriptor
		NET_BYTES_RX_PERSEC	= GenericCounterDescriptor.G_NET_BYTES_RX_PERSEC;

	public static final PredefinedCounterDescriptor
		NET_BYTES_TX_PERSEC	= GenericCounterDescriptor.G_NET_BYTES_TX_PERSEC;


	public static final PredefinedCounterDescriptor
		NET_RX_ERRORS		= GenericCounterDescriptor.G_NET_RX_ERRORS;

	public static final PredefinedCounterDescriptor
		NET_TX_ERRORS		= GenericCounterDescriptor.G_NET_TX_ERRORS;

	public static final PredefinedCounterDescriptor
		NET_COLLISIONS = PredefinedUnixCounterDescriptor.U_NET_COLLISIONS;

	public static final PredefinedCounterDescriptor
		TCP_CONNECTIONS_ESTAB = GenericCounterDescriptor.G_TCP_CONNECTIONS_ESTAB;

	public static final PredefinedCounterDescriptor
		TCP_CONNECTIONS_ESTAB_PERSEC = PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB_PERSEC;

	public static final PredefinedCounterDescriptor
		TCP_CONNECTIONS_FAILED = GenericCounterDescriptor.G_TCP_CONNECTIONS_FAILED;

	public static final PredefinedCounterDescriptor
		TCP_SEGMENTS_RETRANSMITTED = GenericCounterDescriptor.G_TCP_SEGMENTS_RETRANSMITTED;


	/**
	 * The list of advanced OS counters that are licensed under a different license
	 * than is licensed for regular OS counters.
	 */
	public static final List<PredefinedCounterDescriptor>
		ADVANCED_OS_COUNTERS	= Collections.unmodifiableList( Arrays.asList(
			CPU_STEAL_TIME,
			PHYSICAL_CPU_UTILIZATION,
			PHYSICAL_CPU_STEAL,
			ENTITLED_CPU_UTILIZATION,

			CONTEXT_SWITCHES_PERSEC,
			THREAD_QUEUE_LENGTH,

			CACHE_MEMORY_SIZE,
			CACHE_MEMORY_RATIO,

			PAGE_READS_PERSEC,
			PAGE_WRITES_PERSEC,
			MAJOR_PAGE_FAULTS,
			PAGE_INS_PERSEC,
			PAGE_OUTS_PERSEC,

			IO_TIME_UTILIZED,
			DSK_SERVICE_TIME,
			DSK_QUEUE_LENGTH,
			DSK_READS_PERSEC,
			DSK_WRITES_PERSEC,

			NET_PACK_RX_PERSEC,
			NET_PACK_TX_PERSEC,
			NET_BYTES_RX_PERSEC,
			NET_BYTES_TX_PERSEC,
			NET_RX_ERRORS,
			NET_TX_ERRORS,
			NET_COLLISIONS,

			TCP_CONNECTIONS_ESTAB,
			TCP_CONNECTIONS_ESTAB_PERSEC,
			TCP_CONNECTIONS_FAILED,
			TCP_SEGMENTS_RETRANSMITTED
		) );
	/**
	 * Holds the three counters outside the advanced set: current time, processor utilization and
	 * memory utilization.
	 */
	public static final List<PredefinedCounterDescriptor>
		LICENSE_INDEPENDENT_COUNTERS = Collections.unmodifiableList( Arrays.asList(
			CURRENT_TIME,
			PROCESSOR_UTILIZATION,
			MEMORY_UTILIZATION
		) );

	/** All predefined counters, including the ASP.NET counters */
	public static final List<PredefinedCounterDescriptor>
		COUNTERS;
	static {
		// Java runs static initializers in the order they appear, so this block must stay after
		// both lists and all the constants it reads, or it would see null fields.
		List<PredefinedCounterDescriptor> counters =
				new ArrayList<PredefinedCounterDescriptor>(
						LICENSE_INDEPENDENT_COUNTERS.size()
						+ ADVANCED_OS_COUNTERS.size()
						+ PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS.size() );
		// Order matters for lookupMetricDefinition: if a metric appears in more than one list, the
		// entry added first is returned.
		counters.addAll( LICENSE_INDEPENDENT_COUNTERS );
		counters.addAll( ADVANCED_OS_COUNTERS );
		counters.addAll( PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS );
		// Read-only view over a list nobody else holds, so the registry cannot change after class
		// initialization.
		COUNTERS = Collections.unmodifiableList( counters );
	}


}
