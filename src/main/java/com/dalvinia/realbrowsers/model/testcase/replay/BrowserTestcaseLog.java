/*
 * Holds one replay log of a given type as bytes, turning text into bytes and back with the
 * platform default charset.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import java.io.Serializable;

public class BrowserTestcaseLog implements Serializable {
    // Constructor
    public BrowserTestcaseLog(BrowserTestcaseReplayLogType type, String log) {
        _type = type;
        _content = log.getBytes();
    }
    /**
     * Leaves _content null for a subclass to fill, since toString reads it.
     */
    protected BrowserTestcaseLog(BrowserTestcaseReplayLogType type) {
        _type = type;
    }

    // Public interface
    public String toString() {
        return new String(_content);
    }

    public BrowserTestcaseReplayLogType getType() {
        return _type;
    }

    // Fields
    private BrowserTestcaseReplayLogType _type;
    protected byte[] _content;

    // Serialization
    private static final long serialVersionUID = -1188866363003340592L;
}
