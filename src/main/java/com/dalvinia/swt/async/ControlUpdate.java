/*
 * Update target holding optional changes to one Control, a visibility change and a redraw. They
 * are set by the setters before scheduling and applied together in execute.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Control;

class ControlUpdate implements AsyncUpdateTarget {
	ControlUpdate(Control control) {
		if(control == null)
			throw new NullPointerException();
		_control = control;}
	
	public void performRedraw(boolean redraw) {
		_redraw = redraw;}
	
	public void setVisibility(boolean visible) {
		_visibility = visible;}
	
	public void execute() {
		if(_control.isDisposed()) return;
		if(_visibility != null)
			_control.setVisible(_visibility);
		if(_redraw)
			_control.redraw();}
	
	private final Control _control;
	
	/**
	 * Null means leave visibility unchanged; the boxed Boolean keeps that apart from an explicit
	 * false.
	 */
	private volatile Boolean _visibility = null;   // perform a visibility change
	private volatile boolean _redraw     = false;  // performs ctrl.redraw()
}
