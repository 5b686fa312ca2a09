/*
 * A tree node for one HTTP transaction in the editor view. Its children are the intercepted
 * transactions, built on first request and cached, and shown only while the editor's intercept
 * display is on. Equality and hashing use the identity of page, transaction and parent, and a
 * TreeItem carrying such an element also counts as equal. The duration goal falls back from the
 * transaction's own goal to the test case default. Size and duration come from metrics and are -1
 * when there are none.
 */
package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

/**
 * A transaction element
 */
public class TransactionElement extends WPEditorElement {
	/**
	 * Filled once and then reused, so later changes to the intercept list are not picked up by
	 * this element.
	 */
	private List<TransactionElement> _children;

	public TransactionElement(HTTPTestCase testcase, HttpTransaction transaction, WebPage page, WPEditorElement parent) {
		super(parent, testcase, transaction, page);
		_title = testcase.getTitle(transaction);
		// The page handed to the superclass is set to null here, and child elements built later
		// receive this null page.
		_page  = null;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editor.view.WPEditorElement#getDelay()
	 */
	public String getDelay() {
		return "";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object other) {
		// A TreeItem is compared through its data, so an element can be matched against items
		// taken from the tree.
		if(other instanceof TreeItem) {
			TreeItem item = (TreeItem)other;
			if(item.getData() instanceof TransactionElement) {
				return compareItems((TransactionElement)item.getData());
			}
			return false;
		} else if(other instanceof TransactionElement) {
			return compareItems((TransactionElement)other);
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Combines the identity hashes of the same three references that compareItems tests with
		// ==, so equal elements hash alike: 31*(31*h(page)+h(txn))+h(parent).
		int hash = System.identityHashCode(getPage());
		hash = 31 * hash + System.identityHashCode(getTransaction());
		return 31 * hash + System.identityHashCode(getParent());
	}

	private boolean compareItems(TransactionElement element) {
		if((element.getPage()        == this.getPage())        &&
		   (element.getTransaction() == this.getTransaction()) &&
		   (element.getParent()      == this.getParent())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Redisplay after a label change
	 */
	public void resetTitle(HTTPTestCase testcase) {
		_title = testcase.getTitle(_txn);
	}

	/**
	 * Main name for display
	 */
	public String toString() {
		return "Transaction: title " + _title + " url " + _url;
	}

	public boolean isLabelProperty(String property) {
		return false;
	}

	public Object[] getChildren() {
		// The toggle is checked before the cache, so switching intercepts off hides the cached
		// children without discarding them.
		if(!getEditor().getShowIntercepts()) return NO_CHILDREN;
		if(_children == null) {
			List interceptList = _txn.getInterceptedTransactions();
			// With no intercept list, nothing is cached, so the next call asks the transaction
			// again.
			if(interceptList == null) return NO_CHILDREN;
			_children = new ArrayList<TransactionElement>(interceptList.size());
			Iterator i = interceptList.iterator();
			while(i.hasNext()) {
				HttpTransaction transaction = (HttpTransaction)i.next();
				_children.add(new TransactionElement(_testcase, transaction, _page, this));
			}
		}
		return _children.toArray();
	}

	public boolean hasChildren() {
		// Agrees with getChildren, so a non-null but empty intercept list still reports children.
		return getEditor().getShowIntercepts() && (_txn.getInterceptedTransactions() != null);
	}

	public int getDurationGoal() {
		TransactionDurationGoal goal = this.getTransaction().getPerformanceGoal();
		// The test case default is used only when the transaction has no goal of its own; no goal
		// at all, or a NoTransactionDurationGoal, gives 0.
		if(goal == null) goal = _testcase.getDefaultTransactionDurationGoal();
		if(goal != null && !(goal instanceof NoTransactionDurationGoal)) {
		    return goal.getMaxDuration();
		} else {
			return 0;
		}
	}

	public String getDurationGoalTooltip() {
		StringBuilder buffer = new StringBuilder();
		TransactionDurationGoal goal = this.getTransaction().getPerformanceGoal();
		String tip = null;
		// The extra note is added only when the default from the test case is used, so a 5000 ms
		// default shows the formatted duration, the goal text, and then the test-case note on a
		// new line.
		if(goal == null) {
			goal = _testcase.getDefaultTransactionDurationGoal();
			tip = "\n " + TextFactory.getText("WPEditor.tip.testcase_goal");
		}
		if(goal != null && !(goal instanceof NoTransactionDurationGoal)) {
			buffer.append(" ");
			buffer.append(NumberUtil.formatDurationMillisAsSeconds(goal.getMaxDuration()));
			buffer.append(" ");
			buffer.append(TextFactory.getText("WPEditor.tip.goal"));
			if(tip != null) buffer.append(tip);
			return buffer.toString();
		} else {
		    return TextFactory.getText("WPEditor.tip.no_goal");
		}
	}

	public long getSize() {
		// peekMetrics may give null, and -1 then separates "not measured" from a real size or
		// duration of 0.
		HttpTransactionMetrics metrics = _txn.peekMetrics();
		if(metrics == null) return -1;
		return metrics.getSize();
	}

	public long getDuration() {
		HttpTransactionMetrics metrics = _txn.peekMetrics();
		if(metrics == null) return -1;
		return metrics.getDuration();
	}
}
