/*
 * Each struct owns one direct buffer in platform byte order, handed to BufferBlock and sized as
 * struct size times structure count, e.g. 528 bytes by 8 cpus is 4224 bytes. Subclasses declare a
 * native reload, and loading the class runs the native initReferences once.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.blockdata.BufferBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The base class for structures in the AIX perfstat library
 */
abstract class NativeAixStruct extends BufferBlock implements AixStruct
{
	public NativeAixStruct(int size) {this(size, 1);}

	public NativeAixStruct(int size, int count)
	{
		super(wrapStruct(size*count));
		_struct_size = size;
		_structure_count = count;
	}

	/**
	 * Builds a new buffer of the same shape; the copy's data is not carried over.
	 */
	protected NativeAixStruct(NativeAixStruct copy)
	{this(copy._struct_size, copy._structure_count);}

	public int getStructureCount()
	{return _structure_count;}

	public int getSizePerStructure()
	{return _struct_size;}

	private static ByteBuffer wrapStruct(int size)
	{
		ByteBuffer wrapped = ByteBuffer.allocateDirect(size);
		wrapped.order(ByteOrder.nativeOrder());
		return wrapped;
	}

	protected final int _struct_size;

	protected final int _structure_count;

	private static native void initReferences();

	static {
		// If no loaded native library provides this method, class initialization fails with
		// UnsatisfiedLinkError.
		initReferences();
	}
}
