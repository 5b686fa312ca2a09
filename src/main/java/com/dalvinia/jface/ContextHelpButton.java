/*
 * Shows a help icon as a hyperlink that opens workbench help for a fixed context id when clicked.
 * The button is its own hyperlink listener; only activation does anything, and entering or leaving
 * the link is ignored.
 */
package com.dalvinia.jface;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.help.WorkbenchHelpSystem;

public class ContextHelpButton extends ImageHyperlink implements IHyperlinkListener
{

    public ContextHelpButton(Composite parent, String help_id)
    {
        // Style 0 requests no extra SWT style bits.
        super(parent, 0);
        
        WPImageCache cache = WPImageCache.getInstance();
        setImage(cache.getImage("help.gif"));  //$NON-NLS-1$
        addHyperlinkListener(this);

        _help_id = help_id;
    }
    
    public void linkExited(HyperlinkEvent event)
    {
    }

    public void linkEntered(HyperlinkEvent event)
    {
    }

    public void linkActivated(HyperlinkEvent event)
    {
        WorkbenchHelpSystem.getInstance().displayHelp(_help_id);
    }

    private String _help_id;
}
