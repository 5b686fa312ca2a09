/*
 * Runs on a background thread started by Ec2Controller and makes sure a named security group
 * exists. It lists the account's groups and looks for the name. If the name is missing, it creates
 * the group and opens the ingress ports, and in either case it reports the result to the listener.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.util.TextFactory;
import com.xerox.amazonws.ec2.GroupDescription;
import com.xerox.amazonws.ec2.Jec2;

import java.util.List;

/**
 * Creates WeLoad security group if it doesn't exist
 */
class CreateSecurityGroup implements Runnable
{
	private Ec2Controller _controller;
	private Ec2ActionListener _listener;
	private String _group_name;
	
	CreateSecurityGroup(Ec2Controller controller, Ec2ActionListener listener, String group_name)
	{ 
		_controller = controller;
		_listener = listener;
		_group_name = group_name;
	}

	public void run()
	{
		try
		{
			Jec2 connection = Jec2Factory.getConnection(_controller._account);
			// An empty id array asks for all of the account's security groups.
			List<GroupDescription> groups = connection.describeSecurityGroups(new String[0]);
			
			boolean exists = false;
			for (GroupDescription group : groups)
				if (exists = group.getName().equals(_group_name))
					break;
			
			if (exists)
			{
				CloudAccounts.log.out("Security group creation was successful");
				// True means the group was found and nothing was changed.
				_listener.createSecurityGroupSucceeded(true);
			}
			else
			{
				connection.createSecurityGroup(_group_name, TextFactory.getText("CloudAccounts.amazon.security_group_description"));
				// Open RMI ports
				connection.authorizeSecurityGroupIngress(_group_name, "tcp", 1099, 1100, "0.0.0.0/0");
				// Open SSH port
				connection.authorizeSecurityGroupIngress(_group_name, "tcp", 22, 22, "0.0.0.0/0");
				
				CloudAccounts.log.out("Security group creation failed");
				_listener.createSecurityGroupSucceeded(false);
			}
		}
		catch (Exception e)
		{ 
			// This also catches errors from the listener's own success callback, which is then
			// reported again as a failure.
			_listener.createSecurityGroupFailed(e); 
		}
	}
}
