/*
 * Extends the SWT OLE control site so that a QueryInterface the native site rejects with
 * E_NOINTERFACE can still be answered by Java-side method tables added through registerAdapter.
 * Those tables are kept in a list and searched in registration order: the first whose definition
 * can cast to the requested interface is AddRef'd, and its vtbl pointer is written to the caller's
 * out pointer. asUnknown lazily wraps the site in a NativeUnknownToTargetAdapter.
 * disposeCOMInterfaces tears down the superclass interfaces first, then every registered table,
 * then that wrapper.
 */
package com.dalvinia.coreole.controls;

import com.aldelix.util.Debug;
import com.dalvinia.com.server.COMAdapter;
import com.dalvinia.com.server.InterfaceDefinition;
import com.dalvinia.com.server.MethodTable;
import com.dalvinia.com.server.NativeUnknownToTargetAdapter;
import com.dalvinia.com.server.Unknown;
import com.dalvinia.com.server.UnknownTarget;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.widgets.Composite;

/**
 * Control site which extends the SWT {@link OleControlSite} with
 * adapter management.
 */
public class WpOleControlSite extends OleControlSite implements Unknown, UnknownTarget
{
	public WpOleControlSite( Composite parent, int style, String progId )
	{
		super( parent, style, progId );
	}

	@Override
	public UnknownTarget getUnknownTarget()
	{
		// The site is its own target, so calls routed to the target reach the AddRef, Release and
		// QueryInterface overrides in this class.
		return this;
	}

	@Override
	public int AddRef()
	{
		return super.AddRef();
	}

	@Override
	public int Release()
	{
		return super.Release();
	}

	@Override
	public int asUnknown()
	{
		// Created on first call and reused, so repeated calls return the same vtbl until
		// disposeCOMInterfaces disposes and clears it.
		if ( _unk_adapter == null )
		{
			_unk_adapter = new NativeUnknownToTargetAdapter( this );
		}
		return _unk_adapter.getVtbl();
	}

	/**
	 * Returns true only the first time a GUID is seen, using a linear search; the list grows by
	 * one entry per distinct GUID, and the add of a new GUID returns true.
	 */
	private boolean isFirstQuery( GUID guid )
	{
		if ( _queried_interfaces == null )
		{
			_queried_interfaces = new LinkedList<GUID>();
		}
		else
		{
			for ( GUID queried : _queried_interfaces )
			{
				if ( COM.IsEqualGUID( guid, queried ) )
				{
					return false;
				}
			}
		}
		return _queried_interfaces.add( guid );
	}

	@Override
	public final int QueryInterface( int riid, int ppvObject )
	{
		// The superclass answers first; only E_NOINTERFACE triggers the adapter search, and any
		// other failure is returned unchanged.
		int result = super.QueryInterface( riid, ppvObject );
		GUID guid = null;
		if ( (result == COM.E_NOINTERFACE) )
		{
			guid = COMAdapter.convertToGuid( riid );

			MethodTable<?> adapter = QueryInterface( guid );
			if ( adapter != null )
			{
				// Writes one pointer-sized vtbl address into the caller's out parameter; the table
				// was already AddRef'd by QueryInterface(GUID), as COM requires for a returned
				// interface.
				COM.MoveMemory( ppvObject, new int[]{adapter.getVtbl()}, COM.PTR_SIZEOF );
				result = COM.S_OK;
			}
		}
		if ( DEBUG_QUERY_INTERFACE )
		{
			// The GUID is converted here only when the adapter search did not already do it.
			if ( guid == null )
				guid = COMAdapter.convertToGuid( riid );
			if ( isFirstQuery( guid ) )
			{
				Debug.log.out( getClass().getSimpleName() + ".QueryInterface for "
					+ OleTools.lookupRIID( guid ) + ", result=" + CoreOlePlugin.lookupComError( result ) );
			}
		}
		return result;
	}

	@Override
	public MethodTable<?> QueryInterface( GUID guid )
	{
		if ( _adapters != null )
		{
			// The first castable table wins, so a table registered earlier shadows later ones that
			// support the same GUID.
			for ( MethodTable<?> adapter : _adapters )
			{
				if ( adapter.getDefinition().canCastTo( guid ) )
				{
					adapter.AddRef();
					return adapter;
				}
			}
		}
		return null;
	}

	@Override
	public <T extends Unknown> COMAdapter<? extends T> QueryInterface( InterfaceDefinition<T> definition )
	{
		if ( _adapters != null )
		{
			for ( MethodTable<?> adapter : _adapters )
			{
				// A table that can cast but is not a COMAdapter is skipped.
				if ( adapter.getDefinition().canCastTo( definition ) && adapter instanceof COMAdapter<?> )
				{
					adapter.AddRef();
					return (COMAdapter<? extends T>)adapter;
				}
			}
		}
		return null;
	}

	@Override
	public void registerAdapter( MethodTable<?> _adapter )
	{
		// Null is rejected, but the same table may be added twice.
		if ( _adapter == null )
		{
			throw new NullPointerException();
		}
		if ( _adapters == null )
		{
			_adapters = new LinkedList<MethodTable<?>>();
		}
		_adapters.add( _adapter );
	}

	@Override
	protected void disposeCOMInterfaces()
	{
		// Each table is disposed and removed, leaving an empty list; clearing the wrapper lets a
		// later asUnknown create a fresh one.
		super.disposeCOMInterfaces();
		if ( _adapters != null )
		{
			for ( Iterator<MethodTable<?>> it = _adapters.iterator(); it.hasNext(); )
			{
				MethodTable<?> adapter = it.next();
				adapter.dispose();
				it.remove();
			}
		}
		if ( _unk_adapter != null )
		{
			_unk_adapter.dispose();
			_unk_adapter = null;
		}
	}

	private Collection<GUID> _queried_interfaces;
	private Collection<MethodTable<?>> _adapters;
	private NativeUnknownToTargetAdapter _unk_adapter;
}
