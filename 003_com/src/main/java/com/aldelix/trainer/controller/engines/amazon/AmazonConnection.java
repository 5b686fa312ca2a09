/*
 * Wraps an account and opens Jec2 clients only on demand, through Jec2Factory. Equality and
 * hashing follow the account, so connections for equal accounts count as the same connection.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.xerox.amazonws.ec2.Jec2;

/**
 * Describes a connection to Amazon web services WITHOUT actually connecting. 
 */
public class AmazonConnection
{
	private final AmazonConfiguration _account;
	
	public AmazonConnection(AmazonConfiguration account)
	{
		_account = account;
	}
	
	public AmazonConfiguration getAccount() 
	{ return _account; }
	
	@Override
	public boolean equals(Object that_obj)
	{
		if (that_obj instanceof AmazonConnection)
		{
			AmazonConnection that = (AmazonConnection)that_obj;
			return (_account.equals(that._account));
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// This mixes the class hash with the account hash, which keeps it consistent with equals.
		return getClass().hashCode() ^ _account.hashCode();
	}
	
	public Jec2 createConnection()
	{ return Jec2Factory.getConnection(_account); }
	
	@Override
	public String toString()
	{
		return _account.toString();
	}
}
