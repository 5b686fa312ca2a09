package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportContentResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.builder.ReportSection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Report viewer on the SWT Browser (WebKitGTK on Linux), for where the OLE viewer can't be made.
 * Each section is loaded from its URL under ReportManager's base URL, which the web service hub's
 * ReportHandler serves.
 */
public class BrowserReportViewer implements ReportViewer
{
    public Control createControl(Composite parent)
    {
        // A viewer owns at most one control.
        if(_browser != null)
        {
            throw new IllegalStateException();
        }
        _browser = new Browser(parent, SWT.NONE);
        return _browser;
    }

    /**
     * Loads the section's registered content resource, or a new one for the section.
     */
    public void navigateTo(CompoundReport report, ReportSection section)
    {
        ReportContentResource target = null;
        if(report != null)
        {
            ReportResource existing = report.getResourceManager().getResource(section.getId());
            if(existing instanceof ReportContentResource)
            {
                target = (ReportContentResource)existing;
            }
        }
        if(target == null)
        {
            target = new ReportContentResource(report, section, section.getId());
        }
        _browser.setUrl(target.getFullUrl());
    }

    /**
     * Tells the listener the section of each page the browser has loaded; a page that is no report
     * content gives a null section.
     */
    public void addNavigationListener(final ReportNavigationListener listener)
    {
        _browser.addLocationListener(new LocationAdapter(){
            public void changed(LocationEvent event)
            {
                if(!event.top)
                {
                    return;
                }
                ReportResource resource = ReportManager.getInstance().getResource(event.location);
                listener.navigationChanged(resource instanceof ReportContentResource
                    ? ((ReportContentResource)resource).getSection() : null);
            }
        });
    }

    public void stopNavigation()
    {
        _browser.stop();
    }

    /**
     * Asks for a file and writes the page shown into it.
     */
    public void saveReport()
    {
        FileDialog dialog = new FileDialog(_browser.getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] {"*.html"});
        dialog.setOverwrite(true);
        String path = dialog.open();
        if(path == null)
        {
            return;
        }
        try(Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8"))
        {
            out.write(_browser.getText());
        }
        catch(IOException e)
        {
            Debug.log.out("BrowserReportViewer.saveReport()", e);
            MessageBox box = new MessageBox(_browser.getShell(), SWT.ICON_ERROR | SWT.OK);
            box.setText(TextFactory.getText("Save_Failure"));
            box.setMessage(TextFactory.getText("Unable_to_save_file_X", new Object[] {path}));
            box.open();
        }
    }

    public void printReport()
    {
        _browser.execute("window.print();");
    }

    public void dispose()
    {
        _browser = null;
    }

    private Browser _browser;
}
