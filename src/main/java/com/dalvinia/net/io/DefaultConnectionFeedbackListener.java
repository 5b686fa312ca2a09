package com.dalvinia.net.io;

import com.dalvinia.net.hostname.CachingResolver;
import com.dalvinia.net.hostname.HostnameResolver;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * A ConnectionFeedbackListener that demotes failed addresses in a caching hostname resolver.
 */
public class DefaultConnectionFeedbackListener implements ConnectionFeedbackListener
{
	/**
	 * 
	 * @param handler {@link BaseChannelHandler} that had the problem
	 * @param failed_ip address that failed
	 * @param next_ip address next in line for a connection attempt
	 * @param ce the actual problem
	 */
	@Override
	public void connectionToAddressFailed(BaseChannelHandler handler, InetAddress failed_ip, InetAddress next_ip, SocketException ce)
	{
		// Only the failed address matters here; next_ip and ce are ignored.
		demoteConnectionsToAddress(handler, failed_ip);
	}//end connectionToAddressFailed()


	/**
	 * Tell the handler's hostname resolver to demote the given IP address, if it is a caching resolver.
	 *
	 * @return whether the resolver was updated
	 */
	protected boolean demoteConnectionsToAddress(BaseChannelHandler handler, InetAddress address)
	{
		// The handler's _context must not be null.
		HostnameResolver resolver = handler._context.getHostnameResolver();
		if ( !(resolver instanceof CachingResolver) )
		{
			return false;
		}

		// The demotion is keyed by the handler's _host, not by any mapped destination.
		return ((CachingResolver)resolver).updateAfterConnectionFailure(handler._host, address);
	}//end demoteConnectionsToAddress()


	/**
	 * Holds no state, so one shared instance serves all handlers.
	 */
	public static final DefaultConnectionFeedbackListener DEFAULT_INSTANCE = new DefaultConnectionFeedbackListener();
}//end class DefaultConnectionFeedbackListener
