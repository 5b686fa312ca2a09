/*
 * Tracks the HTTP transactions of a set of test cases and picks one best candidate transaction,
 * telling listeners whenever it changes. Transactions reach considerCandidate either from a full
 * re-enumeration in reset or, as the watched composites gain elements, through work queued on the
 * SWT display thread. A candidate must pass the mandatory filter; among those, ones passing the
 * most toggle rules win, and ties go through a bandwidth estimator that is rebuilt whenever the
 * rule count rises. State is guarded by this object's monitor, while listener callbacks run after
 * it is released.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.RecursiveCompositeListener;
import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.EffectiveSpeedMeasurement;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;

public class BandwidthTransactionAnalyzer extends RecursiveCompositeListener implements TestCaseEnumerationListener {

    public BandwidthTransactionAnalyzer(final List<ToggleRule> rules, final TransactionFilter filter, final Display display, final Collection<HTTPTestCase> testcases) {
        Assert.isNotNull(rules);
        _rules = rules;

        Assert.isNotNull(filter);
        _mandatory_filter = filter;

        Assert.isNotNull(display);
        _display = display;

        _testcases = testcases;
        for (final HTTPTestCase tc : testcases)
            attachTo(tc, false);

        // Builds the initial best candidate from the transactions already present; no listener can
        // be registered yet, so nobody is notified.
        reset();
    }

    public void dispose() {
        synchronized (this) {
            // Emptying the listener array first means candidate work still queued on the display
            // thread no longer notifies anyone.
            _listeners = NO_LISTENERS;
        }
        for (final HTTPTestCase tc : _testcases)
            detachFrom(tc, false);
    }

    protected boolean introduceElement(final iComposite parent, final iComposite element, final Integer index) {
        final Object obj = unwrap(element);
        if (obj instanceof HttpTransaction) {
            final HttpTransaction txn = (HttpTransaction)obj;
            // Evaluation is deferred to the display thread, so it runs after this callback returns
            // rather than inside it.
            _display.asyncExec(new Runnable() {

                public void run() {
                    considerCandidate(txn);
                }
            });
        }
        return true;
    }

    protected boolean discardElement(final iComposite parent, final iComposite element) {
        final Object obj = unwrap(element);
        if (!(obj instanceof HttpTransaction))
            return true;

        // Only removing the current best forces work: a full reset on the display thread rebuilds
        // the choice from the transactions that remain.
        if (getBestCandidate() == obj) {
            _display.asyncExec(new Runnable() {

                public void run() {
                    reset();
                }
            });

            return false;
        }
        return true;
    }

    /**
     * Peels off nested CompositeWrapper layers until a non-wrapper object, possibly null, remains.
     */
    static Object unwrap(Object obj) {
        while (obj instanceof CompositeWrapper)
            obj = ((CompositeWrapper)obj).getWrappedObject();
        return obj;
    }

    public void reset() {
        BandwidthTransactionAnalysisListener[] listeners;
        HttpTransaction candidate;
        synchronized (this) {
            listeners = _listeners;
            _best_candidate = null;
            // -1 lies below any possible rule count, so the first candidate to pass the mandatory
            // filter always starts a fresh estimator.
            _candidate_rules_passed = -1;
            _bandwidth_estimator = null;
            _listeners = NO_LISTENERS; //< suspend notification while we are in a fragile state

            try {
                // With this object as the enumeration listener, reported transactions arrive
                // through transaction() and so considerCandidate, while this thread already holds
                // the reentrant monitor.
                for (HTTPTestCase testcase : _testcases)
                    new TestCaseEnumerator(testcase, this).enumerate();
            }
            finally {
                // Restored in finally so a failing enumeration does not leave notifications
                // suspended for good.
                _listeners = listeners;
            }

            candidate = _best_candidate;
        }
        // Each listener hears the rebuilt candidate once, even when it is unchanged or null,
        // instead of once per intermediate candidate seen during enumeration.
        for (BandwidthTransactionAnalysisListener listener : listeners)
            listener.candidateDiscovered(candidate);
    }

    public synchronized void addListener(BandwidthTransactionAnalysisListener listener) {
        Assert.isNotNull(listener);
        // Notifiers read this field under the lock and then iterate that reference after releasing
        // it.
        _listeners = ArrayUtils.addTo(_listeners, listener);
    }

    public synchronized void removeListener(BandwidthTransactionAnalysisListener listener) {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);
    }

    /**
     * Consider the specified <i>transaction</i> for 'best candidate'
     * consideration.
     */
    void considerCandidate(HttpTransaction candidate) {
        BandwidthTransactionAnalysisListener[] listeners;
        synchronized (this) {
            // Transactions failing the mandatory filter never touch the rule count or the
            // estimator.
            if (!_mandatory_filter.select(candidate))
                return;

            // Count how many additional rules we pass
            int num_rules_passed = 0;
            for (ToggleRule rule : _rules)
                if (rule._filter.select(candidate))
                    ++num_rules_passed;

            // Screen out candidates that do not satisfy *at least* as many rules
            // as our current candidate
            if (num_rules_passed < _candidate_rules_passed)
                return;

            // Establish initial conditions if we are considering our first
            // candidate
            boolean enable = (_best_candidate == null);

            // If we pass *more* rules than our current candidate, discard
            // anything we have now, and start from scratch
            if (num_rules_passed > _candidate_rules_passed) {
                _bandwidth_estimator = new RecordedBandwidthEstimator(EffectiveSpeedMeasurement.INSTANCE);
                enable = true;
            }

            // Include this transaction for bandwidth estimation, enabling it if
            // it improves our bandwidth measure
            enable |= _bandwidth_estimator.update(candidate);
            if (!enable)
                return;

            _candidate_rules_passed = num_rules_passed;
            _best_candidate = candidate;
            listeners = _listeners;
        }
        // Uses the snapshot taken inside the lock, so listener code never runs while holding this
        // monitor.
        for (BandwidthTransactionAnalysisListener listener : listeners)
            listener.candidateDiscovered(candidate);
    }

    /**
     * Implements {@link com.aldelix.trainer.model.TestCaseEnumerationListener#testCase(HTTPTestCase, int)}
     */
    public void testCase(HTTPTestCase testcase, int index) {
        // The structural callbacks carry nothing the analysis uses; only transaction does work.
        return;
    }

    /**
     * Implements {@link com.aldelix.trainer.model.TestCaseEnumerationListener#testCaseCompleted(HTTPTestCase)}
     */
    public void testCaseCompleted(HTTPTestCase testcase) {
        return;
    }

    /**
     * Implements {@link com.aldelix.trainer.model.TestCaseEnumerationListener#webPage(WebPage, int)}
     */
    public void webPage(WebPage web_page, int index) {
        return;
    }

    /**
     * Implements {@link com.aldelix.trainer.model.TestCaseEnumerationListener#webPageCompleted(WebPage)}
     */
    public void webPageCompleted(WebPage web_page) {
        return;
    }

    /**
     * Implements {@link com.aldelix.trainer.model.TestCaseEnumerationListener#transaction(HttpTransaction, int)}
     */
    public void transaction(HttpTransaction candidate, int index) {
        // Runs synchronously during reset's enumeration, while notifications are suspended.
        considerCandidate(candidate);
    }

    public synchronized HttpTransaction getBestCandidate() {
        return _best_candidate;
    }

    private HttpTransaction _best_candidate;
    private int _candidate_rules_passed;
    private BandwidthTransactionAnalysisListener[] _listeners = NO_LISTENERS;
    private RecordedBandwidthEstimator _bandwidth_estimator;

    /**
     * Shared empty array, used as the initial listener set and to silence notification during
     * reset and after dispose.
     */
    private static final BandwidthTransactionAnalysisListener[] NO_LISTENERS = new BandwidthTransactionAnalysisListener[0];
    private final List<ToggleRule> _rules;
    private final Display _display;
    private final Collection<HTTPTestCase> _testcases;
    private final TransactionFilter _mandatory_filter;
}
