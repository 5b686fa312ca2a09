/*
 * Implements every Ec2ActionListener callback by logging it as unexpected, and passes the
 * exception along when the callback has one. A subclass overrides only the callbacks for the
 * operations it starts. Any other callback that arrives then leaves a trace in the debug log
 * instead of being dropped silently.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.util.Debug;
import com.xerox.amazonws.ec2.GroupDescription;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.KeyPairInfo;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.util.List;

public class BaseEc2ActionListener implements Ec2ActionListener
{
	public void describeImageFailed(Exception e, AmiDescriptor ami)
	{	Debug.log.out("Unexpected callback to BaseEc2ActionListener.describeImageFailed() - image_id=" + ami.getId(), e); }

	public void desribeImageSucceeded(AmiDescriptor descriptor, ImageDescription description)
	{   Debug.log.out("Unexpected callback to BaseEc2ActionListener.describeImageSucceeded()"); }

	public void queryImagesFailed(Exception e)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.queryImagesFailed()", e); }

	public void queryImagesSucceeded(List<AmiDescriptor> mi_list)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.queryImagesSucceeded()"); }

	public void queryKeysFailed(Exception e)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.queryKeysFailed()", e); }

	public void queryKeysSucceeded(List<KeyPairInfo> keys)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.queryKeysSucceeded()"); }

	public void queryGroupsFailed(Exception e)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.queryGroupsFailed()", e); }

	public void queryGroupsSucceeded(List<GroupDescription> groups)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.queryGroupsSucceeded()"); }

	public void startEnginesFailed(Exception e)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.startEnginesFailed()", e); }

	public void startEnginesSuccessful(ReservationDescription rd)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.startEnginesSuccessful()"); }

	public void stopEngineFailed(Exception e)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.stopEngineFailed()", e); }

	/**
	 * The engine identifier and the success flag are not logged. Only the fact that the call
	 * arrived is recorded.
	 */
	public void stopEngineSucceeded(AmazonEngineIdentifier engine, boolean success)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.stopEngineSucceeded()"); }
	
	public void createSecurityGroupFailed(Exception e)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.createSecurityGroupFailed()", e); }

	/**
	 * The already_exists flag is ignored. Only the fact that the call arrived is recorded.
	 */
	public void createSecurityGroupSucceeded(boolean already_exists)
	{ Debug.log.out("Unexpected callback to BaseEc2ActionListener.createSecurityGroupSucceeded()"); }
	}
