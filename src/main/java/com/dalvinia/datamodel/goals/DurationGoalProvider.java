/*
 * Gives one interface for reading, setting and creating duration goals, so the same code can
 * handle page goals and transaction goals. T is the target type and G the goal type. Each of the
 * two shared instances maps the calls to its own target's and testcase's methods and to its own
 * goal classes, including a no-op goal that stands for no goal.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

public abstract class DurationGoalProvider<T, G extends DurationGoal> {

	public abstract G getCustomGoal(T target);

	public abstract void setCustomGoal(T target, G goal);

	public abstract G getDefaultGoal(ITestcase testcase);

	/**
	 * Asks the containing testcase for the goal that applies to the target, unlike getCustomGoal,
	 * which reads only the target's own setting.
	 */
	public abstract G getGoal(T target, ITestcase container);

	public abstract G createDurationGoal(int duration);

	public abstract G createNoDurationGoal();

	public abstract String getTargetTypeLabel();

	public abstract String getTargetTypeLabelPlural();

	public static final DurationGoalProvider<WebPage, PageDurationGoal> PAGE_DURATION_GOAL_PROVIDER = new DurationGoalProvider<WebPage, PageDurationGoal>() {

		@Override
		public PageDurationGoal getCustomGoal(WebPage target) {
			// The custom page goal is kept on the WebPage itself.
			return target.getPerformanceGoal();
		}

		@Override
		public void setCustomGoal(WebPage target, PageDurationGoal goal) {
			target.setPerformanceGoal(goal);
		}

		@Override
		public PageDurationGoal getDefaultGoal(ITestcase testcase) {
			return testcase.getDefaultDurationGoal();
		}

		@Override
		public PageDurationGoal getGoal(WebPage target, ITestcase container) {
			return container.getDurationGoal(target);
		}

		@Override
		public PageDurationGoal createDurationGoal(int duration) {
			return new PageDurationGoal(duration);
		}

		@Override
		public PageDurationGoal createNoDurationGoal() {
			return new NoPageDurationGoal();
		}

		@Override
		public String getTargetTypeLabel() {
			return TextFactory.getText("Web_Page");
		}

		@Override
		public String getTargetTypeLabelPlural() {
			return TextFactory.getText("Web_Pages");
		}
	};

	public static final DurationGoalProvider<HttpTransaction, TransactionDurationGoal> TRANSACTION_DURATION_GOAL_PROVIDER = new DurationGoalProvider<HttpTransaction, TransactionDurationGoal>() {

		@Override
		public TransactionDurationGoal getCustomGoal(HttpTransaction target) {
			return target.getDurationGoal();
		}

		@Override
		public void setCustomGoal(HttpTransaction target, TransactionDurationGoal goal) {
			target.setDurationGoal(goal);
		}

		@Override
		public TransactionDurationGoal getDefaultGoal(ITestcase testcase) {
			// The testcase must be an HTTPTestCase; any other ITestcase throws ClassCastException.
			// The same holds in getGoal below.
			return ((HTTPTestCase) testcase).getDefaultTransactionDurationGoal();
		}

		@Override
		public TransactionDurationGoal getGoal(HttpTransaction target, ITestcase container) {
			return ((HTTPTestCase) container).getTransactionDurationGoal(target);
		}

		@Override
		public TransactionDurationGoal createDurationGoal(int duration) {
			return new TransactionDurationGoal(duration);
		}

		@Override
		public TransactionDurationGoal createNoDurationGoal() {
			// Zero limit, never fails, and isNoOp returns true.
			return new NoTransactionDurationGoal();
		}

		@Override
		public String getTargetTypeLabel() {
			return TextFactory.getText("Transaction");
		}

		@Override
		public String getTargetTypeLabelPlural() {
			return TextFactory.getText("Transactions");
		}
	};

}
