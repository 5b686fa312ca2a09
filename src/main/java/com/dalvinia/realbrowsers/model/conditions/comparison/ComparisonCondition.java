/*
 * Models a condition that resolves two data sources to strings at run time and compares them with
 * a BinaryComparison, optionally negating the result. The comparison and both sides are final, so
 * only the inverted flag can change after construction. Edits to either side go through the
 * LEFT_HAND_SIDE and RIGHT_HAND_SIDE selectors, which build a new condition instead of changing
 * this one.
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

public final class ComparisonCondition implements Condition, Serializable
{
	private static final long serialVersionUID = -7593483182940938161L;
//===========================================================================================	
	public ComparisonCondition(BinaryComparison comparison,	DataSource<RealBrowser> left, DataSource<RealBrowser> right)
	{
		_comparison = comparison;
		_lhs = left;
		_rhs = right;
	}
//===========================================================================================	
	@Override
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException
	{
		// Both sides are read through the execution context on every evaluation rather than being
		// stored in the condition.
		String left = context.getValueAsString(_lhs);
		String right = context.getValueAsString(_rhs);
		// XOR with the flag negates the comparison only when inverted: CONTAINS on "hello" and
		// "ell" gives true, and gives false when inverted.
		boolean result = _comparison.compare(left, right) ^ _inverted;
		return new ConditionEvaluationResult(result, getDescription());		 
	}
//===========================================================================================	
	public BinaryComparison getComparison()
	{
		return _comparison;
	}
//===========================================================================================	
	@Override
	public boolean isInverted()
	{
		return _inverted;
	}
//===========================================================================================
	@Override
	public void setInverted(boolean inverted)
	{
		_inverted = inverted;
	}
//===========================================================================================	
	@Override
	public String getDescription() 
	{
		// The template is chosen by the inverted flag, so when inverted the text describes the
		// negated comparison, with both data sources filled in.
		return TranslatableTemplate.format(_comparison.getTranslatableString(_inverted),
				_lhs, _rhs);
	}
//===========================================================================================
	public DataSource<RealBrowser> getRHS()
	{
		return _rhs;
	}
//===========================================================================================
	public DataSource<RealBrowser> getLHS()
	{
		return _lhs;
	}
//===========================================================================================
	public static final Selector<ComparisonCondition, DataSource<RealBrowser>> LEFT_HAND_SIDE =
		new Selector<ComparisonCondition, DataSource<RealBrowser>>() 
	{		
		@Override public DataSource<RealBrowser> get(ComparisonCondition e) { return e._lhs; }
	
		@Override
		public ComparisonCondition set(ComparisonCondition e, DataSource<RealBrowser> new_lhs)
		{
			// The constructor always starts un-inverted, so the flag is copied from the original;
			// without this step an edit would drop a negation.
			ComparisonCondition result = new ComparisonCondition(
					e.getComparison(), new_lhs, e._rhs);
			result.setInverted(e.isInverted());
			return result;
		}
	};
//===========================================================================================
	public static final Selector<ComparisonCondition, DataSource<RealBrowser>> RIGHT_HAND_SIDE =
		new Selector<ComparisonCondition, DataSource<RealBrowser>>() 
	{		
		@Override public DataSource<RealBrowser> get(ComparisonCondition e) { return e._rhs; }
	
		@Override
		public ComparisonCondition set(ComparisonCondition e, DataSource<RealBrowser> new_rhs)
		{
			// Mirrors the left-hand selector: the comparison, the left side and the inverted flag
			// carry over, and only the right side is replaced.
			ComparisonCondition result = new ComparisonCondition(
					e.getComparison(), e._lhs, new_rhs);
			result.setInverted(e.isInverted());
			return result;
		}
	};
//===========================================================================================	
	private boolean _inverted;
	private final BinaryComparison _comparison;
	private final DataSource<RealBrowser> _lhs;
	private final DataSource<RealBrowser> _rhs;
}
