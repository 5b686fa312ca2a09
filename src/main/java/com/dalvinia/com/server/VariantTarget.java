package com.dalvinia.com.server;

import org.eclipse.swt.ole.win32.Variant;

/**
 * A pointer to a variant with type information that when it receives a 
 * set call passes the set call off to {@link Variant#win32_copy(int, Variant)}
 * to copy data to the target.
 */
public class VariantTarget {
	/**
	 * Built only by convert, so _pVariant is never zero.
	 */
	private VariantTarget(int pVariant){
		_pVariant = pVariant;
	}
	
	public void set(int value){
		// The temporary Variant is disposed after being copied in, even if the copy throws.
		Variant v = new Variant(value);
		try{
			set(v);
		}
		finally{
			v.dispose();
		}
	}
	
	public void set(boolean value){
		Variant v = new Variant(value);
		try{
			set(v);
		}
		finally{
			v.dispose();
		}
	}
	
	public void set(long value){
		Variant v = new Variant(value);
		try{
			set(v);
		}
		finally{
			v.dispose();
		}
	}
	
	public void set(Variant v){
		Variant.win32_copy(_pVariant, v);
	}
	
	static public VariantTarget convert(int pVariant){
		// A zero pointer becomes null, so callers test for null before calling set.
		if(pVariant == 0) { return null; }
		else { return new VariantTarget(pVariant); }
	}
	
	private final int _pVariant;
}
