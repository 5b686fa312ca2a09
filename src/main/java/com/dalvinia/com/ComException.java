package com.dalvinia.com;

import com.dalvinia.coreole.CoreOlePlugin;

/**
 * Thrown when a COM call returns a failing HRESULT.
 */
public class ComException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ComException(int hresult)
	{
		super(String.valueOf(CoreOlePlugin.lookupComError(hresult)));
		_hresult = hresult;
	}

	/**
	 * @return the failing HRESULT of the call
	 */
	public int getHResult()
	{
		return _hresult;
	}

	private final int _hresult;
}
