package com.aldelix.trainer.controller.engines;

import com.dalvinia.filing.PreparedObjectSerializer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 *  Serializes the data needed to initialize a new test on the load engine,
 * stripping out unneeded fields via TestConfigurationTransferStream.
 * 
 */
public class TestConfigurationTransferrer extends PreparedObjectSerializer<EngineConfigurationData> {
    

    /**
     * Creates a transferrer that can be used to restore the serialized object.
     * Call this class's PreparedObjectSerializer methods to accomplish this.
     */
    public TestConfigurationTransferrer(){}
    

    /**
     * Creates a transferrer with the passed in object.
     * Call this class's PreparedObjectSerializer methods to serialize the passed in object.
     */
    public TestConfigurationTransferrer(EngineConfigurationData test){
        // The object to serialize; the no-argument constructor is used for restoring instead.
        super(test);
    }
    

    @Override
    protected ObjectOutputStream getObjectSerializer(OutputStream out) throws IOException{
        // Routes serialization through the stripping stream, so the parent profile, replay lists
        // and response bodies are not sent.
        return new TestConfigurationTransferStream(out);
    }
    
    
    
    private static final long serialVersionUID = 1058520893110170207L;
}
