package com.dalvinia.plugin.wpicore.utils;

/**
 * Receives, on the display thread, the value a background task computed.
 */
public interface TaskCompletionHandler<V> {

	public void handleResult(V task_value);
}
