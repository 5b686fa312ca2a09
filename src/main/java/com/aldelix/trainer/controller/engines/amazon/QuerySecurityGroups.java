/*
 * Runnable that fetches the security groups for the controller's account over the shared
 * Jec2Factory connection and passes the list, or any exception, to the listener.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.xerox.amazonws.ec2.GroupDescription;
import com.xerox.amazonws.ec2.Jec2;

import java.util.List;

class QuerySecurityGroups implements Runnable
{
    QuerySecurityGroups(Ec2Controller controller, Ec2ActionListener listener)
    {
        _controller = controller;
        _listener = listener;
    }

    public void run()
    {
        try
        {
            Jec2 jec2 = Jec2Factory.getConnection(_controller._account);
            // No group names are given, so the request is not restricted to named groups.
            List<GroupDescription> result = jec2.describeSecurityGroups(new String[]{});
            _listener.queryGroupsSucceeded(result);
        }
        catch (Exception e)
        {
            _listener.queryGroupsFailed(e);
        }
    }

    private Ec2Controller _controller;
    private Ec2ActionListener _listener;
}
