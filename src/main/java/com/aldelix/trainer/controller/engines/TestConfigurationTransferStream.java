/*
 * Serializes a test configuration while dropping heavy sub-objects: each LoadtestResult's parent
 * profile, each HTTPTestCase's replays and each HttpResponse's body are written as null. The
 * stream sees a container in replaceObject before its fields, records the child to skip, and nulls
 * it out when the child comes through later.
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
        // Without this call ObjectOutputStream never invokes replaceObject, and nothing would be
        // dropped.
        enableReplaceObject(true);}
    
    /**
     *  {@inheritDoc}
     */
    @Override
    protected Object replaceObject(Object obj) throws IOException {
        
        // The IdentityHashMap matches by reference, so only the exact recorded instances are
        // skipped, not equal copies.
        if(_ignored_objects.containsKey(obj)){
            return null;
            
        } else if (obj instanceof LoadtestResult){
            _ignored_objects.put(((LoadtestResult)obj).getParentProfile(), null);
        
        } else if (obj instanceof HTTPTestCase){
            _ignored_objects.put(((HTTPTestCase)obj).getReplays(), null);
            
        } else if (obj instanceof HttpResponse) {
            _ignored_objects.put(((HttpResponse)obj).getBody(), null);
            
        }
        
        return super.replaceObject(obj);
    }
    
    
    //Proxy methods
    
    @Override
    protected void writeObjectOverride(Object obj) throws IOException {
        super.writeObjectOverride(obj);
    }
    
    @Override
    public void writeUnshared(Object obj) throws IOException {
        super.writeUnshared(obj);
    }

    
    
    //Data
    
    private final IdentityHashMap<Object,Object> _ignored_objects = new IdentityHashMap<Object, Object>(500);
}
