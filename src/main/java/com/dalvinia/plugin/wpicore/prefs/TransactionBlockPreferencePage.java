/*
 * Shows the proxy's shared block lists, one of host names and one of URLs, as two editable lists
 * and keeps the page's error message in step with them. Both lists are Properties held by the
 * GlobalBlockList singleton, so edits change them in place. OK writes each changed list to its
 * file, Cancel reloads both from file, and Defaults reverts them to defaults. validate runs when
 * the page is built and after every list change, and reports the first entry that fails its check.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.swt.text.CharacterVerifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This is a preference page for configuring which hosts or URLs the proxy
 * should block.
 * 
 *
 */
public class TransactionBlockPreferencePage
    extends org.eclipse.jface.preference.PreferencePage
    implements IWorkbenchPreferencePage
{
    public void init(IWorkbench workbench)
    {
        // Kept for createContents, which needs the workbench help system, so init must run before
        // the page contents are built.
        _workbench = workbench;
    }

    /**
     * Constructor for a new TransactionBlockPreferencePage
     */
    public TransactionBlockPreferencePage()
    {
        // Only a title and icon are passed here and no preference store is set; the page's data is
        // saved through GlobalBlockList instead.
        super(TextFactory.getText("TransactionBlockPrefPage.title"), WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }

    /**
     * Creates the contents of the page.
     */
    protected Control createContents(Composite parent)
    {
        /* Layout the pane. */
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout());

        /* Create the host and URL lists. */
        _host_handler = createList(panel, "host", _block_list.getDomainList());
        // performOk and performDefaults read these handlers, so both calls need createContents to
        // have run first.
        _url_handler = createList(panel, "url", _block_list.getURLList());

        /*
         * Loop through and find any URLs or hosts that are in the map and valid
         * and then flag those that shouldn't be
         */
        validate();
        
        /* Set help */
        _workbench.getHelpSystem().setHelp(
        		getControl(), "com.dalvinia.analyzer.help.txnblock_prefs_help");

        return panel;
    }
    
    public boolean performOk()
    {
        try
        {
            /*
             * If the domain or URL lists have changed, we save them out...
             */
            if (_host_handler._changed)
            {
                // Only a list whose handler reports a change is written, and its flag is cleared
                // right after so a second OK does not write it again.
                _block_list.saveDomainList();
                _host_handler._changed = false;
            }
            if (_url_handler._changed)
            {
                _block_list.saveUrlList();
                _url_handler._changed = false;
            }
        }
        catch (IOException e)
        {
            Debug.log.out(
                    "TransactionBlockPerferencePage - error saving block lists",
                    e);
            ErrorDialog
                    .openError(
                            getShell(),
                            null,
                            null,
                            new Status(
                                    IStatus.ERROR,
                                    "com.dalvinia.wpicore",
                                    0,
                                    TextFactory
                                            .getText("TransactionBlockPrefPage.error_saving"),
                                    e));
            // Returning false keeps the page open. If the domain list saved and the URL list then
            // threw, the host flag is already cleared, so only the URL list is written on the next
            // OK.
            return false;
        }

        return super.performOk();
    }
    
    /**
     * Edits went straight into the shared Properties, so cancelling reloads both lists from their
     * files to drop them.
     */
    public boolean performCancel()
    {
        /*
         * If the user hits cancel, we revert them to the file backed version
         */
        _block_list.loadFromFile();
        return super.performCancel();
    }
    
    protected void performDefaults()
    {
        /*
         * If the user requests defaults, we reset them to defaults
         */
        _block_list.revertToDefaults();
        // The handlers are refreshed after the revert so the list widgets show the default
        // entries.
        _host_handler.updateElements();
        _url_handler.updateElements();
        super.performDefaults();
    }

    private ColumnData createColumnData(String column_ID)
    {
        // The width of fifty average characters in pixels, passed both as the column width and as
        // the last ColumnData argument.
        int width = convertWidthInCharsToPixels(50);
        return new ColumnData(TextFactory.getText("TransactionBlockPrefPage."
                + column_ID + "_column_title"), false, width, true, true, false,
                SWT.LEFT, true, width);
    }
    
    /**
     * Here we just delegate off to EditableList.
     * 
     * @param column_ID
     *            The ID that references the data column
     */
    private ListHandler createList(Composite parent,
            String column_ID, Properties list)
    {
        ListHandler ret = new ListHandler(list);
        // The section's text keys are built from TransactionBlockPrefPage. plus the column ID, the
        // same prefix createColumnData uses for the column title.
        HelperControls.createSectionFor(ret, createColumnData(column_ID), parent, null,
                "TransactionBlockPrefPage." + column_ID, 194);
        return ret;
    }
    
    void validate()
    {
        // Stays null when every entry passes, so setErrorMessage at the end clears any earlier
        // error.
        String err = null;

        Enumeration<?> enumer = _block_list.getDomainList().keys();
        while (enumer.hasMoreElements())
        {
            String host = enumer.nextElement().toString();
            if (!CharacterVerifier.HOST_NAME_VERIFIER.revalidate(host))
            {
                err = TextFactory.getText("TransactionBlockPrefPage.validation_bad_host", new Object []{host});
                // Only the first bad host is reported, and the URL loop below is skipped once err
                // is set.
                break;
            }
        }
        
        enumer = _block_list.getURLList().keys();
        while (err == null && enumer.hasMoreElements())
        {
            String urlStr = enumer.nextElement().toString();
            boolean bad = false;
            HttpUrl url;
        	try
        	{
        		// A URL is bad if it fails to parse, lacks a protocol or host, or has a path
        		// segment or query parameter name or value that would need encoding.
        		url = new HttpUrl (urlStr);
        		//Some basic sanity checking
        		if (url.getProtocol() == null || url.getHost() == null)
        		{
        			bad = true;
        		}
        		//Ensure that no path segment requires encoding
        		int pathSegCount = url.getNumberPathSegments() - 1;
        		// Segments are checked from last to first, and the loop stops at the first bad
        		// one.
        		while (!bad && pathSegCount >= 0)
        		{
        			String seg = url.getPathSegment(pathSegCount);
        			// A lone "/" in segment 0 stands for a URL with no path and is skipped instead
        			// of being checked.
        			if (pathSegCount == 0 && seg.equals("/")) 
        			{
        				//special case for when the url has no path
        				pathSegCount--;
        				continue;
        			}
        			bad |= URLEncoder.URL_ENCODER.encodingRequiredForContent(seg.getBytes());
        			pathSegCount--;
        		}
        		//Also, query parameter names and values shouldn't require encoding
        		int queryParamCount = url.getNumberQueryParameters() - 1;
        		while (!bad && queryParamCount >= 0)
        		{
        			// Names and values are both tested; either one needing encoding marks the URL
        			// bad.
        			bad |= URLEncoder.URL_ENCODER.encodingRequiredForContent(url.getQueryParameterName(queryParamCount).getBytes());
        			bad |= URLEncoder.URL_ENCODER.encodingRequiredForContent(url.getQueryParameterValue(queryParamCount).getBytes());
        			queryParamCount--;
        		}
        	}
        	catch (Exception e)
        	{
        		// Any exception from parsing or inspecting the URL is logged and counts as a bad
        		// URL instead of escaping from validate.
        		Debug.log.out ("Unable to parse URL: " + urlStr, e);
        		bad = true;
        	}
        	if (bad)
        	{
                err = TextFactory.getText("TransactionBlockPrefPage.validation_bad_url", new Object []{urlStr});
        	}
        }
        setErrorMessage(err);
    }

    /**
     * Shared singleton; the handlers wrap its domain and URL Properties, so list edits change this
     * singleton's state directly.
     */
    final GlobalBlockList _block_list = GlobalBlockList.getInstance();
    private IWorkbench _workbench;

    private ListHandler _host_handler;
    private ListHandler _url_handler;

    /**
     * Adapts one block list to EditableList: the widget lists the Properties keys, additions
     * become keys with the value BLOCK, and every data change re-runs validate.
     */
    private final class ListHandler extends EditableList
    {
        final Properties _props;

        ListHandler(Properties properties)
        {
            // The key set is a view of the Properties, so keys added through addItem appear in it.
            super(properties.keySet());
            _props = properties;
        }

        public boolean addItem(String item)
        {
            // Returns true for every item. The value is always BLOCK, so adding a key that already
            // exists leaves the list unchanged.
            _props.setProperty(item, "BLOCK");
            return true;
        }
        
        public void dataChanged()
        {
            // Validation runs before the superclass handling, so the error message matches the
            // edited list.
            validate();
            super.dataChanged();
        }
    }
}
