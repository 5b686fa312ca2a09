/*
 * Registers itself on the given virtual user at construction and forwards that user's start and
 * loop-end events to its controller, ignoring whether the loop completed.
 */
package com.aldelix.trainer.server;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.IVirtualUser;

class VURepeatListener extends BaseVUListener {	
    public VURepeatListener(IVirtualUser vuser, VURepeatController controller) {
        _vuser = vuser;
        _controller = controller;
        vuser.addVUEventListener(this);
    }

    public void started() {
        _controller.userStarted(_vuser);
    }

    public void loopEnded(boolean complete) {
        _controller.loopEnded(_vuser);
    }

    private IVirtualUser _vuser;
    private VURepeatController _controller;
}
