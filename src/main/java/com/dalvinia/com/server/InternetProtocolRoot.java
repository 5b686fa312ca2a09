package com.dalvinia.com.server;

import com.dalvinia.com.client.IInternetBindInfo;
import com.dalvinia.com.client.IInternetProtocolSink;

/**
 * IInternetProtocolRoot: a pluggable protocol handler implemented in Java.
 */
public interface InternetProtocolRoot extends Internet
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Internet.DEFINITION, "{79eac9e3-baf9-11ce-8c82-00aa004ba90b}", 5, 1, 2, 1, 0, 0); //$NON-NLS-1$

	int PI_PARSE_URL = 0x1;
	int PI_FILTER_MODE = 0x2;
	int PI_FORCE_ASYNC = 0x4;
	int PI_USE_WORKERTHREAD = 0x8;
	int PI_MIMEVERIFICATION = 0x10;
	int PI_CLSIDLOOKUP = 0x20;
	int PI_DATAPROGRESS = 0x40;
	int PI_SYNCHRONOUS = 0x80;
	int PI_APARTMENTTHREADED = 0x100;
	int PI_CLASSINSTALL = 0x200;
	int PI_PASSONBINDCTX = 0x2000;
	int PI_NOMIMEHANDLER = 0x8000;
	int PI_LOADAPPDIRECT = 0x4000;
	int PD_FORCE_SWITCH = 0x10000;
	int PI_PREFERDEFAULTHANDLER = 0x20000;

	int Start(String szUrl, IInternetProtocolSink pOIProtSink, IInternetBindInfo pOIBindInfo, int grfPI);

	int Continue(int grfContinueFlags);

	int Abort(int hrReason, int dwOptions);

	int Terminate(int dwOptions);
}
