package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

/**
 * Serializable log event. The elapsed time is not a constructor argument, so it stays 0 until
 * setElapsedTime is called.
 */
public class BrowserTestcaseEvent implements Serializable {
    // Constructor
    public BrowserTestcaseEvent(BrowserTestcaseEventType type) {
        _type = type;
        _additional_message = null;
    }

    public BrowserTestcaseEvent(BrowserTestcaseEventType type, String additional_messsage) {
        _type = type;
        _additional_message = additional_messsage;
    }

    // Public interface

    /**
     * @return The elapsed time recorded for this event.
     */
    public long getElapsedTime() {
        return _event_time;
    }

    /**
     * @param elapsed_time The elapsed time to record for this event.
     */
    public void setElapsedTime(long elapsed_time) {
        _event_time = elapsed_time;
    }

    /**
     * @return A representation of this event understandable to the user.
     */
    public final String getHumanReadableDescription() {
        // Subclasses change only the base part through getBaseMessage(). The ": " suffix is
        // appended only when an additional message was given.
        String description = getBaseMessage();
        if(_additional_message != null) {
            description += ": " + _additional_message;
        }
        return description;
    }

    public BrowserTestcaseEventType getType() {
        return _type;
    }

    // Overridable by subclasses
    protected String getBaseMessage() {
        // The text key is built from the enum constant name, so renaming a constant changes which
        // text is shown.
        return TextFactory.getText("BrowserTestcaseEvent." + _type.name());
    }

    // Fields
    private final BrowserTestcaseEventType _type;
    private final String _additional_message;
    private long _event_time;

    // Serialization
    private static final long serialVersionUID = 2365037926260885100L;
}
