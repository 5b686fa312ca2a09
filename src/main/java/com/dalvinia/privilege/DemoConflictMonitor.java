/*
 * Reacts to load-test process events and to license multicast events, and stops a local demo test
 * that runs at the same time as another test on the network. When a test begins, it multicasts a
 * TestStart message carrying this controller's license: the demo license, or the load-test serial.
 * When another controller reports a demo start or a conflict, it either replies with a
 * DemoTestConflict message or marks the local test to be killed. The kill happens on a later
 * process event, which halts LoadtestController and passes the remote address to
 * DemoConflictListeners. The _in_test, _kill_test and _address fields carry state between the two
 * listener interfaces.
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
    private static DemoConflictMonitor INSTANCE;

    /**
     * Proxy pair: calls on _listener are forwarded by the dispatcher to the targets added through
     * addDemoConflictListener.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(DemoConflictListener.class);
    protected DemoConflictListener _listener =
            (DemoConflictListener)MethodDispatcher.getImplementation(_listener_manger);

    /**
     * Set by the first type 0 process event and cleared by type 2; _kill_test asks for a halt on
     * the next type 1 event while a test runs.
     */
    private boolean _in_test = false;
    private boolean _kill_test = false;
    private String _address = null;

    public void update(ProcessEvent p)
    {
        switch (p.getType())
        {
            case 0 :
                // Only the first type 0 event of a test announces. Later ones are ignored until a
                // type 2 event clears _in_test. The flag is set even when the send fails, so a
                // failed announce is not retried.
                if (!_in_test) {
                    try {
                        LicenseMonitorMemento m;
                        if (PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null) {
                            m = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.DEMO_LICENSE);
                        }
                        else {
                            m = new LicenseMonitorMemento("CONTROLLER", "0",
                                    PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet().getSerial());
                        }

                        new MulticastMessage("TestStart:" + m).send();
                    } catch (IOException x) {
                        Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", x);
                    }

                    _in_test = true;
                    _kill_test = false;
                }
                break;
            case 1 :
                // The halt is deferred from the license callbacks to this event. The flag is reset
                // so the listener is told once per kill request.
                if (_in_test && _kill_test)
                {
                    LoadtestController.getInstance().halt();
                    _listener.demoConflictDetected(_address);
                    _kill_test = false;
                }
                break;
            case 2 :
                _in_test = false;
                _kill_test = false;
                break;
            default:
                break;
        }
    }

    /**
     * Registers the single instance with both the controller and the license monitor only once;
     * getInstance calls it, so the first access does the setup.
     */
    public static void setup()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new DemoConflictMonitor();
            LoadtestController.getInstance().addListener(INSTANCE);
            ControllerLicenseMonitor.getInstance().addLicenseEventListener(INSTANCE);
        }
    }

    public static DemoConflictMonitor getInstance()
    {
        setup();
        return INSTANCE;
    }

    public void announceReceived(LicenseEvent e) { }

    public void conflictDiscovered(LicenseEvent e) { }

    public void terminateReceived(LicenseEvent e) { }

    public void demoStarted(LicenseEvent e)
    {
        // Events carrying exactly DEMO_LICENSE are ignored; only other licenses reach the conflict
        // handling below.
        if (e.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE))
            return;

        if (_in_test)
        {
            try
            {
                Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test started on " +
                        e.getMemento().getAddress());

                boolean demo = e.getMemento().getLicense().startsWith("demo-");
                PrivilegeSet loadtest_license = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet();
                boolean local_demo = loadtest_license == null;

                // Four outcomes. A local demo with a remote license not starting with "demo-" sets
                // _kill_test. A local demo with a "demo-" remote multicasts DEMO_LICENSE. A
                // licensed local run with a "demo-" remote multicasts its own serial. A licensed
                // run with a non-demo remote does nothing.
                if (local_demo || demo)
                {
                    if (local_demo)
                    {
                        if (!demo)
                            _kill_test = true;
                        else
                        {
                            LicenseMonitorMemento memento =
                                    new LicenseMonitorMemento("CONTROLLER", "0",
                                            PrivilegeManager.DEMO_LICENSE);

                            new MulticastMessage("DemoTestConflict:" + memento).send();
                        }
                    }
                    else
                    {
                        LicenseMonitorMemento memento =
                                new LicenseMonitorMemento("CONTROLLER", "0",
                                        loadtest_license.getSerial());

                        new MulticastMessage("DemoTestConflict:" + memento).send();
                    }
                }
            }
            catch (IOException x)
            {
                Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", x);
            }
        }
    }

    /**
     * Marks the local test for halting only when all of these hold: the remote license differs
     * from DEMO_LICENSE, a test is running, no valid load-test set exists, the controller is
     * active, and the best mode is DEMO. The halt itself comes on the next type 1 process event,
     * which uses the stored address.
     */
    public void demoConflictDiscovered(LicenseEvent e)
    {
        if (e.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE)) return;

        if (!_in_test) return;

        boolean local_demo = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null;

        if (!local_demo) return;

        Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test conflict was received from " +
                e.getMemento().getAddress());

        if (!LoadtestController.getInstance().isActive()) return;

        if (ApplicationMode.getInstance().getBestLicensedMode() != ApplicationMode.Mode.DEMO) return;

        Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - halting the test.");
        _kill_test = true;
        _address = e.getMemento().getAddress();
    }

    public void addDemoConflictListener(DemoConflictListener l)
    {
        _listener_manger.addTarget(l);
    }
}
