/*
 * Wraps one HTTP message and its URL as a COM moniker so the OLE browser can bind to the message
 * body. Instances come only from createResponseMoniker, which pairs the request's full URL with
 * the transaction's response. BindToStorage is the one operation that yields data: it returns an
 * IStream over the message content when IStream is requested. GetDisplayName returns the stored
 * URL and GetClassID a fixed GUID, while the other moniker operations answer E_NOTIMPL, null,
 * false or -1. Each method logs its call when DEBUG_MONIKER is set.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.com.LPLONG;
import com.dalvinia.com.client.IBindCtx;
import com.dalvinia.com.server.AbstractMoniker;
import com.dalvinia.com.server.COMInputStream;
import com.dalvinia.com.server.EnumMoniker;
import com.dalvinia.com.server.Moniker;
import com.dalvinia.com.server.PMoniker;
import com.dalvinia.com.server.PUnknown;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IMoniker;

/**
 * Moniker for an HttpMessage within the model
 *
 */
class TransactionMoniker
	extends AbstractMoniker
{
	/**
	 * Creates moniker to use for URL
	 * @param url URL for the moniker to display
	 * @param message HttpMessage to create the moniker for
	 */
	private TransactionMoniker(final String url, BaseMessage message)
	{
		// The URL is stored without a null check; only the message is validated.
		_url = url;
		// The message is required because BindToStorage reads its content, so a missing message
		// fails here at construction instead of later during a browser bind.
		if (message == null)
		{
			throw new NullPointerException("message");
		}
		_message = message;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#BindToObject(com.dalvinia.com.client.IBindCtx, org.eclipse.swt.internal.ole.win32.IMoniker, org.eclipse.swt.internal.ole.win32.GUID, com.dalvinia.com.server.PUnknown)
	 */
	@Override
	public int	BindToObject(IBindCtx context, IMoniker to_left, GUID riid, PUnknown result)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.BindToObject - request bind to " + OleTools.lookupRIID(riid));
		}
		// Binding to an object is not offered; the content is reachable only as storage through
		// BindToStorage.
		return COM.E_NOTIMPL;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#BindToStorage(com.dalvinia.com.client.IBindCtx, org.eclipse.swt.internal.ole.win32.IMoniker, org.eclipse.swt.internal.ole.win32.GUID, com.dalvinia.com.server.PUnknown)
	 */
	@Override
	public int	BindToStorage(IBindCtx context, IMoniker to_left, GUID riid, PUnknown result)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.BindToStorage - request bind to " + OleTools.lookupRIID(riid));
		}
		
		// Only a request for IStream is served; a request for any other interface gets
		// MK_E_INTERMEDIATEINTERFACENOTSUPPORTED below.
		if (COM.IsEqualGUID(riid, COM.IIDIStream))
		{
			// A new COMInputStream is built on every call, wrapping an input stream over the
			// message content, and is handed to the caller through the result holder.
			result.set(new COMInputStream(ByteArrayBufferBlock.getInputStream(_message.getContent())));
			return COM.S_OK;
		}
		// MK_E_INTERMEDIATEINTERFACENOTSUPPORTED
		return -2147221017;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#CommonPrefixWidth(org.eclipse.swt.internal.ole.win32.IMoniker, com.dalvinia.com.server.PMoniker)
	 */
	@Override
	public int	CommonPrefixWidth(IMoniker to_left, PMoniker prefix_moniker)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.CommonPrefixWidth");
		}
		return COM.E_NOTIMPL;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#Enum(boolean)
	 */
	@Override
	public EnumMoniker	Enum(boolean is_forward)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.EnumMoniker");
		}
		// Null is returned in place of an enumerator, so there are no sub-monikers to walk.
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#GetDisplayName(com.dalvinia.com.client.IBindCtx, org.eclipse.swt.internal.ole.win32.IMoniker)
	 */
	@Override
	public String	GetDisplayName(IBindCtx context, IMoniker to_left)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.GetDisplayName, bc=" + context + ", pmkToLeft=" + to_left);
		}
		// The name shown for this moniker is the URL given at construction, so the browser reports
		// the transaction's own address.
		return _url;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#GetTimeOfLastChange(com.dalvinia.com.client.IBindCtx, org.eclipse.swt.internal.ole.win32.IMoniker)
	 */
	@Override
	public long	GetTimeOfLastChange(IBindCtx bind_context, IMoniker to_left)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.GetTimeOfLastChange");
		}
		return -1L; // No time of last change available
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#Inverse()
	 */
	@Override
	public Moniker	Inverse()
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.Inverse");
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#IsRunning(com.dalvinia.com.client.IBindCtx, org.eclipse.swt.internal.ole.win32.IMoniker, org.eclipse.swt.internal.ole.win32.IMoniker)
	 */
	@Override
	public boolean	IsRunning(IBindCtx binding_context, IMoniker to_left, IMoniker newly_running)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.IsRunning");
		}
		// Reported as never running, so callers do not look for a running instance of it.
		return false;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#ParseDisplayName(com.dalvinia.com.client.IBindCtx, org.eclipse.swt.internal.ole.win32.IMoniker, java.lang.String, com.dalvinia.com.LPLONG, com.dalvinia.com.server.PMoniker)
	 */
	@Override
	public int	ParseDisplayName(IBindCtx bind_context, IMoniker to_left, String display_name, LPLONG cchEaten, PMoniker result)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.ParseDisplayName");
		}
		return COM.E_NOTIMPL;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#RelativePathTo(org.eclipse.swt.internal.ole.win32.IMoniker, com.dalvinia.com.server.PMoniker)
	 */
	@Override
	public int	RelativePathTo(IMoniker new_moniker, PMoniker prefix_moniker)
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.RelativePathTo");
		}
		return COM.E_NOTIMPL;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#GetClassID()
	 */
	@Override
	public GUID	GetClassID()
	{
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.GetClassID");
		}
		// Every instance reports the same class GUID, parsed once into the static field at class
		// load.
		return TRANSACTION_MONIKER_RIID;
	}
	/**
	 * Full URL of the request, as built by createResponseMoniker.
	 */
	private final String 	_url;
	/**
	 * Message whose content is streamed out by BindToStorage; never null once constructed.
	 */
	private final BaseMessage 	_message;
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.AbstractMoniker#GetComparisonData(int)
	 */
	@Override
	public byte[]	GetComparisonData(int max_size)
	{
		// Returning null means no comparison data is offered for this moniker.
		if (DEBUG_MONIKER)
		{
			Debug.log.out("TransactionMoniker.GetComparisonData");	 
		}
		// No comparison data is provided
		return null;
	}
	/**
	 * @param transaction_details Transaction selection
	 * @return new Moniker to use to render response in the OLE control
	 */
	public static TransactionMoniker	createResponseMoniker(iTransactionSelection transaction_details)
	{
		// The transaction's secure flag is passed to getFullURL when building the URL, and the
		// response becomes the message, so a transaction without a response makes the constructor
		// throw NullPointerException.
		return new TransactionMoniker(
			transaction_details.getRequest().getFullURL(transaction_details.getTransaction().isSecure()),
			transaction_details.getResponse());
	}

	/** ClassID to associate with this moniker */
	private static final GUID	TRANSACTION_MONIKER_RIID = CoreOlePlugin.stringToGuid("{B02E5222-1396-499b-B4CA-0B279A286AB0}");
}
