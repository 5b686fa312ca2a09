package com.dalvinia.javascript;

import com.dalvinia.javascript.wrappers.JswResponse;
import com.dalvinia.javascript.wrappers.JswUserState;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

public class ExtractorScript extends VUScript implements Serializable {
	
	protected ExtractorScript() {}

	public ExtractorScript(String name, String script_text) {
		super(name, script_text);
	}
	
	/**
	 * Runs the script's extract function for an HTTP response. The script gets the response
	 * and the state of the virtual user as arguments.
	 * 
	 * @param response 
	 * 		The response received for the HTTP action that just completed
	 * @param user_state 
	 * 		The virtual user that has been running the test script
	 * @return
	 * 		The value returned by the script function
	 */
	public Object extract(HttpResponse response, UserState user_state) {
		// The response and user state reach the script in this order, each in its script wrapper.
		Object[] params = { new JswResponse(response), new JswUserState(user_state) };
		// If the script defines no extract function, the lookup throws IllegalArgumentException.
		return callFunction("extract", params);
	}
	
	static final long serialVersionUID = 6817805126861541916L;
}
