package com.dalvinia.trainer.playback;

/**
 * One step of a testcase that a virtual user plays, such as a web page.
 */
public interface ITestcaseStep
{
    /**
     * @return the URL the step starts at.
     */
    String getURL();
}
