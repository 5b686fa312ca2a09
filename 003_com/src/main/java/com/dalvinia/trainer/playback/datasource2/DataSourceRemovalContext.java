/*
 * Carries the recorded request through a removal pass and hands out two initializers, tagged with
 * the Recorded and Automatic authors, each built on first request and reused afterwards.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;

/**
 * Context used while removing regions of a recorded request.
 * 
 * */
public class DataSourceRemovalContext {

	public DataSourceRemovalContext( HttpRequest request ) {
		if (request == null) {
			throw new NullPointerException( "request" );
		}
		_request = request;
	}

	public HttpRequest getRecordedRequest() {
		return _request;
	}

	public DataSourceInitializer getRecordedValueInitializer() {
		// Built once per context, so every source created from this initializer shares the same
		// meta data object and edit date.
		if (_recorded_value_initializer == null) {
			_recorded_value_initializer
					= DataSourceInitializer.createNewContext( AutomatedDataSourceAuthor.Recorded );
		}
		return _recorded_value_initializer;
	}

	public DataSourceInitializer getAutomatedDataSourceInitializer() {
		if (_auto_value_initializer == null) {
			_auto_value_initializer = DataSourceInitializer.createAutomaticContext();
		}
		return _auto_value_initializer;
	}

	private DataSourceInitializer _recorded_value_initializer;
	private DataSourceInitializer _auto_value_initializer;
	private final HttpRequest _request;
}
