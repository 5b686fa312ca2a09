/*
 * Event carrying only the source object whose state changed.
 */
package com.aldelix.util;

import java.util.EventObject;

public class StateChangeEvent extends EventObject {
	
	public StateChangeEvent(Object source) {
		super(source);
	}
}
