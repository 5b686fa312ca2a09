/*
 * Runnable that fetches the key pairs for the controller's account over the shared Jec2Factory
 * connection and passes the list, or any exception, to the listener.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.xerox.amazonws.ec2.Jec2;
import com.xerox.amazonws.ec2.KeyPairInfo;

import java.util.List;

class QuerySecurityKeys implements Runnable
{
    QuerySecurityKeys(Ec2Controller controller, Ec2ActionListener listener)
    {
        _controller = controller;
        _listener = listener;
    }

    public void run()
    {
        try
        {
            Jec2 jec2 = Jec2Factory.getConnection(_controller._account);
            // No key names are given, so the request is not restricted to named key pairs.
            List<KeyPairInfo> key_list = jec2.describeKeyPairs(new String[]{});
            _listener.queryKeysSucceeded(key_list);
        }
        catch (Exception e)
        {
            _listener.queryKeysFailed(e);
        }
    }

    private Ec2Controller _controller;
    private Ec2ActionListener _listener;
}
