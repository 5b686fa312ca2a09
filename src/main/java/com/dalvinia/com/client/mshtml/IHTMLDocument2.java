package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLDocument2 interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch, slot 7
 * to IHTMLDocument.
 */
public class IHTMLDocument2 extends IHTMLDocument
{
	public IHTMLDocument2(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLDocument2 = CoreOlePlugin.stringToGuid("{332c4425-26cb-11d0-b483-00c04fd90119}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDocument2 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDocument2);
		return instance != 0 ? new IHTMLDocument2(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLDocument2 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDocument2, rc));
		return rc[0] != 0 ? new IHTMLDocument2(rc[0]) : null;
	}

	public IHTMLElementCollection getAll() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public IHTMLElement getBody() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	public IHTMLElement getActiveElement() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	public IHTMLElementCollection getImages() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public IHTMLElementCollection getApplets() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public IHTMLElementCollection getLinks() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public IHTMLElementCollection getForms() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public IHTMLElementCollection getAnchors() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(15, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setTitle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(16, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getTitle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(17, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public IHTMLElementCollection getScripts() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(18, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public String getReadyState() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(22, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public IHTMLElementCollection getEmbeds() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(24, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public IHTMLElementCollection getPlugins() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
	}

	public String getReferrer() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(36, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getLastModified() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(38, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setURL(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(39, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getURL() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(40, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setDomain(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(41, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getDomain() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(42, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setCookie(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(43, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getCookie() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(44, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setDefaultCharset(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(49, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getDefaultCharset() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(50, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getMimeType() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(51, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getFileSize() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(52, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getFileCreatedDate() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(53, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getFileModifiedDate() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(54, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getFileUpdatedDate() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(55, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getSecurity() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(56, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getProtocol() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(57, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getNameProp() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(58, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int close()
	{
		return COM.VtblCall(62, getAddress());
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int clear()
	{
		return COM.VtblCall(63, getAddress());
	}

	public boolean queryCommandSupported(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(64, getAddress(), bstr, rc));
			return (rc[0] & 0xffff) != 0;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandEnabled(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(65, getAddress(), bstr, rc));
			return (rc[0] & 0xffff) != 0;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandState(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(66, getAddress(), bstr, rc));
			return (rc[0] & 0xffff) != 0;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandIndeterm(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(67, getAddress(), bstr, rc));
			return (rc[0] & 0xffff) != 0;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String queryCommandText(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(68, getAddress(), bstr, rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			COM.SysFreeString(rc[0]);
			COM.SysFreeString(bstr);
		}
	}

	public boolean execCommandShowHelp(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(71, getAddress(), bstr, rc));
			return (rc[0] & 0xffff) != 0;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLElement createElement(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(72, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLWindow2 getParentWindow() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(108, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLWindow2(rc[0]) : null;
	}

	public String TOSTRING() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(114, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public IHTMLElement elementFromPoint(int x, int y) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(107, getAddress(), x, y, rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}
}
