/*
 * Holds the settings for one replaying client: its network and replay contexts, think-time
 * generator, repeat delay, and replay, play and parallel modes. Only setPlayMode and setReplayMode
 * reject bad input, and a null generator passed to setThinkTimeGenerator is swapped for the
 * default generator.
 */
package com.dalvinia.net.http;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.trainer.playback.ReplayContext;

/**
 * <code>UserContext</code> is a holder for data about a client running
 * a test case.
 */
public class UserContext {
    /**
     * Leaves the replay context null until setReplayContext is called.
     */
    public UserContext(final NetworkContext network_context) {
        setNetworkContext(network_context);
    }

    public UserContext(final NetworkContext network_context, final ReplayContext replay_context) {
        setNetworkContext(network_context);
        setReplayContext(replay_context);
    }

    public void setNetworkContext(final NetworkContext network_context) {
        this._network_context = network_context;
    }

    public NetworkContext getNetworkContext() {
        return this._network_context;
    }

    public void setReplayContext(final ReplayContext context) {
        this._replay_context = context;
    }

    public ReplayContext getReplayContext() {
        return this._replay_context;
    }

    public int getBcRepeatDelay() {
        return _bc_repeat_delay;
    }

    public void setBcRepeatDelay(final int delay) {
        _bc_repeat_delay = delay;
    }

    /**
     * Gets the think time for a page from the configured generator.
     *
     * @param page  page whose recorded time delay is passed to the generator
     */
    public long getThinkTime(final WebPage page) {
        // setThinkTimeGenerator must be called first: the generator field starts null, so an
        // earlier call throws NullPointerException.
        return _think_time_generator.getThinkTime(page.getTimeDelay());
    }

    public void setThinkTimeGenerator(final ThinkTimeGenerator think_time_generator) {
        // After any call the generator is non-null, because null selects the default generator.
        if (think_time_generator == null) {
            _think_time_generator = ThinkTimeGenerator.getDefaultGenerator();
        } else {
            _think_time_generator = think_time_generator;
        }
    }

    public ThinkTimeGenerator getThinkTimeGenerator() {
        return _think_time_generator;
    }

    /** Whether a user can answer prompts during the replay (GUI) or not (load test, command line). */
    public ReplayMode getReplayMode() {
        return _replay_mode;
    }

    public void setReplayMode(final ReplayMode replay_mode) {
        // Rejecting null keeps getReplayMode from ever returning null, since the field starts as
        // UNATTENDED.
        if (replay_mode == null) throw new NullPointerException("replay_mode");
        _replay_mode = replay_mode;
    }

    public int getPlayMode() {
        return _play_mode;
    }

    public void setPlayMode(final int play_mode) {
        // Only values 1 through 4, from PLAY_MODE_CASE to PLAY_MODE_FOREVER, pass; for example 0
        // or 5 throws. The check relies on the four constants being consecutive and in this order.
        if (! (PLAY_MODE_CASE <= play_mode && play_mode <= PLAY_MODE_FOREVER)) {
            throw new IllegalArgumentException("Invalid play mode: " + play_mode);
        }
        _play_mode = play_mode;
    }

    public int getParallelMode() {
        return _parallel_mode;
    }

    public void setParallelMode(final int parallel_mode) {
        // Unlike setPlayMode, there is no range check here, so any int is stored.
        this._parallel_mode = parallel_mode;
    }

    private int _bc_repeat_delay = 1000;
    private ThinkTimeGenerator _think_time_generator = null;
    private ReplayMode _replay_mode = ReplayMode.UNATTENDED;
    /**
     * Defaults to the highest play mode constant; adding a mode beyond it means widening the range
     * check in setPlayMode.
     */
    private int _play_mode = PLAY_MODE_FOREVER;
    public static final int PLAY_MODE_CASE = 1;
    public static final int PLAY_MODE_PAGE = 2;
    public static final int PLAY_MODE_URL = 3;
    public static final int PLAY_MODE_FOREVER = 4;

    private int _parallel_mode = PARALLEL_AFTER_RESPONSE;
    public static final int PARALLEL_AFTER_RESPONSE = 1;
    public static final int PARALLEL_START_RESPONSE = 2;
    private NetworkContext _network_context;
    private ReplayContext _replay_context;
}
