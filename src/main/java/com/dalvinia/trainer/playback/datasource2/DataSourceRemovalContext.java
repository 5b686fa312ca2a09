/*
 * Describes the removal of a value from a recorded HTTP request and hands out initializers for the
 * data sources that take its place. Each of the two initializers is made on first request and
 * reused for the life of the context.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

public class DataSourceRemovalContext {
    public DataSourceRemovalContext(HttpRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        _request = request;
    }

    public static DataSourceRemovalContext fromFieldFacade(FieldFacade ff) {
        // Only request field facades carry a request; any other facade yields null rather than a
        // context.
        if (ff instanceof HttpRequestFieldFacade) {
            return new DataSourceRemovalContext(((HttpRequestFieldFacade) ff).getMessage());
        } else {
            return null;
        }
    }

    /**
     * The request that is used by the value that is removed.
     *
     * @return message with value
     */
    public HttpRequest getRecordedRequest() {
        return _request;
    }

    public DataSourceInitializer getRecordedValueInitializer() {
        if (_recorded_value_initializer == null) {
            // New sources are marked as Recorded rather than Automatic.
            _recorded_value_initializer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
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
