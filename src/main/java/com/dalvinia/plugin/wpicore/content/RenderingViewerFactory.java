/*
 * Chooses and instantiates the rendering content viewer from Eclipse extensions. The platform
 * calls setInitializationData first, which records the extension point id of the extension
 * declaring this factory; create then needs that id, since createCompatibleViewer calls equals on
 * it. create tries three lookups in turn (the extension named by the "renderingContentViewer"
 * preference, then the preference's default, then every extension for that point), and each lookup
 * hands its configuration elements to createCompatibleViewer, which builds the first whose "point"
 * attribute matches the recorded id.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.Utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;

/**
 * Creates the rendering content viewer selected in the plugin preferences.
 */
public class RenderingViewerFactory implements IExecutableExtensionFactory, IExecutableExtension
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Object create() throws CoreException
    {
        /* Get the preference. */
        Preferences prefs = getPreferences();
        String viewer_id = prefs.getString("renderingContentViewer");
        IExtensionRegistry reg = Platform.getExtensionRegistry();

        if(viewer_id != null) {
            try {
                // The three-argument lookup returns only the elements of the extension whose id
                // equals the preference value.
                IConfigurationElement[] elements =
                    reg.getConfigurationElementsFor("com.dalvinia.wpicore", "renderingContentViewer", viewer_id);
                Object viewer = createCompatibleViewer(elements);
                if(viewer != null)
                    return viewer;
            } catch(CoreException e) {
                // A failed instantiation is logged rather than thrown so the default and catch-all
                // lookups still get a chance.
                WpiCore.getDefault().getLog().log(e.getStatus());
            }
        }

        /* The preferred viewer could not be created; fall back to the default. */
        String default_viewer_id = prefs.getDefaultString("renderingContentViewer");
        // Logged only when the default differs from the preferred id, i.e. when a real fallback
        // happens.
        if(!Utils.equal(default_viewer_id, viewer_id))
            Debug.log.out("RenderingViewerFactory.create(): no matching extension " + viewer_id
                + " found for extension point " + EXTENSION_POINT_NAME + ", using default");

        // If the default id equals the preferred id, that extension already failed above, so it is
        // not tried again.
        if(default_viewer_id != null && !default_viewer_id.equals(viewer_id)) {
            try {
                IConfigurationElement[] elements =
                    reg.getConfigurationElementsFor("com.dalvinia.wpicore", "renderingContentViewer", default_viewer_id);
                Object viewer = createCompatibleViewer(elements);
                if(viewer != null)
                    return viewer;
            } catch(CoreException e) {
                WpiCore.getDefault().getLog().log(e.getStatus());
            }
        }

        /* Still didn't create one: use any viewer registered for the extension point. */
        IConfigurationElement[] elements =
            reg.getConfigurationElementsFor("com.dalvinia.wpicore", "renderingContentViewer");
        // Returns null when no registered element matches the recorded extension point, and
        // CoreException propagates from here.
        return createCompatibleViewer(elements);
    }

    private Object createCompatibleViewer(IConfigurationElement[] elements) throws CoreException
    {
        for(IConfigurationElement e : elements) {
            // Filtering on the recorded point id keeps elements contributed to other extension
            // points from being instantiated.
            if(_extension_point_id.equals(e.getAttribute("point")))
                return e.createExecutableExtension("class");
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException
    {
        _extension_point_id = config.getDeclaringExtension().getExtensionPointUniqueIdentifier();
    }

    private String _extension_point_id;

    private static Preferences getPreferences()
    {
        return WpiCore.getDefault().getPluginPreferences();
    }

    public static final String EXTENSION_POINT_NAME = "renderingContentViewer";
}
