/*
 * Lists the traffic playback modes. Each mode carries a legacy integer id and flags for step
 * control, testcase restart, and looping with or without a termination condition. upgradePlayMode
 * turns the legacy ids 1 to 4 back into modes, and getOldPlayMode goes the other way.
 * getOldPlayMode throws for the two modes whose id is -1. Three constants at the end name the
 * default mode for load testing, interactive replay and non-interactive replay.
 */
package com.dalvinia.net.http;

/**
 * Represents the different modes that traffic can be played back in.
 */
public enum PlayMode
{
			SINGLE_URL(3,true,false,false,false),
			SINGLE_PAGE(2,true,false,false,false),
			TESTCASE_BREAK_LOOPS(1,false,false,false,false),
			/**
			 * Allows only loops that have termination; TESTCASE_ALL_LOOPS below allows both kinds.
			 */
			TESTCASE_BREAK_UNTERMINATED_LOOP(-1,false,false,true,false),
			TESTCASE_ALL_LOOPS(-1,false,false,true,true),
            FOREVER(4, false, true, true, true);

    /**
     * Inverse of getOldPlayMode for the four modes that have a legacy id; for example,
     * upgradePlayMode(SINGLE_PAGE.getOldPlayMode()) returns SINGLE_PAGE. Any other number,
     * including -1, throws IllegalArgumentException.
     */
    public static PlayMode upgradePlayMode(int playmode) {
    	switch(playmode) {
    		case 1: return TESTCASE_BREAK_LOOPS;
    		case 2: return SINGLE_PAGE;
    		case 3: return SINGLE_URL;
    		case 4: return FOREVER;
    		default:
    			throw new IllegalArgumentException("Unrecognized play mode: "+playmode);
    	}
    }
    
	private PlayMode(int legacy_id, boolean isstep, boolean restart_testcase,
            boolean terminated_loops, boolean unterminated_loops)
    {
			_legacy_id = legacy_id;
            _step_control = isstep;
            _restart_testcase = restart_testcase;
            _terminated_loops = terminated_loops;
            _unterminated_loops = unterminated_loops;
    }

	/** Return old implementation play mode value for this mode. 
	 * @throws UnsupportedOperationException if not supported
	 **/ 
	public int getOldPlayMode() throws UnsupportedOperationException{
		// The two modes built with -1 have no legacy id.
		if(_legacy_id<0) {
			throw new UnsupportedOperationException("no old mode id");
		}
		
		return _legacy_id;
	}
    
    /** Is this a user interface (non-loadtesting mode) mode?
     */
    public boolean isStepControl() {
        return _step_control;
    }
    
    public boolean allowTestcaseRestart() {
        return _restart_testcase;
    }
    
    public boolean allowTestcaseLooping(boolean withtermination) {
        // For example, TESTCASE_BREAK_UNTERMINATED_LOOP returns true for (true) and false for
        // (false).
        return withtermination ? _terminated_loops : _unterminated_loops;
    }
    
    private final boolean _step_control;
    private final boolean _restart_testcase;
    private final boolean _terminated_loops;
    private final boolean _unterminated_loops;
	private final int _legacy_id;

    public static final PlayMode DEFAULT_MODE_LOADTESTING = FOREVER;
    public static final PlayMode DEFAULT_MODE_REPLAY_INTERACTIVE = TESTCASE_ALL_LOOPS;
    public static final PlayMode DEFAULT_MODE_REPLAY_NONINTERACTIVE = TESTCASE_BREAK_UNTERMINATED_LOOP;
}
