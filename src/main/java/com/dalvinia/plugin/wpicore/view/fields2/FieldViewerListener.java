package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.jface.viewers.StructuredSelection;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

/**
 * Told what the user does with the fields of a FieldViewer: selects, opens or shows them in the
 * editor, and when the viewer has finished displaying its input.
 */
public interface FieldViewerListener {

	public void onSelection(StructuredSelection selection, Repository repository, HTTPTestCase tc);

	public void onOpen(StructuredSelection selection, Repository repository, HTTPTestCase tc);

	public void onShowInEditor(StructuredSelection selection, Repository repository, HTTPTestCase tc);

	public void displayComplete();
}
