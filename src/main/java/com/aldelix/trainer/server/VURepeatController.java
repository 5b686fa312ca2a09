package com.aldelix.trainer.server;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.ListIterator;

public class VURepeatController {

    private int _repeats_remaining;

    public VURepeatController(int repeats_allowed) {
        _repeats_remaining = repeats_allowed;
    }

    public void addUser(IVirtualUser vuser) {
        // vuser will become eligible for garbage collection once all of its
        // listeners are eligible
        new VURepeatListener(vuser, this);
    }

    /**
     * Calculates the iterations-per-engine based on the number of available
     * engines and the configured load profile.  If the profile is not 
     * run-to-completion, this will return null (iteration splitting is not
     * valid in that case).
     */
    public static int[][] splitRepeats(int engines, LoadProfile profile) {
        if (!(profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration)) {
            return null;
        }
        int[][] result = new int[engines][profile.getNumberEntries()];
        ListIterator<LoadProfileEntry> li = profile.getEntries().listIterator();
        while (li.hasNext()) {
            int maxrepeats = li.next().getMaximumRepeats();
            int base_repeats = maxrepeats / engines;
            int remainder = maxrepeats % engines;
            // when the engines do not divide equally into the repeats, start
            // distributing the remainder from the last to the first
            // this is so that the first engine always gets an evenly-divided
            // repeats value, regardless of whether the full set of engines
            // is available or some have failed
            for (int engine=engines-1;engine>=0;--engine) {
                int repeats = base_repeats;
                if (engine >= engines - remainder) repeats++;
                // engine index used for array access
                // entry index used for array access
                result[engine][li.previousIndex()] = repeats;
            }
        }
        return result;
    }
    
    /**
     * Computes the minimum user licensing necessary to run the load profile.
     * Splitting via iterations is performed, thus this value is useful for
     * calculating the minimum number of engines needed to run the load profile.
     * @param engines the number of engines performing the run
     * @param profile the load profile to be run
     * @return the lowest number of users necessary per engine
     */
    public static int getMinimumUserRequirement(int engines, LoadProfile profile) {
        // user license authorizes a user for the ENTIRE test - we must therefore
        // figure out what the maximum size the test will get to, regardless
        // of the test type (time-based, iterations, etc)
        int users = 0;
        for (LoadProfileEntry entry : profile.getEntries()) {
            users += Math.min(entry.getMaximumRepeats(), engines);
        }
        return users;
    }
    
    public static VURepeatController[] parseMaxRepeats(int[] repeats) {
        if (repeats == null) return null;
        VURepeatController[] controllers = new VURepeatController[repeats.length];
        for (int idx=repeats.length-1;idx>=0;--idx) {
            controllers[idx] = new VURepeatController(repeats[idx]);
        }
        return controllers;
    }

    protected void userStarted(IVirtualUser vuser) {
        // vu is starting - it is now going through iteration
        // one and eventually will issue a vuLoopEnded call
        // the following will ensure that the start of the iteration is
        // accounted for, but will also ensure that the synchronization
        // blocks in vuLoopEnded do not take too much processing time
        // our goal is to get as much work done before the VU actually hits
        // repeat #2, which will be in parallel with the bcEnded() call
        // for repeat #1
        boolean stop;
        synchronized (this) {
            stop = (_repeats_remaining <= 0);
            if (!stop) {
                _repeats_remaining--;
            }
            if (_debug_repeats) {
                Debug.log.out("VURepeatController.bcStarted() - repeats remaining = " + _repeats_remaining);
            }
        }
        if (stop) {
            if (_debug_repeats) {
                Debug.log.out("VURepeatController.bcStarted() - VU is starting, but should not be allowed to (repeats depleted)");
            }
            vuser.stop();
        }
    }

    
    
    protected void loopEnded(IVirtualUser vuser) {
        // vultron must track how many iterations are being run and terminate VUs once
        // the requested number of repeats have been executed
        boolean stop;
        synchronized (this) {
            stop = (_repeats_remaining <= 0);
            if (!stop) {
                _repeats_remaining--;
            }
            if (_debug_repeats) {
                Debug.log.out("VURepeatController.bcEnded() - repeats remaining = " + _repeats_remaining);
            }
        }
        if (stop) {
            if (_debug_repeats) Debug.log.out("VURepeatController.bcEnded() - stopping VU");
            // break the loop cycle
            vuser.getUserContext().setPlayMode(PlayMode.TESTCASE_BREAK_LOOPS.getOldPlayMode());
        }
    }

    protected static boolean _debug_repeats = DebugProperties.getDebugState("VURepeatController.status");

}
