/*
 * Unchecked exception for failures while replacing data sources, such as a conflicting replacement
 * or a missing removal context.
 */
package com.dalvinia.trainer.playback.datasource2;

public class DataSourceReplacementException extends RuntimeException {
	public DataSourceReplacementException() { }
	public DataSourceReplacementException(String message) { super(message); }
	public DataSourceReplacementException(Throwable ex) { super(ex); }
	public DataSourceReplacementException(String message,Throwable ex) { super(message,ex); }
}
