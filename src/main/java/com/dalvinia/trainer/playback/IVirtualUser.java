package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.io.PrintWriter;

/**
 * A virtual user that plays a testcase on its own thread: an HTTP user or a real-browser user.
 */
public interface IVirtualUser
{
    UserContext getUserContext();

    void setUserContext(UserContext user_context);

    /**
     * @return the step being played now, or null if none.
     */
    ITestcaseStep getCurrentTestcaseStep();

    /**
     * @return the testcase the user plays.
     */
    ITestcase getTestCase();

    /**
     * Ends the user's run and releases what it holds.
     */
    void stop();

    boolean isStopped();

    /**
     * Starts the user's play, or resumes it after a pause.
     */
    void play();

    /**
     * Cuts the current think time short.
     */
    void abortThinkTime();

    boolean isThinking();

    /**
     * @return the thread the user runs on.
     */
    Thread getThread();

    /**
     * @return the stack of the user's thread.
     */
    StackTraceElement[] getStackTrace();

    /**
     * The listener is told of the user's progress from now on.
     */
    void addVUEventListener(VUEventListener listener);

    void removeVUEventListener(VUEventListener listener);

    /**
     * Writes the user's state, indented by tabs, for diagnosis.
     */
    void dumpState(PrintWriter out, int tabs);
}
