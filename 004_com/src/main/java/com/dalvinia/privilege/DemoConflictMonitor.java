/*
 * Watches load-test process events and license multicast messages so that a demo test can be
 * stopped when it conflicts with a test on another controller. update keeps _in_test and
 * _kill_test in step with the process events. On a new test it broadcasts a TestStart message
 * carrying this controller's serial, or the demo license when there is no valid set. The license
 * callbacks either reply with a DemoTestConflict message or flag the running test for killing. The
 * halt itself happens on the next type-1 process event. setup registers the single instance with
 * both the controller and the license monitor.
 */
package com.dalvinia.privilege;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;

import elreren.license.ControllerLicenseMonitor;
import elreren.license.LicenseEvent;
import elreren.license.LicenseEventListener;
import elreren.license.LicenseMonitorMemento;
import elreren.net.MulticastMessage;

public class DemoConflictMonitor implements iProcessListener, LicenseEventListener
{
	@Override
	public void update(ProcessEvent e)
	{
		switch (e.getType())
		{
			// On a type-0 event with no test tracked, it announces this controller's license and
			// then marks a test in progress with no kill pending. A send failure is only logged,
			// and the flags are still set.
			case 0:
				if (!_in_test)
				{
					try
					{
						PrivilegeSet set = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet();
						LicenseMonitorMemento memento;

						if (set == null)
							memento = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.DEMO_LICENSE);

						else
							memento = new LicenseMonitorMemento("CONTROLLER", "0",
								PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet().getSerial());

						new MulticastMessage("TestStart:" + memento).send();
					}
					catch (IOException ex)
					{
						Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", ex);
					}

					_in_test = true;
					_kill_test = false;
				}

				break;

			// Acts on a kill flagged by a license callback: it halts the test, notifies listeners
			// with the recorded address, then clears the flag so this fires once per flag.
			case 1:
				if (_in_test && _kill_test)
				{
					LoadtestController.getInstance().halt();
					_listener.demoConflictDetected(_address);
					_kill_test = false;
				}

				break;

			case 2:
				_in_test = false;
				_kill_test = false;
				break;

		}
	}

	private static DemoConflictMonitor INSTANCE;

	/**
	 * Creates and registers the instance only once. If registering with the license monitor fails,
	 * the failure is logged and the controller registration stays in place.
	 */
	public static void setup()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DemoConflictMonitor();
			LoadtestController.getInstance().addListener(INSTANCE);

			try
			{
				ControllerLicenseMonitor.getInstance().addLicenseEventListener(INSTANCE);
			}
			catch (Exception ex)
			{
				Debug.log.out("Exception - " + ex);
			}
		}
	}

	public static DemoConflictMonitor getInstance()
	{
		setup();
		return INSTANCE;
	}

	public void announceReceived(LicenseEvent e)
	{
	}

	public void conflictDiscovered(LicenseEvent e)
	{
	}

	public void terminateReceived(LicenseEvent e)
	{
	}

	/**
	 * Messages carrying the plain demo license are ignored. During a test, nothing happens when
	 * neither side is a demo. If both sides are demos, it replies with a conflict. If only this
	 * side is a demo, it flags its own test to be killed. If only the other side is a demo, it
	 * replies with its own serial.
	 */
	public void demoStarted(LicenseEvent e)
	{
		if (e.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE))
			return;

		if (_in_test)
		{
			try
			{
				Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test started on " +
					e.getMemento().getAddress());

				boolean other_demo = e.getMemento().getLicense().startsWith("demo-");

				PrivilegeSet test_set = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet();

				boolean us_demo = (test_set == null);

				if ((us_demo || other_demo) == false)
					return;

				if (us_demo)
				{
					if (other_demo)
					{
						LicenseMonitorMemento memento = new LicenseMonitorMemento("CONTROLLER", "0",
							PrivilegeManager.DEMO_LICENSE);

						new MulticastMessage("DemoTestConflict:" + memento).send();
					}

					else
						_kill_test = true;
				}

				else
				{
					LicenseMonitorMemento memento = new LicenseMonitorMemento("CONTROLLER", "0",
						test_set.getSerial());

					new MulticastMessage("DemoTestConflict:" + memento).send();
				}
			}
			catch (IOException ex)
			{
				Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", ex);
			}
		}
	}

	/**
	 * Flags the test for killing only when a test is tracked, there is no valid load-test set, the
	 * controller is active and the best mode is DEMO. It keeps the sender's address for the
	 * listener call.
	 */
	public void demoConflictDiscovered(LicenseEvent e)
	{
		if (e.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE))
			return;

		if (!_in_test)
			return;

		PrivilegeSet test_set = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet();
		boolean us_demo = test_set == null;

		if (us_demo == false)
			return;

		Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test conflict was " +
			"received from " + e.getMemento().getAddress());

		if (!LoadtestController.getInstance().isActive())
			return;

		if (ApplicationMode.getInstance().getBestLicensedMode() != ApplicationMode.Mode.DEMO)
			return;

		Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - halting the test.");

		_kill_test = true;
		_address = e.getMemento().getAddress();
	}

	public void addDemoConflictListener(DemoConflictListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	/**
	 * addDemoConflictListener adds targets to this dispatcher, and _listener is the implementation
	 * obtained from it.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(DemoConflictListener.class);
	protected DemoConflictListener _listener =
		(DemoConflictListener) MethodDispatcher.getImplementation(_listener_manger);

	private boolean _in_test = false;
	private boolean _kill_test = false;
	private String _address = null;
}
