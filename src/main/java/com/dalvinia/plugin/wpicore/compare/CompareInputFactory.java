/*
 * Provides the comparison strategies shown in the compare menu. A flag fixed at construction
 * decides whether the request or the response of a transaction is compared. Subclasses supply the
 * menu image and text, the editor inputs and the two-argument comparability test. The one-argument
 * canCompare only checks that the chosen message exists.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

public abstract class CompareInputFactory
{

	public CompareInputFactory(boolean use_request)
	{
		_use_request = use_request;
	}

	protected final BaseMessage selectMessage(HttpRequest request, HttpResponse response)
	{
		// The cast gives both branches of the conditional the common type BaseMessage.
		return _use_request ? (BaseMessage) request : response;
	}

	protected final BaseMessage selectMessage(iTransactionSelection selection)
	{
		return _use_request ? selection.getRequest() : selection.getResponse();
	}

	public abstract Image getImage();
	public abstract String getItemText();
	/**
	 * Returns a fresh, empty configuration by default; callers then set labels and editability on
	 * it.
	 */
	public CompareConfiguration createCompareConfiguration()
	{
		return new CompareConfiguration();
	}
	public abstract CompareEditorInput createEmbeddedEditorInput(CompareConfiguration compare_configuration, ErrorSelection selection);
	public abstract CompareEditorInput createEditorInput(CompareConfiguration compare_configuration, HTTPTestCase ancestor_htc, iTransactionSelection htc1, HTTPTestCase httptc2);
	public abstract boolean canCompare(iTransactionSelection selection, HTTPTestCase other_htc);
	/**
	 * For example, a factory built with true cannot compare a selection whose request is null.
	 */
	public boolean canCompare(iTransactionSelection selection)
	{
		return selectMessage(selection) != null;
	}

	/**
	 * True selects the request, false the response, in both selectMessage overloads.
	 */
	protected final boolean _use_request;

    /**
     * The registry sets PROPERTY_ZOOM to a Float and PROPERTY_HIDE_STRUCTURE to a Boolean for
     * embedded comparisons, and clears both again in removeEmbeddedRestrictions.
     */
    public static final String PROPERTY_ZOOM        = "com.dalvinia.wpicore.ContentZoom";
    public static final String PROPERTY_HIDE_STRUCTURE = "com.dalvinia.wpicore.HideStructure";

}
