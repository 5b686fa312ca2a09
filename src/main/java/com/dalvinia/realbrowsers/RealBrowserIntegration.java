/*
 * Routes a request path and its payload to the handlers registered for the message type named in
 * that path. The constructor builds the handler map and registers one handler for each of the
 * three message types. handleEvent takes the type segment from the path and calls every handler
 * for that type in registration order. It returns the first non-null response, or a FAIL response
 * when nothing answers. A single shared instance is created when the class loads.
 */
package com.dalvinia.realbrowsers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealBrowserIntegration {
	
	//  -----========== Statics ==========-----
	private static final boolean DEBUG_RBI = DebugProperties.getDebugState("RBI.debug");
	
	public static RealBrowserIntegration getInstance() {
		return INSTANCE;
	}
	
	public RealBrowserIntegration() {
		// The map must exist before the addListener calls below, which read it without a null
		// check.
		HANDLERS = new HashMap<RBIMessageType, ArrayList<RealBrowserMessageHandler>>();
		// The extension's recording status queries, HTTP transactions and navigation page breaks.
		addListener(RBIMessageType.RecordingStatus, new RecordingStatusHandler());
		addListener(RBIMessageType.HttpTransaction, new BrowserHttpTransactionHandler());
		addListener(RBIMessageType.BrowserEvent, new NavigationPageBreakHandler());
	}
	
	public RBIMessageResponse handleEvent(String url_path, String data) { 
		RBIMessageResponse response = null;

		if (DEBUG_RBI) {
			Debug.log.out("═══ [RBI-ROUTING] handleEvent Called ═══");
			Debug.log.out("[RBI-ROUTING] Path: " + url_path);
			Debug.log.out("[RBI-ROUTING] Data Length: " + (data != null ? data.length() : "null") + " characters");
			Debug.log.out("═══════════════════════════════════════");
		}

		// Extract message type from path like "/rbi/be/..." to get "be"
		Pattern pattern = Pattern.compile("/rbi/([a-zA-Z0-9_]+)/");
		Matcher matcher = pattern.matcher(url_path);
				
		if (matcher.find()) {
			RBIMessageType event_type = RBIMessageType.getTypeForPath(matcher.group(1));
			if (event_type != null) {
				ArrayList<RealBrowserMessageHandler> list = HANDLERS.get(event_type);
				if (list == null) {
					// A type with no registered list returns null, unlike the FAIL returned for an
					// unmatched path.
					return null;
				}
				boolean handler_found = false;
				for (int i = 0; i < list.size(); i++) {
					try {
						handler_found = true;
						RealBrowserMessageHandler handler = list.get(i);
						// Every handler runs even after one has answered. Only the first non-null
						// response is kept, and later ones are just logged.
						RBIMessageResponse this_response = handler.processEvent(url_path, data);
						if (this_response != null) {
							if (response == null) 
								response = this_response;
							else 
								Debug.log.out("RealBrowserIntegration.handleEvent() - have multiple responses to return! This is not good.");
						}
					}
					catch (Exception ex) {
						Debug.log.out("RealBrowserIntegration.handleEvent() - exception handling " + url_path + ": ", ex);
						// A throwing handler still counts as an answer: OK is stored if nothing is
						// held yet, so a later handler's response is then logged rather than
						// returned.
						if (response == null) 
							response = new RBIMessageResponse("OK");
					}
				}
				// When every handler returns null without throwing, control falls through to FAIL.
				if (response != null) {
					return response;
				}
			}
		}
		
		// Didn't find any handlers
		Debug.log.out("RealBrowserIntegration.handleEvent() - no handler registered for path: " + url_path);
		return new RBIMessageResponse("FAIL");
	}


	// ========================
	// Instance Variables
	private static final RealBrowserIntegration INSTANCE = new RealBrowserIntegration();
	
	/**
	 * mapping of listeners by message type
	 */
	private static Map<RBIMessageType, ArrayList<RealBrowserMessageHandler>> HANDLERS;
	
	/**
	 * Handlers for a type run in the order added, and adding the same handler twice makes it run
	 * twice.
	 */
	public void addListener(RBIMessageType type, RealBrowserMessageHandler handler) {
		ArrayList<RealBrowserMessageHandler> list = HANDLERS.get(type);
		if (list == null) {
			list = new ArrayList<RealBrowserMessageHandler>();
			HANDLERS.put(type, list);
		}
		list.add(handler);
	}
}
