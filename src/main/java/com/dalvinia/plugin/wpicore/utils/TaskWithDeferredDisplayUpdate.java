/*
 * Runs a task like its parent, but passes the handler update to AsyncUpdater with the widget
 * instead of waiting on it through syncExec.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.swt.async.AsyncUpdater;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Widget;

public class TaskWithDeferredDisplayUpdate<V> extends TaskWithDisplayUpdate<V> {

	public TaskWithDeferredDisplayUpdate(Callable<V> task, TaskCompletionHandler<? super V> handler, Widget onDisplay) {
		super(task,handler,onDisplay);
	}
	
	@Override
	protected void updateDisplay(Runnable runAsync) {
		AsyncUpdater.asyncIfNotDisposed(_widget,runAsync);
	}
}
