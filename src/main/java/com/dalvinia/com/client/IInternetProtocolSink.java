package com.dalvinia.com.client;

import com.dalvinia.com.server.Internet;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IInternetProtocolSink interface pointer, through which a pluggable protocol reports
 * its progress, data and result. Slots: IUnknown 0-2, Switch 3, ReportProgress 4, ReportData 5,
 * ReportResult 6.
 */
public class IInternetProtocolSink extends IUnknown
{
	public static final int BSCF_FIRSTDATANOTIFICATION = Internet.BSCF_FIRSTDATANOTIFICATION;
	public static final int BSCF_INTERMEDIATEDATANOTIFICATION = Internet.BSCF_INTERMEDIATEDATANOTIFICATION;
	public static final int BSCF_LASTDATANOTIFICATION = Internet.BSCF_LASTDATANOTIFICATION;
	public static final int BSCF_DATAFULLYAVAILABLE = Internet.BSCF_DATAFULLYAVAILABLE;
	public static final int BSCF_AVAILABLEDATASIZEUNKNOWN = Internet.BSCF_AVAILABLEDATASIZEUNKNOWN;

	public static final int BINDSTATUS_FINDINGRESOURCE = Internet.BINDSTATUS_FINDINGRESOURCE;
	public static final int BINDSTATUS_CONNECTING = Internet.BINDSTATUS_CONNECTING;
	public static final int BINDSTATUS_REDIRECTING = Internet.BINDSTATUS_REDIRECTING;
	public static final int BINDSTATUS_BEGINDOWNLOADDATA = Internet.BINDSTATUS_BEGINDOWNLOADDATA;
	public static final int BINDSTATUS_DOWNLOADINGDATA = Internet.BINDSTATUS_DOWNLOADINGDATA;
	public static final int BINDSTATUS_ENDDOWNLOADDATA = Internet.BINDSTATUS_ENDDOWNLOADDATA;
	public static final int BINDSTATUS_USINGCACHEDCOPY = Internet.BINDSTATUS_USINGCACHEDCOPY;
	public static final int BINDSTATUS_SENDINGREQUEST = Internet.BINDSTATUS_SENDINGREQUEST;
	public static final int BINDSTATUS_CLASSIDAVAILABLE = Internet.BINDSTATUS_CLASSIDAVAILABLE;
	public static final int BINDSTATUS_MIMETYPEAVAILABLE = Internet.BINDSTATUS_MIMETYPEAVAILABLE;
	public static final int BINDSTATUS_CACHEFILENAMEAVAILABLE = Internet.BINDSTATUS_CACHEFILENAMEAVAILABLE;
	public static final int BINDSTATUS_ENCODING = Internet.BINDSTATUS_ENCODING;
	public static final int BINDSTATUS_VERIFIEDMIMETYPEAVAILABLE = Internet.BINDSTATUS_VERIFIEDMIMETYPEAVAILABLE;
	public static final int BINDSTATUS_RAWMIMETYPE = Internet.BINDSTATUS_RAWMIMETYPE;

	public IInternetProtocolSink(int address)
	{
		super(address);
	}

	public int ReportProgress(int ulStatusCode, String szStatusText)
	{
		final int text = OleTools.toLPOLESTR(szStatusText);
		try
		{
			return COM.VtblCall(4, getAddress(), ulStatusCode, text);
		}
		finally
		{
			COM.CoTaskMemFree(text);
		}
	}

	public int ReportData(int grfBSCF, int ulProgress, int ulProgressMax)
	{
		return COM.VtblCall(5, getAddress(), grfBSCF, ulProgress, ulProgressMax);
	}

	public int ReportResult(int hrResult, int dwError, String szResult)
	{
		final int text = OleTools.toLPOLESTR(szResult);
		try
		{
			return COM.VtblCall(6, getAddress(), hrResult, dwError, text);
		}
		finally
		{
			COM.CoTaskMemFree(text);
		}
	}
}
