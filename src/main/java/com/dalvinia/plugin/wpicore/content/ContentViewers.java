package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Selects a single registered response viewer class and creates one instance of it for each
 * selection.
 */
public abstract class ContentViewers {
	
	/**
	 * A preferred match is always chosen over a merely compatible one, and the first match in
	 * registry order wins. Returns null when no class fits every selection. With zero selections,
	 * the first class that instantiates counts as preferred and an empty array comes back.
	 */
	public static ContentViewer[] createResponseViewers(
			Composite parent,
			iTransactionSelection... selections)
	{
		IConfigurationElement[] elements =
				Platform.getExtensionRegistry().
				getExtensionPoint("com.dalvinia.wpicore.responseContentViewer")
				.getConfigurationElements();
		
		// First, look for something that is designated as preferred (see ContentViewer.isPreferred())
		for (IConfigurationElement elem : elements) {
			try {
				// This instance is only a probe for the test; createViewers builds fresh instances
				// for the actual viewers.
				ContentViewer viewer = (ContentViewer)elem.createExecutableExtension("class");
				if (viewer != null && isPreferredForAll(viewer, selections)) {
					return createViewers(elem, parent, selections);
				}
			} catch (CoreException e) {
				// A CoreException from instantiating the probe or from createViewers is logged,
				// and the scan moves on to the next class.
				WpiCore.getDefault().getLog().log(e.getStatus());
			}
		}
		
		// If nothing is preferred, find anything that's compatible
		for (IConfigurationElement elem : elements) {
			try {
				ContentViewer viewer = (ContentViewer)elem.createExecutableExtension("class");
				if (viewer != null && isCompatibleForAll(viewer, selections)) {
					return createViewers(elem, parent, selections);
				}
			} catch (CoreException e) {
				WpiCore.getDefault().getLog().log(e.getStatus());
			}
		}
		
		// No viewers found
		return null;
	}
	
	private static boolean isPreferredForAll(ContentViewer viewer, iTransactionSelection[] selections) {
		for (iTransactionSelection selection : selections) {
			if (!viewer.isPreferred(selection))
				return false;
		}
		return true;
	}
	
	private static boolean isCompatibleForAll(ContentViewer viewer, iTransactionSelection[] selections) {
		for (iTransactionSelection selection : selections) {
			if (!viewer.isViewable(selection))
				return false;
		}
		return true;
	}
	
	private static ContentViewer[] createViewers(IConfigurationElement elem, Composite parent, iTransactionSelection[] selections) throws CoreException {
		ContentViewer[] viewers = new ContentViewer[selections.length];
		
		// Note: we diligently keep track of controls and remember that we've created them....
		// If there are any errors, we need to destroy the controls we've created.
		// The viewers are transient - if we dispose the controls of a viewer, the viewer is old news.
		Control[] controls = new Control[selections.length];
		int control_cnt = 0;
		for (int i = 0; i < selections.length; ++i) {
			try {
				ContentViewer viewer = (ContentViewer)elem.createExecutableExtension("class");
				viewer.setShowResponse(true);
				viewer.showContent(selections[i]);
				Control control = viewer.createControl(parent, null);
				// The count grows only after createControl returns, so the cleanup below disposes
				// exactly the controls that exist.
				controls[control_cnt++] = control;
				viewer.setEnabled(true); // this may often be redundant...
				viewer.setSelected(true);
				viewers[i] = viewer;
			} catch (CoreException e) {
				// Clean up any controls that we've created....
				while (control_cnt-- > 0) {
					controls[control_cnt].dispose();
				}
				throw e;
			}
		}
		return viewers;
	}
}
