/*
 * Polls a Condition until it holds or a timeout passes, throwing WaitTimeoutFailure with the
 * elapsed milliseconds on timeout; it has no data sources to list or replace.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.exceptions.WaitTimeoutFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class WaitAction extends BaseBrowserAction {
    
    public WaitAction(Condition condition) {
        _condition = condition;
    }

    @Override
    public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
        long start_time = System.currentTimeMillis();
        // With the defaults the condition is checked about every 100 ms for up to 30 seconds; a
        // condition true on the third check returns after roughly 200 ms plus evaluation time, and
        // evaluation time counts against the deadline.
        while (System.currentTimeMillis() < start_time + DEFAULT_TIMEOUT ) {
            if (_condition.evaluate(execution_context).isTrue()) {
                return;
            }
            Thread.sleep(DEFAULT_POLL_PERIOD);
        }
        throw new WaitTimeoutFailure(System.currentTimeMillis() - start_time);
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
    }

    @Override
    public void replaceDatasources(DataSourceReplacementContext references) {
    }

    @Override
    public String toString() {
        return TextFactory.getText("WaitAction.description", _condition.getDescription());
    }

    private Condition _condition;
    
    /**
     * Public and non-final, so changing either value changes the polling of every WaitAction.
     */
    public static long DEFAULT_POLL_PERIOD = 100;
    public static long DEFAULT_TIMEOUT = 30 * 1000;
    private static final long serialVersionUID = -5224898157198059380L;
    
}
