/*
 * Resolves two data sources to strings through the execution context, compares them with a
 * BinaryComparison and optionally negates the outcome. evaluate is the runtime path, and
 * getDescription builds the text reported with the result from the comparison's template and both
 * sources. The comparison and both sides are fixed at construction, while the inversion flag can
 * change. The two Selector constants let callers read one side and get back an edited copy.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;

public final class ComparisonCondition implements Condition, Serializable {
	public ComparisonCondition(BinaryComparison comparison, DataSource<RealBrowser> left, DataSource<RealBrowser> right) {
		_comparison = comparison;
		_lhs = left;
		_rhs = right;
	}

	@Override
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
		String left = context.getValueAsString(_lhs);
		String right = context.getValueAsString(_rhs);
		// Comparing with the flag by inequality acts as exclusive-or: a true comparison with
		// _inverted set gives false, a false one gives true, and with the flag clear the result
		// passes through unchanged.
		boolean result = _comparison.compare(left, right) != _inverted;
		return new ConditionEvaluationResult(result, getDescription());
	}

	public BinaryComparison getComparison() {
		return _comparison;
	}

	@Override
	public boolean isInverted() {
		return _inverted;
	}

	@Override
	public void setInverted(boolean inverted) {
		_inverted = inverted;
	}

	@Override
	public String getDescription() {
		return TranslatableTemplate.format(_comparison.getTranslatableString(_inverted), _lhs, _rhs);
	}

	public DataSource<RealBrowser> getRHS() {
		return _rhs;
	}

	public DataSource<RealBrowser> getLHS() {
		return _lhs;
	}

	/**
	 * The setter never changes e, because the sides are final. It builds a new condition with the
	 * replaced left side and copies the inversion flag, which would otherwise start as false.
	 */
	public static final Selector<ComparisonCondition, DataSource<RealBrowser>> LEFT_HAND_SIDE = new Selector<ComparisonCondition, DataSource<RealBrowser>>() {
		@Override
		public DataSource<RealBrowser> get(ComparisonCondition e) {
			return e._lhs;
		}

		@Override
		public ComparisonCondition set(ComparisonCondition e, DataSource<RealBrowser> new_lhs) {
			ComparisonCondition result = new ComparisonCondition(e.getComparison(), new_lhs, e._rhs);
			result.setInverted(e.isInverted());
			return result;
		}
	};

	/**
	 * Mirrors LEFT_HAND_SIDE for the right side, returning a copy that keeps the comparison and
	 * the inversion flag.
	 */
	public static final Selector<ComparisonCondition, DataSource<RealBrowser>> RIGHT_HAND_SIDE = new Selector<ComparisonCondition, DataSource<RealBrowser>>() {
		@Override
		public DataSource<RealBrowser> get(ComparisonCondition e) {
			return e._rhs;
		}

		@Override
		public ComparisonCondition set(ComparisonCondition e, DataSource<RealBrowser> new_rhs) {
			ComparisonCondition result = new ComparisonCondition(e.getComparison(), e._lhs, new_rhs);
			result.setInverted(e.isInverted());
			return result;
		}
	};

	private boolean _inverted;
	private final BinaryComparison _comparison;
	private final DataSource<RealBrowser> _lhs;
	private final DataSource<RealBrowser> _rhs;

	private static final long serialVersionUID = -7593483182940938161L;
}
