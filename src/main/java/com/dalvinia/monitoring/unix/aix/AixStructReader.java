/*
 * Base for stat sources that read counters from one AixStruct. Subclasses pass their
 * CounterBehavior list to the parser node and implement copyValuesFromStruct. storeCounterValues
 * reloads the struct on every sample and hands its buffer to that method. pruneMissingCounters
 * makes a trial reload, so a struct that cannot be read disables all of this reader's counters at
 * once.
 */
package com.dalvinia.monitoring.unix.aix;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.CounterParserNode;
import com.dalvinia.monitoring.unix.LinuxStatSource;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.List;

abstract class AixStructReader extends CounterParserNode<CounterBehavior> implements LinuxStatSource
{
	public abstract AixStructReader cloneState();

	public AixStructReader(AixStruct struct, CounterBehavior... counters)
	{
		this(struct, Arrays.asList(counters));
	}

	public AixStructReader(AixStruct struct, List<CounterBehavior> parsers)
	{
		super(parsers);
		_struct = struct;
	}

	protected AixStructReader(AixStructReader copy)
	{
		super(copy);
		// The copy gets its own struct from cloneState instead of sharing the original's.
		_struct = copy._struct.cloneState();
	}

	public boolean pruneMissingCounters()throws PerformanceMonitorException
	{
		try {
			_struct.reload();
			return false;	// keep all counters active
		}
		catch(IOException ex) {
			Debug.log.out("AixStructReader - error loading struct, affected counters will be omitted", ex);
			return true;	// drop all counters
		}
	}

	/**
	 * The readers here put one long per CounterBehavior into target, in the order the behaviors
	 * were passed to the constructor.
	 */
	protected abstract void copyValuesFromStruct(ByteBuffer struct, LongBuffer target)throws PerformanceMonitorException,IOException;

	public void storeCounterValues(LongBuffer buffer)
	throws PerformanceMonitorException
	{
		// When the node is inactive, nothing is reloaded and the buffer is left untouched.
		if(_active) {
		    try {
		    	_struct.reload();
		    	try {
		    		copyValuesFromStruct(_struct.getBuffer(), buffer);
		    	}
		    	catch(BufferUnderflowException bue) {
		    		throw new PerformanceMonitorException("Unexpected structure type", bue);
		    	}
			}
			catch(IOException ex) {
				throw new PerformanceMonitorException(ex);
			}
		}
	}

	private final AixStruct _struct;

	protected static final int BYTES_PER_LONG = 8;
	protected static final int BYTES_PER_INT = 4;
	protected static final int IDENTIFIER_LENGTH = 64;
}
