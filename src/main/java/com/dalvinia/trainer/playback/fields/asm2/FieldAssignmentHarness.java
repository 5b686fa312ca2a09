package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.util.progress.NullProgressListener;
import com.dalvinia.util.progress.ProgressListener;

/**
 * Runs a FieldConfigurationDetector over a test case to collect
 *  the assignments for its fields.
 *
 * @see FieldConfigurationDetector#getMaximumConfidence()
 */
public class FieldAssignmentHarness {
    public static final String ASM2_TAG = "#asm2";
    private final FieldConfigurationDetector _detector;
    protected final ParserRegistry _parser_registry;
    protected final HTTPTestCase _testcase;

    /**
     * @param config_detector detector used to find assignments
     * @param parsers registry of parsers for request fields
     * @param testcase the test case being evaluated
     */
    public FieldAssignmentHarness(FieldConfigurationDetector config_detector, ParserRegistry parsers, final HTTPTestCase testcase) {
        // Arguments are checked in order, so the exception names the first null argument.
        if (null == config_detector) {
            throw new NullPointerException("detector");
        }
        _detector = config_detector;

        if (null == parsers) {
            throw new NullPointerException("parser registry");
        }
        _parser_registry = parsers;

        if (null == testcase) {
            throw new NullPointerException("testcase");
        }
        _testcase = testcase;
    }

    protected AssignmentConfidence getMaxConfidence() {
        return _detector.getMaximumConfidence();
    }

    /**
     * Passes the field to the detector, which pushes the assignments it finds
     *  into the collector.
     * @param field source of the field to find assignments for
     * @param collector receives the assignments found
     * @param index transactions preceding the field
     */
    protected void collectAssignments(FieldSource field, AssignmentCollector collector, ConfiguredTransactionIndex index) {
        _detector.findAssignments(this, field, collector, index);
    }

    /**
     * Create a prospect iterator and move it to the cursor of the given source.
     * @param source field source whose cursor sets the starting position
     * @return iterator positioned at the source's cursor
     */
    public AssignmentProspectIterator createProspectIterator(FieldSource source) {
        // A new iterator is created on each call, so every caller gets its own position.
        AssignmentProspectIterator iterator = new AssignmentProspectIterator(_testcase, _parser_registry);
        iterator.seek(source.getCursor());
        return iterator;
    }


    /**
     * Computes the assignments for this field facade, using an index
     *  of every transaction before the field.
     *
     * @param field captured field
     * @return a new non-null collector of the assignments found
     */
    public CumulativeAssignmentCollector getAssignments(FieldFacade field) {
        FieldSource source = new FieldSource(field, _testcase);
        CumulativeAssignmentCollector collector = new CumulativeAssignmentCollector();
        ConfiguredTransactionIndex index = new ConfiguredTransactionIndex();

        // Index every transaction that comes before the field
        TransactionIterator iterator = new TransactionIterator(_testcase);
        // Transactions are assumed to arrive in cursor order. The loop stops at the first one at
        // or after the field's cursor, so neither the field's own transaction nor any later one is
        // indexed.
        while (iterator.next()) {
            TransactionCursor cursor = iterator.getCursor();
            if (cursor.compareTo(source.getCursor()) >= 0) {
                break;
            }
            index.indexTransaction(cursor, iterator.getTransaction());
        }

        // The index is complete before any detector runs.
        collectAssignments(source, collector, index);
        return collector;
    }

    /**
     * Factory method for creating the HttpRequestFieldFacade for a transaction.
     *
     * @param txn the transaction whose request is being evaluated
     * @return a new request field facade
     */
    public HttpRequestFieldFacade getRequestField(HttpTransaction txn) {
        return new HttpRequestFieldFacade(txn, _parser_registry);
    }

    /**
     * Set a ProgressListener for this detector.
     * @param listener to notify with progress updates, or {@code null} for none
     */
    public void setProgressListener(ProgressListener listener) {
        // A null listener is replaced by a NullProgressListener, so _progress_listener is never
        // null.
        if (listener == null) {
            listener = new NullProgressListener();
        }
        _progress_listener = listener;
    }

    /**
     * The initializer keeps the listener non-null even if setProgressListener is never called.
     */
    protected ProgressListener _progress_listener = new NullProgressListener();
}
