/*
 * Serializes test configuration while leaving out chosen child objects. When a load test result,
 * HTTP test case or HTTP response is written, its parent profile, replays or body is recorded, and
 * when the stream later reaches that exact instance it writes null in its place.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpResponse;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;

public class TestConfigurationTransferStream extends ObjectOutputStream {

    public TestConfigurationTransferStream(OutputStream out) throws IOException {
        super(out);
        // Without this call, ObjectOutputStream never calls replaceObject.
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        // Matching is by identity, so only the recorded instance is dropped, never an equal copy.
        if (_ignored_objects.containsKey(obj)) {
            return null;
        }
        if (obj instanceof LoadtestResult) {
            _ignored_objects.put(((LoadtestResult) obj).getParentProfile(), null);
        } else if (obj instanceof HTTPTestCase) {
            _ignored_objects.put(((HTTPTestCase) obj).getReplays(), null);
        } else if (obj instanceof HttpResponse) {
            _ignored_objects.put(((HttpResponse) obj).getBody(), null);
        }
        return super.replaceObject(obj);
    }

    private final IdentityHashMap<Object, Object> _ignored_objects = new IdentityHashMap<>(500);

}
