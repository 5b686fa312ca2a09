package com.aldelix.trainer.controller.engines.amazon;

import com.xerox.amazonws.ec2.GroupDescription;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.KeyPairInfo;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.util.List;

/**
 * Each Ec2Controller operation has a failed and a succeeded callback here. They are called from
 * the worker thread that runs the operation, so implementations must handle any thread hand-off
 * themselves.
 */
public interface Ec2ActionListener
{
	public void describeImageFailed(Exception e, AmiDescriptor image);
	public void desribeImageSucceeded(AmiDescriptor image, ImageDescription details);
		
	public void queryImagesFailed(Exception e);
	public void queryImagesSucceeded(List<AmiDescriptor> mi_list);
	
	public void queryKeysFailed(Exception e);
	public void queryKeysSucceeded(List<KeyPairInfo> keys);

	public void queryGroupsFailed(Exception e);
	public void queryGroupsSucceeded(List<GroupDescription> groups);

	public void startEnginesFailed(Exception e);
	public void startEnginesSuccessful(ReservationDescription rd);

	public void stopEngineFailed(Exception e);
	public void stopEngineSucceeded(AmazonEngineIdentifier instance, boolean success);

	public void createSecurityGroupFailed(Exception e);
	/**
	 * True means the group already existed; false means CreateSecurityGroup just created it.
	 */
	public void createSecurityGroupSucceeded(boolean already_exists);
}
