/*
 * Groups virtual users under one thread-group controller and holds the settings they share: file
 * content, per-profile repeat controllers and an optional ownership validator. The file content
 * provider and repeat controllers can only be replaced while the group holds no users, and users
 * cannot be added once the group is stopped. Stopping goes through the controller's finish with
 * the default VU stop timeout, and it can first dump each active user's state and IO-runner stack.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.io.PublicServerOwnershipValidator;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a single location for control of virtual user lifecycle.
 * 
 */
public class VUGroup extends ThreadGroupController
{
	public VUGroup()
	{
		// The static counter gives each group a distinct name, such as "Virtual User group 1",
		// then "Virtual User group 2".
		super(ThreadUtils.getWpiUtilsGroup(), "Virtual User group " + GROUP_ID.incrementAndGet());
		setWakeupWithInterrupt(true);
	}

	public synchronized void addVU(VirtualUser user)
	{
		if (isStopped())
			throw new IllegalStateException("Attempted to add user to stopped VUGroup");

		_users.add(user);
	}

	public synchronized void setDomainOwnershipConfiguration(DomainOwnershipConfiguration dom, NetworkContext ctx)
	{
		// The validator can be set only once. A null configuration leaves it unset, so a later
		// call may still set one.
		if (_access_restrictor != null)
			throw new IllegalStateException("ownership configuration already set");
		if (dom != null)
			_access_restrictor = new PublicServerOwnershipValidator(this, dom, ctx);
	}

	public synchronized PublicServerOwnershipValidator getPublicServerOwnershipValidator()
	{
		return _access_restrictor;
	}

	public synchronized int size()
	{
		return _users.size();
	}

	@Override
	public synchronized void initiateStop()
	{
		if (DEBUG_HALTED_USER_STATES)
		{
			StringWriter sw = new StringWriter(2048);
			PrintWriter pw = new PrintWriter(sw);
			pw.println("VUGroup - halting active users");
			for (VirtualUser u : _users)
			{
				if (u.DEBUGisStopped())
					continue;
				u.dumpState(pw, 1);
				ThreadUtils.printStackTrace(u._io_runner.getStackTrace(), 2, pw);
			}
			Debug.log.out(sw.toString());
		}
		super.initiateStop();
	}

	public boolean stop() throws InterruptedException
	{
		return finish(SystemProperties.getInstance().getDefaultVUStopTimeout());
	}

	/**
	 * Not synchronized itself; its callers are synchronized, so the empty check and the following
	 * write happen under the same lock.
	 */
	private void permitInitializationSetter()
	{
		if (!_users.isEmpty())
			throw new IllegalStateException("Unable to update group with active users");
	}

	public synchronized void setFileContentProvider(FileContentProvider cp)
	{
		permitInitializationSetter();
		_file_content_provider = cp;
	}

	public synchronized FileContentProvider getFileContentProvider()
	{
		return _file_content_provider;
	}

	public synchronized void setRepeatControllers(VURepeatController[] cont)
	{
		permitInitializationSetter();
		_repeat_controllers = cont;
	}

	public void configureRepeatConroller(VirtualUser user, int profile_number)
	{
		VURepeatController controller = null;

		synchronized (this)
		{
			if (_repeat_controllers != null)
			{
				// profile_number indexes the array directly, so a value outside its bounds throws
				// ArrayIndexOutOfBoundsException.
				controller = _repeat_controllers[profile_number];
			}
		}

		// The controller is called after the group lock is released, so addUser does not run while
		// this group is locked.
		if (controller != null)
			controller.addUser(user);
	}

	public synchronized void applyUserContextPlayMode(int play_mode)
	{
		for (VirtualUser u : _users)
		{
			UserContext ctx = u.getUserContext();
			ctx.setPlayMode(play_mode);
			// The updated context is passed back through the setter rather than relying only on
			// the change made to the returned object.
			u.setUserContext(ctx);
		}
	}

	private final Collection<VirtualUser> _users = new ArrayList<>();

	private static final AtomicInteger GROUP_ID = new AtomicInteger();

	private FileContentProvider _file_content_provider = null;
	private VURepeatController[] _repeat_controllers = null;
	private PublicServerOwnershipValidator _access_restrictor = null;

	/**
	 * Read once at class load; when true, initiateStop writes the state of each user not yet
	 * stopped to the debug log.
	 */
	public static boolean DEBUG_HALTED_USER_STATES = DebugProperties.getDebugState("VUGroup.haltedUserStates");
}
