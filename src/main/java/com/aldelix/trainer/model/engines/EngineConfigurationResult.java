/*
 * Wraps one outcome of configuring engines as either a text message or an engine configuration,
 * and turns whole lists of messages or engines into lists of such outcomes. Each constructor fills
 * one field and sets the other to null, so a caller can tell the two kinds apart by which getter
 * returns a non-null value.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds either a message or an engine; the other is always null. validate counts only results that
 * carry an engine.
 */
public class EngineConfigurationResult {

    public EngineConfigurationResult(String message) {

        _message = message;
        _engine = null;
    }

    public EngineConfigurationResult(EngineConfiguration engine) {

        _message = null;
        _engine = engine;
    }

    public String getMessage() {

        return _message;
    }

    public EngineConfiguration getEngineConfiguration() {

        return _engine;
    }

    /**
     * An empty input list gives an empty result.
     */
    public static List<EngineConfigurationResult> fromMessages(List<String> messages) {

        ArrayList<EngineConfigurationResult> result = new ArrayList<EngineConfigurationResult>();
        for (String m : messages) {
            result.add(new EngineConfigurationResult(m));
        }
        return result;
    }

    /**
     * Gives one result per engine, in the input's order, and an empty list gives an empty result.
     */
    public static List<EngineConfigurationResult> fromEngineConfigurations(List<? extends EngineConfiguration> engines) {

        ArrayList<EngineConfigurationResult> result = new ArrayList<EngineConfigurationResult>();
        for (EngineConfiguration e : engines) {
            result.add(new EngineConfigurationResult(e));
        }
        return result;
    }

    /**
     * Both fields are final and set once by a constructor, so a result never changes kind after it
     * is built.
     */
    private final String _message;
    private final EngineConfiguration _engine;
}
