package com.dalvinia.jface;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * A generic action implementation that implements the "Show In" behavior of sending a selection to a 
 * view from within a source workbench part, showing and activating the view in the workbench if
 * necessary and allowing that part to accept and/or "react" to the given selection -- these latter
 * two are a common route to handling commands and actions from generic containers.
 * 
 * Current implementation does not currently allow for multiple view-destination actions within a 
 * source workbench part -- this mechanism currently uses the workbench part selection facility
 * to deliver the selection to views.
 */
public class ShowInViewAction extends ShowInAction
{

    /**
     * Creates a new ShowIn{view_id} action within the current context/workbench part.
     * 
     * @param text the text to associate with the action
     * @param source_part where the context menu originated from
     * @param view_id the id of the view that would be the target
     */
    public ShowInViewAction(String text, IWorkbenchPart source_part, String view_id)
    {
        // The superclass has already subscribed and called updateSelection before the view id is
        // checked and stored.
        super(text, source_part);

        Assert.isNotNull(view_id);
        _id = view_id;
    }

    /**
     * @see org.eclipse.jface.action.IAction#run()
     */
    public void run()
    {
        try
        {
            // showView opens or activates the view; a PartInitException is logged, not rethrown.
            IViewPart view = _source_part.getSite().getPage().showView(_id);
            // Selection listeners receive the source part and its selection directly. Other views
            // have the selection pushed into their own provider, so their site must have one.
            if (view instanceof ISelectionListener)
            {
                ((ISelectionListener) view).selectionChanged(_source_part, _source_provider.getSelection());
            }
            else
            {
                view.getSite().getSelectionProvider().setSelection(_source_provider.getSelection());
            }
        }
        catch (PartInitException e)
        {
            Debug.log.out("ShowViewAction - unable to show view " + _id, e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvinia.jface.ShowInAction#updateSelection(org.eclipse.jface.viewers.ISelection)
     */
    @Override
    protected void updateSelection(ISelection selection)
    {
        // Enabled only for a transaction selection holding a request or a response; any other
        // selection, null included, disables.
        boolean enabled = false;
        if (selection instanceof iTransactionSelection)
        {
            iTransactionSelection t = (iTransactionSelection) selection;
            enabled = ((t.getRequest() != null) || (t.getResponse() != null));
        }
        setEnabled(enabled);
    }

    private final String _id;
    
    /**
     * Text comes from the text key and the icon from the shared cache; no disabled image is set.
     */
    private static ShowInViewAction createAction(String text_key, String image_name, IWorkbenchPart context, String view_id)
    {
        ShowInViewAction action = new ShowInViewAction(TextFactory.getText(text_key), context, view_id);
        action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(image_name));
        return action;
    }
    
    public static ShowInViewAction showContentViewAction(IWorkbenchPart context)
    {
        // Each factory pairs a text key, an icon and the target view id.
        return createAction("Content_View", "ContentView.gif", context, "com.dalvinia.plugin.wpicore.content.ContentView");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
    }

    public static ShowInViewAction showFieldsViewAction(IWorkbenchPart context)
    {
        return createAction("Fields_View", "FieldsView.png", context, "com.dalvinia.plugin.wpicore.view.fields.FieldsView");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
    }

    public static ShowInViewAction showHeadersViewAction(IWorkbenchPart context)
    {
        return createAction("Headers_View", "HeadersView.png", context, "com.dalvinia.plugin.wpicore.headers.HeadersView");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
    }
}
