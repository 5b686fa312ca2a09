/*
 * Runnable that launches EC2 instances for the given LaunchConfiguration on the controller's
 * account. It logs each created instance's id and image id and reports the reservation, or any
 * exception, to the listener.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.xerox.amazonws.ec2.Jec2;
import com.xerox.amazonws.ec2.LaunchConfiguration;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.util.List;

class StartEngines implements Runnable
{
    StartEngines(LaunchConfiguration launch_config, Ec2Controller controller, Ec2ActionListener listener)
    {
        _launch_config = launch_config;
        _controller = controller;
        _listener = listener;
    }

    public void run()
    {
        try
        {
            Jec2 jec2 = Jec2Factory.getConnection(_controller._account);
            ReservationDescription result = jec2.runInstances(_launch_config);
            // getInstances is cast through a raw List so the loop can use the element type; the
            // cast is unchecked.
            for (ReservationDescription.Instance instance : (List<ReservationDescription.Instance>) (List) result.getInstances())
                CloudAccounts.log.out("engine created: instance=" + instance.getInstanceId() + ", image=" + instance.getImageId());
            // The listener is told of success only after every instance has been logged.
            _listener.startEnginesSuccessful(result);
        }
        catch (Exception e)
        {
            _listener.startEnginesFailed(e);
        }
    }

    private LaunchConfiguration _launch_config;
    private Ec2Controller _controller;
    private Ec2ActionListener _listener;
}
