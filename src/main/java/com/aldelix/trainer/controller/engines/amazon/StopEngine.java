/*
 * Runnable that terminates one EC2 instance, identified by the engine id, on the controller's
 * account. It logs the stop and tells the listener, passing false as the second argument.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.xerox.amazonws.ec2.EC2Exception;
import com.xerox.amazonws.ec2.Jec2;

class StopEngine implements Runnable
{
    StopEngine(Ec2Controller controller, AmazonEngineIdentifier engine_id, Ec2ActionListener listener)
    {
        _controller = controller;
        _listener = listener;
        _engine_id = engine_id;
    }

    public void run()
    {
        try
        {
            Jec2 jec2 = Jec2Factory.getConnection(_controller._account);
            jec2.terminateInstances(new String[] { _engine_id.getInstanceId() });
            CloudAccounts.log.out("Engine stopped " + _engine_id.getInstanceId());
            _listener.stopEngineSucceeded(_engine_id, false);
        }
        catch (EC2Exception e)
        {
            _listener.stopEngineFailed(e);
        }
    }

    private Ec2Controller _controller;
    private Ec2ActionListener _listener;
    private AmazonEngineIdentifier _engine_id;
}
