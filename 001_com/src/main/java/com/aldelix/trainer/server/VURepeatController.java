/*
 * Shares one budget of repeats among the virtual users attached to it. A user's start and each of
 * its completed loops use up one repeat. Once none remain, a starting user is stopped and a
 * looping user is told to break its loops. Static helpers split each profile entry's maximum
 * repeats across engines and build one controller per count.
 */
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
    public VURepeatController(int repeats_allowed) {
        _repeats_remaining = repeats_allowed;
    }

    public void addUser(IVirtualUser vuser) {
        // The listener registers itself with the user in its constructor, so no reference needs to
        // be kept here.
        new VURepeatListener(vuser, this);
    }

    public static int[][] splitRepeats(int engines, LoadProfile profile) {
        if(!(profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration)) {
            return (int[][])null;
        }

        int [][] result = new int[engines][profile.getNumberEntries()];

        ListIterator<LoadProfileEntry> li = profile.getEntries().listIterator();
        while(li.hasNext()) {
            int maxrepeats = li.next().getMaximumRepeats();
            // Example: 7 repeats over 3 engines gives base 2 and remainder 1, so engine 0 gets 3
            // and engines 1 and 2 get 2, totalling 7. Zero engines throws ArithmeticException here
            // when the profile has entries.
            int base_repeats = maxrepeats/engines;
            int remainder = maxrepeats % engines;
            for(int engine=engines-1;engine >= 0;engine--) {
                int repeats = base_repeats;
                if(engine < remainder) {
                    repeats++;
                }
                //Since we are working with a listIterator, use the previous index to get the index even though it has already
                // moved on.
                result[engine][li.previousIndex()] = repeats;
            }
        }

        return result;
    }

    public static int getMinimumUserRequirement(int engines, LoadProfile profile) {
        int users = 0;
        for(LoadProfileEntry entry : profile.getEntries()) {
            // min(repeats, engines) equals the number of engines given a nonzero share by
            // splitRepeats; e.g. entries of 2 and 10 repeats on 4 engines need 2 + 4 = 6 users.
            users += Math.min(entry.getMaximumRepeats(), engines);
        }
        return users;
    }

    public static VURepeatController[] parseMaxRepeats(int[] repeats) {
        if(repeats == null) {
            return null;
        }

        VURepeatController controllers[] = new VURepeatController[repeats.length];
        for(int idx=repeats.length-1;idx >= 0;idx--) {
            controllers[idx] = new VURepeatController(repeats[idx]);
        }
        return controllers;
    }

    protected void userStarted(IVirtualUser vuser) {
        boolean stop;
        // Check and decrement happen together under the lock, and the call on the user is made
        // after it is released. With 2 repeats, the start leaves 1, the first loop end leaves 0,
        // and the second loop end breaks the loops.
        synchronized(this) {
            stop = _repeats_remaining <= 0;
            if(!stop) {
                _repeats_remaining -= 1 ;
            }
            if(_debug_repeats) {
                Debug.log.out("VURepeatController.bcStarted() - repeats remaining = " + _repeats_remaining);
            }
        }

        if(stop) {
            if(_debug_repeats) {
                Debug.log.out("VURepeatController.bcStarted() - VU is starting, but should not be allowed to (repeats depleted)");
            }
            vuser.stop();
        }
    }

    protected void loopEnded(IVirtualUser vuser) {
        boolean stop;
        synchronized (this) {
            stop = _repeats_remaining <= 0;
            if(!stop) {
                _repeats_remaining -= 1;
            }
            if(_debug_repeats) {
                Debug.log.out("VURepeatController.bcEnded() - repeats remaining = " + _repeats_remaining);
            }
        }

        if(stop) {
            if(_debug_repeats) {
                Debug.log.out("VURepeatController.bcEnded() - stopping VU");
            }
            vuser.getUserContext().setPlayMode(PlayMode.TESTCASE_BREAK_LOOPS);
        }
    }

    private int _repeats_remaining;
    protected static boolean _debug_repeats = DebugProperties.getDebugState("VURepeatController.status");
}
