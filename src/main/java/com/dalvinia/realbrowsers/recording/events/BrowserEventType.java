package com.dalvinia.realbrowsers.recording.events;

/**
 * Constant names are the values name() and valueOf use, so renaming one changes those strings.
 */
public enum BrowserEventType {

	click,
	change,
	keypress,
	onBeforeNavigate, // first event on navigation
	onCommitted, // 2nd event on navigation
	onLoad, // on navigation after onCommitted has been called
	back, //back button pressed
	open_window, close_window, // when a browser window opens or closes
	add_verify,
	httpTransaction
	
}
