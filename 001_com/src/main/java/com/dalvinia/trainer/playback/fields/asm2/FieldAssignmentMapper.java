package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is a field assignment harness that doesn't do the actual assigning. See
 * {@link #findAssignments()}
 * for details
 * 
 */
public class FieldAssignmentMapper extends FieldAssignmentHarness {
	/**
	 * Null or empty ignore sets become null checks, which shouldIgnore treats as "ignore nothing".
	 */
	public FieldAssignmentMapper(FieldAssignmentDetectorContext context, HTTPTestCase testcase) {
		super(context.getConfigurationDetector(), context.getParserConfiguration().getParserRegistry(), testcase);
		_ignored_names = toIgnoreCheck(context.getIgnoredFieldNames());
		_ignored_values = toIgnoreCheck(context.getIgnoredFieldValues());
	}

	/**
	 * Counts up the number of progress steps that a call to {@link #findAssignments()} will generate. This
	 * value should be passed to the constructor of the {@link com.dalvinia.util.progress.ProgressListener} that I receive.
	 */
	public int countAssignmentProgressSteps() {
		// findAssignments reports one step per transaction it visits, so this count has to equal
		// the number of transactions the iterator walks.
		return CompositeTools.getChildCount(_testcase, 2);
	}

	/**
	 * Iterates over all the transactions and finds assignments. Doesn't apply them. Call {@link #assignFields()} to
	 * apply them, or only call this if you wish to review the assignments yourself before applying them.
	 */
	public FieldAssignmentMap findAssignments() {
		int threads = SystemProperties.getInstance().getAsmThreadCount();
		// zero means: pick a thread count from the processors and the free heap
		if (threads == 0) {
			Runtime runtime = Runtime.getRuntime();
			// Example: with 8 processors and 300 MB free, 300 / 75 = 4, so 4 threads. With under
			// 75 MB free this gives 0, and the single-threaded path below runs.
			threads = Math.min(runtime.availableProcessors(), (int) (runtime.freeMemory() / SUGGESTED_MEMORY_PER_THREAD));
		}

		// One thread or fewer, including a computed zero or a negative setting, runs everything on
		// the calling thread.
		if (threads <= 1) {
			_assignments = new FieldAssignmentMap(false);
			TransactionIterator iterator = new TransactionIterator(_testcase);

			while (iterator.next()) {
				HttpTransaction txn = iterator.getTransaction();
				collectAssignments(getRequestField(txn), iterator.getCursor(), _assignments);
				_progress_listener.stepCompleted();
			}
		} else {
			// Every task writes into this one map, so it is built with the flag set to true,
			// unlike the single-threaded map.
			_assignments = new FieldAssignmentMap(true);

			SimpleThreadFactory stf = new SimpleThreadFactory();
			ThreadGroup threadgroup = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "ASM");
			// A daemon group is destroyed once its last thread ends.
			threadgroup.setDaemon(true);
			stf.setThreadGroup(threadgroup);

			ExecutorService service = Executors.newFixedThreadPool(threads, stf);
			boolean terminated = false;
			List<Future<?>> futures = new ArrayList<Future<?>>();
			try {
				TransactionIterator iterator = new TransactionIterator(_testcase);

				while (iterator.next()) {
					final HttpTransaction txn = iterator.getTransaction();
					// These are read on this thread before submitting, so each task holds its own
					// transaction's values rather than reading the iterator after it has moved on.
					final HttpRequestFieldFacade requestfield = getRequestField(txn);
					final TransactionCursor cursor = iterator.getCursor();

					futures.add(service.submit(new Runnable() {
						@Override
						public void run() {
							// log here; the exception is rethrown from its Future once all tasks have ended
							try {
								collectAssignments(requestfield, cursor, _assignments);
								_progress_listener.stepCompleted();
							} catch (RuntimeException re) {
								Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ", re);
								throw re;
							} catch (Error err) {
								Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ", err);
								throw err;
							}
						}
					}));
					// Checked after each submission so queueing stops early; if this throws, the
					// finally block stops the pool.
					_progress_listener.checkForCancellation();
				}
				service.shutdown();
				// Wakes every 750 ms so a cancellation is noticed while queued tasks are still
				// running.
				while (!service.awaitTermination(750L, TimeUnit.MILLISECONDS)) {
					_progress_listener.checkForCancellation();
				}
				// Set only once every task has finished; otherwise the finally block calls
				// shutdownNow to interrupt tasks still running.
				terminated = true;
				_progress_listener.checkForCancellation();
				for (Future<?> f : futures) {
					try {
						f.get();
					} catch (ExecutionException ee) {
						Throwable cause = ee.getCause();
						if (cause instanceof RuntimeException) throw (RuntimeException) cause;
						if (cause instanceof Error) throw (Error) cause;
						throw new RuntimeException(cause);
					}
				}
			} catch (InterruptedException ie) {
				// An interrupt while waiting is reported as a cancellation.
				throw new CancelledOperationException(ie);
			} finally {
				// we may be here because of an exception, an interrupt or because the executor service
				// terminated okay.
				// no matter what, we need to allow our threads to be interrupted en masse
				if (!terminated) {
					service.shutdownNow();
				}
			}
		}

		return _assignments;
	}

	/**
	 * @param map_all
	 *            if {@code true}, then fields are added to the assignment map even when no assignment was found for
	 *            them.
	 */
	public void setMapAllFields(boolean map_all) {
		_map_all = map_all;
	}

	/**
	 * Reuses the result of an earlier findAssignments call if there was one, even if
	 * setMapAllFields changed since.
	 */
	public void assignFields() {
		if (_assignments == null) {
			findAssignments();
		}
		FieldAssignmentApplicator applicator = new FieldAssignmentApplicator();
		_assignments.assignFields(applicator);
		applicator.resolveWithUnsatisfiedDependencies();
	}

	/**
	 * Value check first, then name check; a field with no name field is never ignored by name.
	 */
	private boolean shouldIgnore(FieldFacade field) {
		if (field instanceof HttpRequestFieldFacade) {
			// kind of a goofy special case, but a very simple one: the entire request field itself is *never*
			// assigned; only its children are.
			return true;
		}
		if (_ignored_values != null && _ignored_values.shouldIgnore(field)) {
			return true;
		}
		if (_ignored_names != null) {
			FieldFacade namefield = FieldFacades.lookupNameField(field);
			if (namefield != null && _ignored_names.shouldIgnore(namefield)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the confidence of the field's best assignment, or null when none was found or when
	 * the children's assignments were merged straight into assigned_fields.
	 */
	protected AssignmentConfidence collectAssignments(FieldFacade field, TransactionCursor cursor,
			FieldAssignmentMap assigned_fields) {
		FieldSource fieldSource = new FieldSource(field, cursor);
		AssignmentCollector collector = new SingleAssignmentCollector();

		if (!shouldIgnore(field)) {
			collectAssignments(fieldSource, collector);
		}
		AssignmentConfidence recombined_conf = getMaxConfidence();

		if (collector.willAcceptAssignments(recombined_conf)) {
			// the collector would still take a better assignment, so try the children and combine their
			// assignments into a compound assignment
			Collection<? extends FieldFacade> children = field.getChildren();
			if (children != null && !children.isEmpty()) {
				// Children are handled on this thread, so a plain map suffices.
				FieldAssignmentMap child_assignments = new FieldAssignmentMap(false);
				for (FieldFacade child : children) {
					AssignmentConfidence childconf = collectAssignments(child, cursor, child_assignments);

					// The compound is only as confident as its least confident child. A child with
					// no assignment makes it null, and once null it stays null.
					if (recombined_conf != null && (childconf == null || childconf.isWorseThan(recombined_conf))) {
						recombined_conf = childconf;
					}
				}
				if (recombined_conf != null) {
					// child assignments were confident enough to be used; use them
					collector.addAssignment(new CompoundFieldAssignment(child_assignments), recombined_conf);
				} else if (collector.getBestAssignment() == null) {
					// string together as many assignments as we can get
					assigned_fields.mergeAssignments(child_assignments);
					// The field itself is not recorded here; only its children's assignments are.
					return null;
				}
			}
		}
		AssignmentConfidence bestconf = collector.getBestConfidence();
		// With map-all set, the field is recorded even when the collector holds no assignment.
		if (bestconf != null || _map_all) {
			assigned_fields.addAssignment(field, collector);
		}

		return bestconf;
	}

	// BEGIN FIELDS
	private boolean _map_all = false;
	private FieldAssignmentMap _assignments;
	private final IgnoreCheck _ignored_names;
	private final IgnoreCheck _ignored_values;
	// END FIELDS

	private static final IgnoreCheck toIgnoreCheck(Set<String> ignored) {
		if (ignored == null || ignored.isEmpty()) {
			return null;
		}
		return new IgnoreCheck(ignored);
	}

	/**
	 * Free heap wanted per detection thread when the thread count is picked automatically.
	 */
	private static final int SUGGESTED_MEMORY_PER_THREAD = 75 * 1024 * 1024;

	static class IgnoreCheck {
		IgnoreCheck(Set<String> ignored) {
			_ignored = ignored;

			int maxlength = -1;
			for (String ignoredString : ignored) {
				int len = ignoredString.length();
				if (len > maxlength) {
					maxlength = len;
				}
			}
			// Allows up to 4 bytes per character; if the longest ignored string has 10 characters,
			// binary values over 40 bytes are skipped.
			_max_binary_length_on_ignore_list = maxlength * 4;
		}

		public boolean shouldIgnore(FieldFacade field) {
			if (field instanceof BaseBinaryFieldFacade) {
				// binary fields longer than anything on the list can't match; skip converting them to a string
				BinaryValueFieldData binfield = ((BaseBinaryFieldFacade) field).getField();
				if (binfield.getValue().remaining() > _max_binary_length_on_ignore_list) {
					return false;
				}
			}
			return _ignored.contains(field.getStringValue());
		}

		private final Set<String> _ignored;
		// upper bound on the byte length of any value on the ignore list
		private final int _max_binary_length_on_ignore_list;
	}
}
