/*
 * Names the browser message kinds, each tied to a short path segment used for lookup.
 */
package com.dalvinia.realbrowsers;

public enum RBIMessageType {
	
	BrowserEvent ("be"),
	HttpTransaction ("ht"),
	RecordingStatus ("rs");
	
	
	private RBIMessageType(String path) {
		_path = path;
	}
	
	public String getPath() {
		return _path;
	}
	
	public static RBIMessageType getTypeForPath(String path) {
		for (RBIMessageType type : values()) {
			if (type.getPath().equals(path))
				return type;
		}
		// An unknown or null segment matches no type and yields null.
		return null;
	}
	
	// ==============
	// Instance Variables
	private String _path;
}
