/*
 * Checks a Condition during replay and fails the step when it is false: performAction evaluates it
 * against the execution context and throws VerificationFailure carrying either the condition's own
 * result or an optional custom failure message resolved through the context. The custom message is
 * the only data source this action exposes for listing and reference replacement. The CONDITION
 * selector lets callers read and replace the condition of a single-action verify step.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.conditions.ElementExistsCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.exceptions.VerificationFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

public class VerifyAction extends BaseBrowserAction {
    
    /**
     * With no condition given, the action checks that an element exists, located by id with the
     * fixed locator value "id".
     */
    public VerifyAction() {
        // defaulting to ElementExists with an id locator
        _condition = new ElementExistsCondition( new ElementIdLocator(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "id")));
    }
    
    public VerifyAction(Condition condition) {
        _condition = condition;
    }
    
    @Override
    public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
        ConditionEvaluationResult result = _condition.evaluate(execution_context);
        if(!result.isTrue()) {
            // A custom message replaces the condition's explanation entirely: a new false result
            // is built from the message's current string value.
            if (_custom_failure_message != null) {
                throw new VerificationFailure(new ConditionEvaluationResult(false, execution_context.getValueAsString(_custom_failure_message)));
            } else {
                throw new VerificationFailure(result);
            }
        }
    }
    
    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
        // Adds nothing when no custom message is set.
        if (_custom_failure_message != null) {
            sources.add(_custom_failure_message);
        }
    }
    
    @Override
    public void replaceDatasources(DataSourceReplacementContext references) {
        // The field takes whatever replaceReferences returns, so the stored source may be a
        // different object afterwards.
        if (_custom_failure_message != null) {
            _custom_failure_message = _custom_failure_message.replaceReferences(references);
        }
    }
    
    public Condition getCondition() {
        return _condition;
    }
    
    public void setCondition(Condition condition) {
        _condition = condition;
    }
    
    public DataSource getCustomFailureMessage() {
        return _custom_failure_message;
    }
    
    public void setCustomFailureMessage(DataSource custom_failure_message) {
        _custom_failure_message = custom_failure_message;
    }

    @Override
    public String toString() {
        // The condition description is cut to at most 80 characters before it fills the translated
        // verify template.
        return TranslatableTemplate.format(StepDescriptor.VERIFY.getTranslatableTemplate(), StringUtils.limit(_condition.getDescription().toString(), 80));
    }

    private Condition _condition;
    private DataSource _custom_failure_message;
    private static final long serialVersionUID = -5224898157198059380L;

    /**
     * Both methods cast the step to SingleActionStep and its action to VerifyAction, so any other
     * step throws ClassCastException; set changes the action in place and returns the same step.
     */
    public static final Selector<Step, Condition> CONDITION = new Selector<Step, Condition>() {
        @Override
        public Condition get(Step step) {
            SingleActionStep single = (SingleActionStep)step;
            return ((VerifyAction)single.getAction()).getCondition();
        }
        @Override
        public Step set(Step step, Condition value) {
            SingleActionStep single = (SingleActionStep)step;
            ((VerifyAction)single.getAction()).setCondition(value);
            return single;
        }
    };

}
