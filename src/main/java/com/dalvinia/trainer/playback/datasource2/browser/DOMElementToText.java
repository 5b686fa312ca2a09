package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Which text of a page element an {@link ElementLocatorDataSource} yields, such as the element's
 * text or one of its attributes.
 */
public interface DOMElementToText
{
    /**
     * Adds the data sources this reads to data_sources.
     */
    void getDatasources(Collection<DataSource<RealBrowser>> data_sources);

    /**
     * @return this with its data sources replaced as references says.
     */
    DOMElementToText replaceReferences(DataSourceReplacementContext<RealBrowser> references);

    /**
     * @return the text of element.
     */
    String getText(SteppedTestcaseExecutionContext context, DOMElement element) throws TestcaseFailure;
}
