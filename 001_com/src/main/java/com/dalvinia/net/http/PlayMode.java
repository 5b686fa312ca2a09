package com.dalvinia.net.http;

/**
 * Defines different "play modes" for controlling looping or restarting of a test case players.
 */
public enum PlayMode {
	/**
	 * No loop. Play a single URL. Save to browser cache.
	 */
	SINGLE_URL(3, true, false, false, false),
	/**
	 * No loop. Play a single page, including embedded objects. Save to browser cache.
	 */
	SINGLE_PAGE(2, true, false, false, false),
	/**
	 * Play test case once, and then stop. Runs a test case without using step control.
	 */
	TESTCASE_BREAK_LOOPS(1, false, false, false, false),
	/**
	 * Play once; loops with termination are allowed, unterminated loops are not.
	 */
	TESTCASE_BREAK_UNTERMINATED_LOOP(-1, false, false, true, false),
	/**
	 * Play once; Loop infinitely if the test case ends in a loop.
	 */
	TESTCASE_ALL_LOOPS(-1, false, false, true, true),
	/**
	 * Loop infinitely. Start over at beginning of test case if the test case is terminated. This is the default for load testing.
	 */
	FOREVER(4, false, true, true, true),
	;

	/**
	 * Constructor arguments, in order: legacy id, step control, restart, terminated loops,
	 * unterminated loops. An id of -1 marks a mode with no old numeric value.
	 */
	private final boolean _step_control;

	private final boolean _restart_testcase;
	private final boolean _terminated_loops;
	private final boolean _unterminated_loops;
	
	private final int _legacy_id;

	public static final PlayMode DEFAULT_MODE_LOADTESTING = FOREVER;	
	public static final PlayMode DEFAULT_MODE_REPLAY_INTERACTIVE = TESTCASE_ALL_LOOPS;
	public static final PlayMode DEFAULT_MODE_REPLAY_NONINTERACTIVE = TESTCASE_BREAK_UNTERMINATED_LOOP;

	/**
	 * Get Mode
	 * @param playmode - integer.
	 * @return Returns {@link PlayMode}.
	 */
	public static PlayMode upgradePlayMode(int playmode) {
		// Maps the old numeric ids 1 to 4 back to modes. The two modes with id -1 can never come
		// from here, and any other value throws IllegalArgumentException.
		switch (playmode) {
		case 1:
			return TESTCASE_BREAK_LOOPS;

		case 2:
			return SINGLE_PAGE;

		case 3:
			return SINGLE_URL;

		case 4:
			return FOREVER;

		default:
			throw new IllegalArgumentException("Unrecognized play mode: " + playmode);
		}
	}

	/**
	 * Constructor
	 * @param legacy_id
	 * @param isstep
	 * @param restart_testcase
	 * @param terminated_loops
	 * @param unterminated_loops
	 */
	PlayMode(int legacy_id, boolean isstep, boolean restart_testcase, boolean terminated_loops, boolean unterminated_loops) {
		_legacy_id = legacy_id;
		_step_control = isstep;
		_restart_testcase = restart_testcase;
		_terminated_loops = terminated_loops;
		_unterminated_loops = unterminated_loops;
	}

	/**
	 * Get Mode
	 * @return Returns integer.
	 * @throws UnsupportedOperationException
	 */
	public int getOldPlayMode() throws UnsupportedOperationException {
		// TESTCASE_BREAK_UNTERMINATED_LOOP and TESTCASE_ALL_LOOPS have id -1, so callers must
		// expect this exception for them.
		if (_legacy_id < 0) {
			throw new UnsupportedOperationException("no old mode id");
		}

		return _legacy_id;
	}

	/**
	 * Check if step controlled.
	 * @return True, if control is enabled.
	 *         False, if not.
	 */
	public boolean isStepControl() {
		return _step_control;
	}

	/**
	 * Check if testcase restart allowed.
	 * @return True, if restart is allowed.
	 *         False, if not.
	 */
	public boolean allowTestcaseRestart() {
		return _restart_testcase;
	}

	/**
	 * Check if testcase looping allowed.
	 * @param withtermination - boolean.
	 * @return True, if looping is allowed for loops with (or without) termination.
	 *         False, if not.
	 */
	public boolean allowTestcaseLooping(boolean withtermination) {
		// For example, TESTCASE_BREAK_UNTERMINATED_LOOP gives true for loops with termination and
		// false for loops without.
		return withtermination ? _terminated_loops : _unterminated_loops;
	}

}
