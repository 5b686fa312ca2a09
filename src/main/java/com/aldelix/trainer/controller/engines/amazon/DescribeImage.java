/*
 * Fetches the EC2 details for one image id on a background thread and hands them, together with
 * the original descriptor, to the listener.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.Jec2;

import java.util.List;

/**
 * Obtains information about an Amazon machine image from its identifier
 */
class DescribeImage implements Runnable
{
	private Ec2Controller _controller;
	private Ec2ActionListener _listener;
	private AmiDescriptor _image;
	
	DescribeImage(Ec2Controller controller, Ec2ActionListener listener, AmiDescriptor image)
	{ 
		_controller = controller;
		_listener = listener;
		_image = image;
	}

	public void run()
	{
		try
		{
			Jec2 connection = Jec2Factory.getConnection(_controller._account);
			List<ImageDescription> results = connection.describeImages(new String[] {_image.getId()});
			// Only the first result is used. An empty result list throws
			// IndexOutOfBoundsException, which the catch block reports as describeImageFailed.
			_listener.desribeImageSucceeded(_image, results.get(0));
		}
		catch (Exception e)
		{ _listener.describeImageFailed(e, _image); }
	}
}
