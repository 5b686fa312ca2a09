/*
 * Builds a value on first get by running the factory on the display's UI thread and caches it;
 * peek returns the cache, or null, without building it.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.util.SimpleCallable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;

public class LazyUIObject<O> {

	public LazyUIObject(SimpleCallable<O> factory) {
		this(Display.getCurrent(),factory);
	}

	public LazyUIObject(Display display, SimpleCallable<O> factory) {
		Assert.isNotNull(display);
		_display = display;
		Assert.isNotNull(factory);
		_factory = factory;
	}

	public O get() {
		if (_value == null) {
			_display.syncExec(new Runnable(){
				@Override
				public void run() {
					// Rechecked because two threads may both see null and queue this runnable;
					// only the first one creates the value.
					if (_value == null) _value = _factory.call();
				}
			});
		}
		return _value;
	}

	public O peek() { return _value; }

	volatile O _value;
	final SimpleCallable<O> _factory; 
	private final Display _display;
}
