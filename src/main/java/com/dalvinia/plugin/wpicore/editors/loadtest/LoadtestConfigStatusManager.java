/*
 * Decides whether a load profile may be run. It needs three checks in order. A profile with no VU
 * profile fails at once. If an open configuration editor shows the profile, that editor's own
 * check must pass. Finally the profile's validate status must be one of three accepted codes. The
 * editor search walks every page of the active workbench window.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.LoadProfile;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class LoadtestConfigStatusManager {

	public static boolean validToTest(LoadProfile loadProfile) {
		boolean valid;
		if (loadProfile.getVUProfile() == null) {
			return false;
		}

		// Passing false finds the editor without switching the active page.
		LoadtestConfigEditor editor = findLoadtestEditor(loadProfile, false);
		if (editor != null) {
			if (!editor.validToTest()) {

				return false;
			}
		}

		// Only statuses -2, -1 and 20 count as valid; any other value rejects the profile.
		int status = loadProfile.validate();
		switch (status) {
		case -2:
		case -1:
		case 20:
			valid = true;
			break;
		default:
			valid = false;
		}

		return valid;
	}

	private static LoadtestConfigEditor findLoadtestEditor(LoadProfile loadProfile, boolean activate) {

		LoadtestConfigEditor loadtest_editor = null;
		// With no workbench or no active window there is no editor to consult, and validToTest
		// falls through to the profile's own status.
		if (PlatformUI.getWorkbench() == null || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
			loadtest_editor = null;
		} else {
			IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages(); // all pages
			for (int i = 0; i < pages.length; i++) {
				IEditorReference[] references = pages[i].getEditorReferences();
				// restore every editor of the page before searching
				for (int x = 0; x < references.length; x++) {
					// Without restoring first, getEditor(false) below returns null for editors not
					// yet created, and the profile's editor could be missed.
					references[x].getEditor(true);
				}

				for (int x = 0; x < references.length; x++) {
					IEditorPart editor = references[x].getEditor(false);
					if (editor instanceof LoadtestConfigEditor) {
						// Identity comparison: only an editor holding this exact profile object
						// matches.
						if (((LoadtestConfigEditor) editor).getLoadtest() == loadProfile) {
							// found it
							if (activate) {
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().setActivePage(pages[i]);
							}
							return (LoadtestConfigEditor) editor;
						}
					}
				}
			}
			loadtest_editor = null;
		}
		return loadtest_editor;

	}

}
