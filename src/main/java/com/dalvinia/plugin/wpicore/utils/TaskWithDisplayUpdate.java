/*
 * Runs a task on the calling thread, then passes its result to the handler on the widget's display
 * thread and returns it. Subclasses change only how that update is dispatched.
 */
package com.dalvinia.plugin.wpicore.utils;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Widget;

public class TaskWithDisplayUpdate<V> implements Callable<V> {

	public TaskWithDisplayUpdate(Callable<V> task, TaskCompletionHandler<? super V> handler, Widget onDisplay) {
		Assert.isNotNull(task);
		_task = task;
		Assert.isNotNull(handler);
		_handler = handler;
		Assert.isNotNull(onDisplay);
		_widget = onDisplay;
	}
	
	@Override
	public V call() throws Exception {
		// If the task throws, the exception propagates and the handler is never called.
		final V result = _task.call();
		updateDisplay(
			new Runnable() {
				@Override
				public void run() {
					_handler.handleResult(result);
				}
			});
		return result;
	}

	protected void updateDisplay(Runnable runAsync) {
		_widget.getDisplay().syncExec(runAsync);
	}
	
	private final Callable<V> _task;
	protected final Widget _widget;
	final TaskCompletionHandler<? super V> _handler;
}
