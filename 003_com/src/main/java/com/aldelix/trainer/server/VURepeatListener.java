package com.aldelix.trainer.server;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.VirtualUser;

/**
 * Listener that reports virtual user events to a repeat controller.
 */
class VURepeatListener extends BaseVUListener
{
	/**
	 * Create a new repeat listener instance for specified user.
	 *
	 * @param user virtual user to track.
	 * @param controller global repeat controller.
	 */
	public VURepeatListener(VirtualUser user, VURepeatController controller) {
		_vuser = user;
		_controller = controller;
		// Both fields are assigned before registering, so an event delivered right away finds them
		// set.
		user.addVUEventListener(this);
	}

	/**
	 * Indicates that the virtual user has started.
	 */
	@Override
	public void started() {
        _controller.userStarted(_vuser);
	}

	/**
	 * Indicates that an iteration through the test case has ended.
	 */
	@Override
    public void loopEnded(boolean is_pause) {
        _controller.loopEnded(_vuser);
    }

	private VirtualUser _vuser;
	private VURepeatController _controller;
}
