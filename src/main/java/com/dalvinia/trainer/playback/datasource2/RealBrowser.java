package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.WebDriver;

/**
 * The assembler type of sources that read their value from a real browser during a stepped
 * testcase run.
 */
public interface RealBrowser extends IDataSourceAssembler
{
    /**
     * @return the execution context of the testcase being run.
     */
    SteppedTestcaseExecutionContext getContext();

    /**
     * @return the driver of the virtual user's browser.
     * @throws TestcaseFailure if no browser can be had
     */
    WebDriver getDriver() throws TestcaseFailure;
}
