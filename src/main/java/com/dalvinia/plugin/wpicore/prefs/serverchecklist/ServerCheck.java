/*
 * Holds one server check row: its id, its long value and its display description.
 */
package com.dalvinia.plugin.wpicore.prefs.serverchecklist;

class ServerCheck {

	public ServerCheck(String id, long value, String description){_id=id;_value=value; _description=description;}

	String _id;
	long _value;
	String _description;
	
}
