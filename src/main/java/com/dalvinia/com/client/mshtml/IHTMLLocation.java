package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLLocation pointer. Each property has a put at an odd slot and a get at the next
 * even slot, starting with href at 7 and 8 and ending with hash at 21 and 22.
 */
public class IHTMLLocation extends IDispatch {

	public IHTMLLocation(int pUnknown) {
		super(pUnknown);
	}

	/**
	 * Sets the entire URL of the Web location.
	 * 
	 * @param href
	 * 
	 * @VsProperty href
	 * @UnmanagedProperty put_href
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setHref(String href) {
		// The caller owns this BSTR. It is freed in finally even when the put fails, and the
		// HRESULT is returned for the caller to check.
		int bstrVal = OleTools.toBSTR(href);
		try {
			return COM.VtblCall(7, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the href of the current Web location.
	 * 
	 * @retval The href of the current Web location. This is identical to the
	 *         href property of the Navigator Object Model anchor and area
	 *         objects.
	 * 
	 * @VsProperty href
	 * @UnmanagedProperty get_href
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getHref() throws ComException {
		// Starts at 0 so the finally block frees nothing if the call fails before writing a
		// string.
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(8, this.getAddress(), rc) );
			// Conversion finishes before finally frees the BSTR, so the String remains valid.
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the protocol portion of the URL of the Web location.
	 * 
	 * @param protocol
	 * 
	 * @VsProperty protocol
	 * @UnmanagedProperty put_protocol
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setProtocol(String protocol) {
		// Same ownership rule as setHref: the BSTR is allocated here and freed here.
		int bstrVal = OleTools.toBSTR(protocol);
		try {
			return COM.VtblCall(9, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the protocol portion of the URL of the current Web location.
	 * 
	 * @retval The protocol portion of the URL of the current Web location,
	 *         including the ":".
	 * 
	 * @VsProperty protocol
	 * @UnmanagedProperty get_protocol
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getProtocol() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(10, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the host portion of the URL of the Web location.
	 * 
	 * @param host
	 * 
	 * @VsProperty host
	 * @UnmanagedProperty put_host
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setHost(String host) {
		int bstrVal = OleTools.toBSTR(host);
		try {
			return COM.VtblCall(11, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the host portion of the URL of the current Web location,
	 * including the port (optional).
	 * 
	 * @retval The host portion of the URL of the current Web location,
	 *         including the port (optional).
	 * 
	 * @VsProperty host
	 * @UnmanagedProperty get_host
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getHost() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(12, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the hostname portion of the URL of the Web location.
	 * 
	 * @param hostname
	 * 
	 * @VsProperty hostname
	 * @UnmanagedProperty put_hostname
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setHostname(String hostname) {
		int bstrVal = OleTools.toBSTR(hostname);
		try {
			return COM.VtblCall(13, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the hostname portion of the URL of the current Web location.
	 * 
	 * @retval The hostname portion of the URL of the current Web location.
	 * 
	 * @VsProperty hostname
	 * @UnmanagedProperty get_hostname
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getHostname() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(14, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the port portion of the URL of the Web location.
	 * 
	 * @param port
	 * 
	 * @VsProperty port
	 * @UnmanagedProperty put_port
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setPort(String port) {
		// The port is passed as a string, not a number, so for example "8080" goes through a BSTR.
		int bstrVal = OleTools.toBSTR(port);
		try {
			return COM.VtblCall(15, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the port portion of the URL of the current Web location.
	 * 
	 * @retval The port portion of the URL of the current Web location.
	 * 
	 * @VsProperty port
	 * @UnmanagedProperty get_port
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getPort() throws ComException {
		// Port comes back as a string as well. An empty result is returned as whatever fromBSTR
		// makes of it.
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(16, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the pathname portion of the URL of the Web location.
	 * 
	 * @param pathname
	 * 
	 * @VsProperty pathname
	 * @UnmanagedProperty put_pathname
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setPathname(String pathname) {
		int bstrVal = OleTools.toBSTR(pathname);
		try {
			return COM.VtblCall(17, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the pathname portion of the URL of the current Web location.
	 * 
	 * @retval The pathname portion of the URL of the current Web location.
	 * 
	 * @VsProperty pathname
	 * @UnmanagedProperty get_pathname
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getPathname() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(18, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the search portion of the URL of the Web location.
	 * 
	 * @param search
	 * 
	 * @VsProperty search
	 * @UnmanagedProperty put_search
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setSearch(String search) {
		int bstrVal = OleTools.toBSTR(search);
		try {
			return COM.VtblCall(19, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the search portion of the URL of the current Web location.
	 * 
	 * @retval The search portion of the URL of the current Web location.
	 * 
	 * @VsProperty search
	 * @UnmanagedProperty get_search
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getSearch() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(20, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Sets the anchor portion of the URL of the Web location.
	 * 
	 * @param hash
	 * 
	 * @VsProperty hash
	 * @UnmanagedProperty put_hash
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int setHash(String hash) {
		int bstrVal = OleTools.toBSTR(hash);
		try {
			return COM.VtblCall(21, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Retrieves the anchor portion of the URL of the current Web location.
	 * 
	 * @retval The anchor portion of the URL of the current Web location.
	 * 
	 * @VsProperty hash
	 * @UnmanagedProperty get_hash
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String getHash() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess( COM.VtblCall(22, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Replaces the document from the place it is passed in as a parameter.
	 * 
	 * @param url
	 * @retval S_OK if successful, or an error value otherwise.
	 * 
	 * @UnmanagedMethod replace
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int replace(String url) {
		// Slot 23 sits between hash and replace and is not wrapped, so the index skips to 24.
		int bstrVal = OleTools.toBSTR(url);
		try {
			// A failed navigation is reported only through this returned HRESULT, never as an
			// exception.
			return COM.VtblCall(24, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Loads a new document using the URL.
	 * 
	 * @param url
	 * @retval S_OK if successful, or an error value otherwise.
	 * 
	 * @UnmanagedMethod assign
	 * @UnmanagedInterface IHTMLLocation
	 */
	public int assign(String url) {
		int bstrVal = OleTools.toBSTR(url);
		try {
			// Same contract as replace: the URL BSTR is freed after the call and the raw HRESULT
			// is returned.
			return COM.VtblCall(25, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}
	}

	/**
	 * Fires the toString() method of the document.
	 * 
	 * @retval The string form of the location.
	 * 
	 * @UnmanagedMethod TOSTRING
	 * @UnmanagedInterface IHTMLLocation
	 */
	public String TOSTRING() throws ComException {
		int[] rc = {0};
		try {
			// Slot 26 follows assign at 25. The result is a BSTR owned by the caller and freed
			// below.
			CoreOlePlugin.expectSuccess( COM.VtblCall(26, this.getAddress(), rc) );
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	
	/**
	 * Parsed once, when the class is initialized, and shared by both cast helpers.
	 */
	public final static GUID IID_IHTMLLocation = CoreOlePlugin.stringToGuid("{163BB1E0-6E00-11cf-837A-48DC04C10000}");
	
	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLLocation attemptCast(IUnknown unknown) throws ComException {
		// A zero result means the interface is not available and becomes null.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLLocation);
		return pUnknown != 0 ? new IHTMLLocation(pUnknown) : null;
	}
	
	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLLocation cast(IUnknown unknown) throws ComException {

		// A null input gives null without any COM call.
		if(unknown == null) {
			return null;
		}
		
		final int[] ret = new int[1];	// for OUT values
		// Any failing HRESULT from QueryInterface is passed to expectSuccess instead of becoming
		// null.
		CoreOlePlugin.expectSuccess( unknown.QueryInterface(IID_IHTMLLocation, ret) );

		return ret[0] != 0 ? new IHTMLLocation(ret[0]) : null;
	}
}
