/*
 * Supplies the icon and the text for each navigator tree node, choosing both by the element's
 * type. Repository nodes show a writable or read-only icon, testcases show one of two icons
 * depending on their dynamic content support, and group nodes fall back to a folder icon. Text
 * comes from the wrapped model object's name or from TextFactory for the fixed group labels.
 * Images come from the shared WPImageCache, so no image is created or disposed here.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class NavigatorLabelProvider implements ILabelProvider {
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getImage(Object incoming) {
		if ( incoming instanceof NavigatorTreeElement ) {
			// The write mode is read before the switch although only the REPOSITORY case uses it;
			// getRepository walks up the parents to the owning repository.
			boolean write_mode = ((NavigatorTreeElement) incoming).getRepository().isWriteEnabled(); 
			// Default icon for any type the switch does not set, such as the group nodes
			// TESTCASES, DATASETS, LOAD_CONFIGURATIONS and REPORTS.
			String icon = "folder_open.gif";
			
			NavigatorTreeElement input = (NavigatorTreeElement) incoming;
			switch( input.getType() ) {
				case REPOSITORY:
					return write_mode ? WPImageCache.getInstance().getImage("repository.gif")
					                  : WPImageCache.getInstance().getImage("repository-readonly.gif");

				case TESTCASE:
					HTTPTestCase testcase = (HTTPTestCase) input._self;
					// Testcases that support dynamic content get the Pro icon; all others get the
					// Lite icon.
					if ( testcase.getDynamicContentSupport() ) {
						icon = "ProIcon-25x16.png";
					} else {
						icon = "LiteIcon-25x16.png";
					}
					break;
				case DATASET:
					icon = "dataset.gif";
					break;
				case LOAD_PROFILE:
					icon = "loadtest-config.gif";
					break;
				case LOAD_TEST_RESULT:
					icon = "loadtest.gif";
					break;
					
				default:
					;
			}
			
			return WPImageCache.getInstance().getImage(icon);
		} else {
			return null;
		}
	}

	@Override
	public String getText(Object incoming) {
		if ( incoming instanceof NavigatorTreeElement ) {
			NavigatorTreeElement input = (NavigatorTreeElement) incoming;
			switch( input.getType() ) {
				case REPOSITORY:
					return input.getRepository().getShortName();

				case TESTCASE:
					HTTPTestCase testcase = (HTTPTestCase) input._self;
					return testcase.getName();

				case DATASET:
					DataSet dataset = (DataSet) input._self;
					return dataset.getName();

				case LOAD_PROFILE:
					LoadProfile profile = (LoadProfile) input._self;
					return profile.getName();
					
				case LOAD_TEST_RESULT:
					LoadtestResult result = (LoadtestResult) input._self;
					return result.getName();
					
				case TESTCASES:
					return TextFactory.getText( "Testcases" );
					
				case DATASETS:
					return TextFactory.getText( "Datasets" );
					
				case LOAD_CONFIGURATIONS:
					return TextFactory.getText( "Load_Configurations" );
					
				case REPORTS:
					return TextFactory.getText( "Reports" );
					
				default:
					;
			}
		}

		// Types without a case, such as ROOT and the three report subgroups, have no text.
		return null;
	}
}
