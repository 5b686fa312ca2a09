/*
 * Builds an image registry holding the pass and fail report images from the plug-in bundle, keyed
 * by their file names PASS and FAIL. The images are owned by a resource manager tied to the given
 * control, so they are released when that control is disposed.
 */
package com.dalvinia.jface;

import com.dalvinia.WpiUtils;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Bundle;

public class ReportImageRegistry
{
    /**
     * Produces an image registry of the plugin's report images whose resources are tied to the given control.
     */
    public static ImageRegistry createRegistry(Control control)
    {
        LocalResourceManager rm = new LocalResourceManager(JFaceResources.getResources(control.getDisplay()), control);
        ImageRegistry ir = new ImageRegistry(rm);
        populateRegistry(ir);
        return ir;
    }

    private static void populateRegistry(ImageRegistry ir)
    {
        Bundle bundle = WpiUtils.getDefault().getBundle();
        addImage(ir, bundle, PASS);
        addImage(ir, bundle, FAIL);
    }

    private static void addImage(ImageRegistry ir, Bundle bundle, String image_name)
    {
        URL url = bundle.getEntry("/config/reports/" + image_name);  //$NON-NLS-1$
        // An image missing from the bundle is skipped, so looking up PASS or FAIL in the registry
        // can return null.
        if (url != null)
        {
            ir.put(image_name, ImageDescriptor.createFromURL(url));
        }
    }

    public static final String PASS = "pass.gif";  //$NON-NLS-1$
    public static final String FAIL = "fail.gif";  //$NON-NLS-1$
}
