/*
 * Logs which value a data source produced for a step, keeping both as strings so the event
 * serializes without the DataSource.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;

public class DatasourceResolvedEvent extends BrowserTestcaseStepEvent {
    public DatasourceResolvedEvent(Step step, DataSource source, String value) {
        super(BrowserTestcaseStepEventType.DatasourceResolved, step);
        // Only the source's toString text is kept, not the object.
        _source = source.toString();
        _value = value;
    }

    public String getBaseMessage() {
        return TextFactory.getText("BrowserTestcaseStepEvent.DatasourceResolved", _source, _value);
    }

    // Serialization
    private static final long serialVersionUID = 7845674644265738204L;

    // Fields
    private String _source;
    private String _value;
}
