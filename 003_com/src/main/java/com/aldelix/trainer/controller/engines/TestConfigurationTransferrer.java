/*
 * Serializes engine configuration data through TestConfigurationTransferStream, so the child
 * objects that stream records are written as null.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.filing.PreparedObjectSerializer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class TestConfigurationTransferrer extends PreparedObjectSerializer<EngineConfigurationData> {

    public TestConfigurationTransferrer() {
    }

    public TestConfigurationTransferrer(EngineConfigurationData config) throws IOException {
        super(config);
    }

    @Override
    protected ObjectOutputStream getObjectSerializer(OutputStream raw_channel) throws IOException {
        // Each call builds a new stream, so its record of skipped objects starts empty.
        return new TestConfigurationTransferStream(raw_channel);
    }

    private static final long serialVersionUID = 1058520893110170207L;

}
