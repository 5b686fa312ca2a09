/*
 * Identifies one engine by the connection it belongs to plus the EC2 instance id. The ids are
 * copied out of a ReservationDescription.Instance when the identifier is built, and it is used as
 * the equality key for AmazonCloudEngineConfiguration.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudEngineIdentifier;
import com.xerox.amazonws.ec2.ReservationDescription;

/**
 * Unique combination of an Amazon web services account and a specific load engine 
 */
public class AmazonEngineIdentifier extends CloudEngineIdentifier 
{
	public AmazonEngineIdentifier(final ReservationDescription.Instance description, final AmazonConfiguration account)
	{
		this(description, new AmazonConnection(account));
	}

	public AmazonEngineIdentifier(final ReservationDescription.Instance description, final AmazonConnection connection)
	{
		_connection = connection;
		// The instance and image ids are copied here, so later changes to the description do not
		// affect this identifier.
		_instance_id = description.getInstanceId();
		_ami_id = description.getImageId();
	}
	
	public String getInstanceId() 
	{ return _instance_id; }

	public String getAmiId() 
	{ return _ami_id; }
	
	public AmazonConnection getConnection() 
	{ return _connection; }
		
	@Override
	public boolean equals(Object obj)
	{	
		if (!(obj instanceof AmazonEngineIdentifier))
			return false;
				
		AmazonEngineIdentifier that = (AmazonEngineIdentifier)obj;
		// The AMI id is ignored. The same instance id under two different accounts gives two
		// different identifiers.
		return (_instance_id.equals(that._instance_id) && _connection.equals(that._connection));
	}
	
	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ _connection.hashCode() ^ _instance_id.hashCode();
	}
	
	private final AmazonConnection _connection;
	private final String _instance_id;
	private final String _ami_id;

	@Override
	public AmazonConfiguration getAccount()
	{
		return _connection.getAccount();
	}
}
