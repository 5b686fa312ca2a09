/*
 * Runnable that lists the EC2 images owned by one fixed owner id. It keeps those that
 * Ec2Controller.checkLoadEngineImage recognizes as load engines and reports the list, or the
 * failure, to the Ec2ActionListener.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.util.Debug;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.Jec2;

import java.util.ArrayList;
import java.util.List;

class QueryImages implements Runnable
{
    QueryImages(Ec2Controller controller, Ec2ActionListener listener)
    {
        _controller = controller;
        _listener = listener;
    }

    public void run()
    {
        try
        {
            Jec2 jec2 = Jec2Factory.getConnection(_controller._account);
            List<String> owners = new ArrayList<String>();
            owners.add("928695140553");
            List<ImageDescription> images = jec2.describeImagesByOwner(owners);

            List<AmiDescriptor> results = new ArrayList<AmiDescriptor>();
            for (ImageDescription image : images)
            {
                try
                {
                    // A null result means the image is not a load engine, so it is skipped; an
                    // exception is logged with the image location and skips only that image, so
                    // one bad image does not fail the query.
                    AmiDescriptor load_engine = Ec2Controller.checkLoadEngineImage(image, _controller._account);
                    if (load_engine != null)
                        results.add(load_engine);
                }
                catch (Exception e)
                {
                    Debug.log.out("QueryImages.run() - unrecognized AMI descriptor location: " + image.getImageLocation());
                }
            }
            _listener.queryImagesSucceeded(results);
        }
        catch (Exception e)
        {
            _listener.queryImagesFailed(e);
        }
    }

    private Ec2Controller _controller;
    private Ec2ActionListener _listener;
}
