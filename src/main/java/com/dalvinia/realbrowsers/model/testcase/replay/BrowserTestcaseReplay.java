/*
 * Records one replay of a stepped testcase as a map of logs keyed by type plus a list of errors.
 * The map starts with a Testcase execution log, and a listener on the virtual user feeds the error
 * list. getTestcaseLog casts the Testcase entry, so that entry must stay a
 * BrowserTestcaseExecutionLog if addLog replaces it.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.trainer.playback.BaseVUListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowserTestcaseReplay implements Serializable {
    public BrowserTestcaseReplay(SteppedBrowserVirtualUser vuser) {
        BrowserTestcaseExecutionLog testcase_log = new BrowserTestcaseExecutionLog();
        _logs.put(BrowserTestcaseReplayLogType.Testcase, testcase_log);
        // Errors the virtual user records from this point on are appended through addError.
        vuser.addVUEventListener(new BaseVUListener() {
            public void errorRecorded(Error error) {
                BrowserTestcaseReplay.this.addError(error);
            }
        });
    }

    public void addLog(BrowserTestcaseLog log) {
        // Replaces any earlier log of the same type, the seeded Testcase log included.
        _logs.put(log.getType(), log);
    }

    public BrowserTestcaseLog getLog(BrowserTestcaseReplayLogType log_type) {
        return _logs.get(log_type);
    }

    public BrowserTestcaseExecutionLog getTestcaseLog() {
        return (BrowserTestcaseExecutionLog)_logs.get(BrowserTestcaseReplayLogType.Testcase);
    }

    public List<Error> getErrors() {
        return _errors;
    }

    public void addError(Error error) {
        _errors.add(error);
    }

    public String toString() {
        // Joins the logs in HashMap iteration order, with SEPARATOR before the first log and after
        // each one.
        StringBuilder builder = new StringBuilder();
        builder.append(SEPARATOR);
        for(BrowserTestcaseLog log: _logs.values()) {
            builder.append(log.toString());
            builder.append(SEPARATOR);
        }
        return builder.toString();
    }

    /**
     * Deletes the stored screenshot of each screenshot event in the Testcase log; the events
     * themselves stay in the log.
     */
    public void deleteResources() {
        BrowserTestcaseExecutionLog screenshot_log = (BrowserTestcaseExecutionLog)_logs.get(BrowserTestcaseReplayLogType.Testcase);
        for(BrowserTestcaseEvent event : screenshot_log.getEvents()) {
            if(event instanceof BrowserTestcaseStepScreenshotEvent) {
                ((BrowserTestcaseStepScreenshotEvent)event).deleteResources();
            }
        }
    }

    private Map<BrowserTestcaseReplayLogType, BrowserTestcaseLog> _logs = new HashMap<BrowserTestcaseReplayLogType, BrowserTestcaseLog>();
    private List<Error> _errors = new ArrayList<Error>();
    public static final String SEPARATOR = "\n------------------------------------------------------------------------------\n";
    private static final long serialVersionUID = 1188305404041127715L;

}
