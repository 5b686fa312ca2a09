/*
 * Builds TransactionProtocol instances that all share one ContentRequestIntercept, either
 * aggregated inside an outer COM object or standalone. It also registers and unregisters this
 * factory's class-factory interface with an internet session for both the http and https schemes.
 * Each of registerHandler and deregisterHandler queries the class-factory interface once, uses it
 * for both schemes, then releases it.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.client.IInternetSession;
import com.dalvinia.com.server.ClassFactory;
import com.dalvinia.com.server.InterfaceDefinition;
import com.dalvinia.com.server.MethodTable;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;
import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.coreole.protocols.BaseProtocolFactory;
import com.dalvinia.plugin.wpicore.content.ContentRequestIntercept;

import org.eclipse.swt.internal.ole.win32.IUnknown;

public class TransactionProtocolFactory extends BaseProtocolFactory {

	public TransactionProtocolFactory(ContentRequestIntercept intercept) {
		_intercept = intercept;
	}
	
	@Override
	protected BaseProtocol createAggregateProtocol(IUnknown outer_unknown) {
		return new TransactionProtocol(outer_unknown, _intercept);
	}
	
	@Override
	protected BaseProtocol createProtocol() {
		return new TransactionProtocol(_intercept);
	}
	
	/**
	 * Both schemes are registered with the same class-factory reference. The result codes are only
	 * logged, so a failure for http does not stop the https registration. The final Release
	 * balances the reference taken by QueryInterface.
	 */
	void registerHandler(IInternetSession session) {
		MethodTable my_class_factory = QueryInterface(ClassFactory.DEFINITION);
		int hr = session.RegisterNameSpace(my_class_factory, HANDLER_REFCLSID, "http", null);
		if (DEBUG_TXN_PROTOCOL)
			Debug.log.out("TransactionProtocolFactory.registerHandler - http protocol registered: "+CoreOlePlugin.lookupComError(hr));
		
		hr = session.RegisterNameSpace(my_class_factory, HANDLER_REFCLSID, "https", null);
		if (DEBUG_TXN_PROTOCOL)
			Debug.log.out("TransactionProtocolFactory.registerHandler - https protocol registered: "+CoreOlePlugin.lookupComError(hr));
		
		my_class_factory.Release();
	}

	void deregisterHandler(IInternetSession session) {
		MethodTable my_class_factory = QueryInterface(ClassFactory.DEFINITION);
		int hr = session.UnregisterNameSpace(my_class_factory, "http");
		if (DEBUG_TXN_PROTOCOL)
			Debug.log.out("TransactionProtocolFactory.deregisterHandler - http protocol deregistered: "+CoreOlePlugin.lookupComError(hr));

		hr = session.UnregisterNameSpace(my_class_factory, "https");
		if (DEBUG_TXN_PROTOCOL)
			Debug.log.out("TransactionProtocolFactory.deregisterHandler - https protocol deregistered: "+CoreOlePlugin.lookupComError(hr));

		my_class_factory.Release();
	}
	
	private final ContentRequestIntercept _intercept;

	public static final InterfaceDefinition<TransactionProtocolFactory> DEFINITION = 
			new InterfaceDefinition<TransactionProtocolFactory>(ClassFactory.DEFINITION, "{5977C2D6-7C46-4598-8D24-FDBD65059B38}");

	/**
	 * Computed once at class load from the interface id in DEFINITION, and passed as the class id
	 * for each namespace registration.
	 */
	private static final int HANDLER_REFCLSID = OleTools.createRefClsId(DEFINITION._riid);
	
	/**
	 * Evaluated once when the class loads. It is true if either the general protocol debug flag or
	 * this named debug property is set. TransactionProtocol reads it to decide whether to log.
	 */
	public static boolean DEBUG_TXN_PROTOCOL = DEBUG_PROTOCOL || DebugProperties.getDebugState("CoreOle.Debug_Txn_Protocol");
}
