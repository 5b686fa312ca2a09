package com.aldelix.trainer.server;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.playback.VirtualUser;

import java.util.ListIterator;

/**
 * Controller for REPEATS
 */
public class VURepeatController
{
	/**
	 * Create a new repeat controller instance used for REPEATS.
	 *
	 * @param repeats REPEATS
	 */
	public VURepeatController(int repeats) {
		// A single counter serves every user attached to this controller. Each start and each loop
		// end consumes one repeat.
		_repeats_remaining = repeats;
	}

	/**
	 * Attach repeat controller to user.
	 *
	 * @param vuser live virtual user
	 */
	public void addUser(VirtualUser vuser) {
		// The listener registers itself with the user in its constructor, so the new object does
		// not need to be kept.
		new VURepeatListener(vuser, this);
	}

	/**
	 * Split repeats over multiple engines.
	 *
	 * @param engines number of engines
	 * @param profile load profile with the maximum repeats per entry
	 * @return repeats per engine and profile entry, or null if the profile does not run to completion
	 */
	public static int[][] splitRepeats(int engines, LoadProfile profile) {
		// Null means no limits, which UserDistributionMap treats as no required entries.
		if (!(profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration))
			return null;

		int [][] result = new int[engines] [profile.getNumberEntries()];
		ListIterator<LoadProfileEntry> itr = profile.getEntries().listIterator();

		// compute user limit for each repeat
		while (itr.hasNext()) {
			int repeat_limit = itr.next().getMaximumRepeats();
			// Example: 10 repeats over 3 engines gives 4, 3 and 3; lower engine indexes get the
			// extra. Zero engines throws ArithmeticException.
			int base_repeats = repeat_limit / engines;
			int remainder = repeat_limit % engines;
			for (int e = engines - 1; e >= 0; e--)
				result[e] [itr.previousIndex()] = (e < remainder) ? base_repeats + 1 : base_repeats;
		}

		return result;
	}

	/**
	 * Compute total number of users required to cover all repeat entries in profile, each entry limited to the
	 * given number of users.
	 *
	 */
	public static int getMinimumUserRequirement(int scalar_user_limit, LoadProfile profile) {
		int total_users = 0;
		for (LoadProfileEntry entry : profile.getEntries())
			total_users += Math.min(entry.getMaximumRepeats(), scalar_user_limit);
		return total_users;
	}

	/**
	 * Convert array of maximum repeat values to a list of repeat controllers (one for each value).
	 *
	 * @param maximum_repeats Controller repeat array
	 * @return repeat controllers or null if no repeats present
	 */
    public static VURepeatController[] parseMaxRepeats(int[] maximum_repeats) {
    	if (maximum_repeats == null)
		    return null;

        VURepeatController[] repeat_controllers = new VURepeatController [maximum_repeats.length];
	    for(int i = maximum_repeats.length - 1; i >= 0; i--)
		    repeat_controllers[i] = new VURepeatController(maximum_repeats[i]);

        return repeat_controllers;
    }

	/**
	 * Invoked by {@link com.aldelix.trainer.server.VURepeatListener} upon startup detection of this virtual
	 * user (live or simulated). If repeat limit of user has been reached, method will stop the VU.
	 *
	 * @param user live (or simulated) user
	 */
	protected void userStarted(VirtualUser user) {
		// if repeats depleted, VU is stopped almost immediately after starting
		boolean repeats_depleted;
		synchronized (this){
			// Checking and decrementing in one synchronized step stops two users from both taking
			// the last repeat. The stop call runs outside the lock.
			if ((repeats_depleted = (_repeats_remaining <= 0)) == false)
				_repeats_remaining--;
			if (_debug_repeats)
				Debug.log.out("VURepeatController.bcStarted() - repeats remaining = " + _repeats_remaining);
		}

		if (repeats_depleted) {
            if (_debug_repeats)
                Debug.log.out("VURepeatController.bcStarted() - VU is starting, but should not be allowed to (repeats depleted)");
            user.stop();
        }
	}

	/**
	 * Invoked by {@link com.aldelix.trainer.server.VURepeatListener} at the end of an iteration of a virtual
	 * user's playback.
	 * <p>
	 * Method does NOT decrease counter if there are no repeats left (i.e. negative repeats are not reported). Upon
	 * detecting depleted repeats, the method changes the play mode of the user to stop it.
	 *
	 * @param user live (or simulated) user
	 */
	protected void loopEnded(VirtualUser user) {
		boolean repeats_depleted;
		synchronized (this){
			if ((repeats_depleted = (_repeats_remaining <= 0)) == false)
				_repeats_remaining--;
			if (_debug_repeats)
				Debug.log.out("VURepeatController.bcEnded() - repeats remaining = " + _repeats_remaining);
		}

		if (repeats_depleted)  {
			if (_debug_repeats)
				Debug.log.out("VURepeatController.bcEnded() - stopping VU");
            // Unlike userStarted, the user is not stopped directly; its play mode is changed
            // instead.
            user.getUserContext().setPlayMode(1);
	    }
	}

    // general debugging output for repeat controller
    protected static boolean _debug_repeats = DebugProperties.getDebugState("VURepeatController.status");

	// number of repeats remaining
    private int _repeats_remaining;
}
