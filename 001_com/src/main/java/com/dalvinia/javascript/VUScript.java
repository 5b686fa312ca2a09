package com.dalvinia.javascript;

import com.dalvinia.net.http.UserState;

import java.util.Map;

/**
 * Script for virtual users; checks for optional script functions at run time
 * instead of declaring them in the Script base class.
 */
public class VUScript extends Script {
	
	protected VUScript() {}
	
	public VUScript(String name, String script_text) {
		super(name, script_text);
	}
	
	/***
	 * Init the script for use of referencing the UserState in user defined functions
	 * @param us user state that receives the example variables returned by the script
	 */
	public void initUserState(UserState us) {
		// The function receives one placeholder argument. Only a java.util.Map result is read,
		// and any other result is ignored.
		Object[] obs = { "abc" };
		
		if (!hasFunction("getExampleUserstateVariables")){
			return;
		}

		Object o = callFunction("getExampleUserstateVariables", obs);
		if (o instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) o;
			for (Object hnk : map.keySet()) {
				// Keys and values are stored as text bytes in the platform default charset.
				us.setVariable(hnk.toString(), map.get(hnk).toString().getBytes());
			}
		}
	}
}
