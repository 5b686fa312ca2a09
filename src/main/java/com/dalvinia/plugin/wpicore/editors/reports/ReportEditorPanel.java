/*
 * Composite that shows a pluggable report viewer below a toolbar holding a section chooser and
 * print, save, export, optional launch and settings buttons. Subclasses supply the report through
 * generateReport. updateReport builds it, registers this panel as its GUI event listener, hands it
 * to the chooser and moves to a starting, previous or default section. Choices in the chooser and
 * navigation inside the viewer both update _current_section, which the launch and settings actions
 * reuse. Generation errors reach reportGenerationError, which skips interruption-type exceptions
 * and opens at most one error dialog at a time.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserLaunchContext;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.ReportExportDialog;
import com.dalvinia.plugin.wpicore.editors.reports.actions.GuiReportAction;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Base class for panels that display reports.
 */
public abstract class ReportEditorPanel extends Composite implements SelectionListener, ReportSectionChooserListener, ReportGuiEventListener
{
    //-- Constructor --

    public ReportEditorPanel(Composite parent)
    {
        super(parent, SWT.NONE);
        // The shell is kept for the error dialog that reportGenerationError opens asynchronously.
        _shell = getShell();

        BorderLayout layout = new BorderLayout();
        layout.setInsets(5, 5);
        layout.setVgap(5);
        setLayout(layout);

        // On disposal the report is deregistered and its GUI listener is cleared, so the discarded
        // report no longer calls back into this panel.
        addDisposeListener(new DisposeListener(){
            public void widgetDisposed(DisposeEvent e)
            {
                ReportManager.getInstance().deregister(getReport());
                if(_report != null)
                {
                    _report.setGuiEventListener(null);
                    _report = null;
                }
                _current_section = null;
            }
        });

        // The viewer must exist before createToolbar runs, because the toolbar registers the
        // section chooser and a navigation callback on it.
        _viewer = createViewer();
        _viewer.createControl(this).setLayoutData(BorderLayout.CENTER);

        Control toolbar = createToolbar(this);
        toolbar.setLayoutData(BorderLayout.NORTH);
    }

    private Control createToolbar(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        BorderLayout layout = new BorderLayout(0, 0);
        layout.setInsets(0, 0);
        container.setLayout(layout);

        Composite chooser_area = new Composite(container, SWT.NONE);
            chooser_area.setLayoutData(BorderLayout.WEST);
            chooser_area.setLayout(new GridLayout(2, false));
            Label label = new Label(chooser_area, SWT.NONE);
                label.setText(TextFactory.getText("Report_Section:"));
            _section_chooser = new ReportSectionChooser(chooser_area);
            _section_chooser.addReportSectionChooserListener(this);
            // The chooser follows the viewer's navigation, so its text shows whichever section a
            // followed link leads to.
            _viewer.addNavigationListener(_section_chooser);
            // A link followed in the viewer makes its section the current one, as the chooser shows it.
            _viewer.addNavigationListener(section -> { if(section != null) _current_section = section; });

        ToolBar bar = new ToolBar(container, SWT.NONE | SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(BorderLayout.EAST);
        createToolbarButtons(bar);
        return container;
    }

    private void createToolbarButtons(ToolBar bar)
    {
        _print_button = new ToolItem(bar, SWT.PUSH);
            _print_button.setText(TextFactory.getText("Print..."));
            _print_button.setToolTipText(TextFactory.getText("Print_the_report"));
            _print_button.addSelectionListener(this);
            _print_button.setImage(WPImageCache.getInstance().getImage("print.gif"));

        new ToolItem(bar, SWT.SEPARATOR);

        _save_button = new ToolItem(bar, SWT.PUSH);
            _save_button.setText(TextFactory.getText("Save..."));
            _save_button.setToolTipText(TextFactory.getText("Save_the_report"));
            _save_button.addSelectionListener(this);
            _save_button.setImage(WPImageCache.getInstance().getImage("save.gif"));

        new ToolItem(bar, SWT.SEPARATOR);

        _export_button = new ToolItem(bar, SWT.PUSH);
            _export_button.setText(TextFactory.getText("Export..."));
            _export_button.setToolTipText(TextFactory.getText("ReportEditorPanel.button_tooltip.export"));
            _export_button.addSelectionListener(this);
            _export_button.setImage(WPImageCache.getInstance().getImage("export.gif"));

        new ToolItem(bar, SWT.SEPARATOR);

        // The Launch button is added only when the report base URL starts with "http", which also
        // covers "https". It opens the full URL of the current section in the default browser as a
        // separate process.
        String base_url = ReportManager.getBaseURL();
        if(base_url != null && base_url.startsWith("http"))
        {
            ToolItem item = new ToolItem(bar, SWT.PUSH);
            item.setText(TextFactory.getText("Launch"));
            item.setToolTipText(TextFactory.getText("ReportEditorPanel.button_tooltip.launch"));
            item.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent e)
                {
                    try
                    {
                        BrowserConfigurationManager.getInstance().getDefaultBrowser().displayURL(
                            _report.getFullUrl(_current_section),
                            BrowserLaunchContext.INDEPENDANT_PROCESS
                        );
                    }
                    catch (IOException exc)
                    {
                        Debug.log.out("LoadTestReportEditor$launch.widgetSelected()", exc);
                    }
                }
            });
            item.setImage(WPImageCache.getInstance().getImage("browser.gif"));
            new ToolItem(bar, SWT.SEPARATOR);
        }

        _settings_button = new ToolItem(bar, SWT.PUSH);
            _settings_button.setText(TextFactory.getText("Settings..."));
            _settings_button.setToolTipText(TextFactory.getText("ReportEditorPanel.button_tooltip.settings"));
            _settings_button.addSelectionListener(this);
            _settings_button.setImage(WPImageCache.getInstance().getImage("case_props.gif"));

        // hasSettings is called here, during construction, so an override runs before the
        // subclass's own field initializers and must not rely on them.
        _settings_button.setEnabled(hasSettings());
    }

    private ReportViewer createViewer()
    {
        // The preferred viewer is the extension whose id matches the "reportViewer" preference. If
        // none of those elements can be instantiated, every extension at the reportViewer point is
        // tried in turn. Construction fails with a RuntimeException when none of them works.
        IExtensionRegistry ext_reg = Platform.getExtensionRegistry();

        IConfigurationElement[] config_elements = ext_reg.getConfigurationElementsFor(
            "com.dalvinia.wpicore",
            REPORT_VIEWER_EXTENSION_NAME,
            getConfiguredReportViewerId()
        );

        ReportViewer viewer = createCompatibleViewer(config_elements);
        if(viewer == null)
        {
            //-- Fall back to any registered viewer --
            config_elements = ext_reg.getConfigurationElementsFor(
                "com.dalvinia.wpicore",
                REPORT_VIEWER_EXTENSION_NAME
            );

            viewer = createCompatibleViewer(config_elements);
            if(viewer == null)
            {
                throw new RuntimeException("No compatible report viewers registered");
            }
        }
        return viewer;
    }

    /**
     * Returns the first element whose "class" attribute instantiates as a ReportViewer. Each
     * failure is logged to the plugin log and the next element is tried. An empty array yields
     * null.
     */
    private static ReportViewer createCompatibleViewer(IConfigurationElement[] config_elements)
    {
        for(IConfigurationElement element : config_elements)
        {
            try
            {
                // A class that is not a ReportViewer fails this cast, and the general catch below
                // logs it as an invalid viewer.
                return (ReportViewer)element.createExecutableExtension("class");
            }
            catch(CoreException e)
            {
                WpiCore.getDefault().getLog().log(e.getStatus());
            }
            catch(Exception e)
            {
                WpiCore.getDefault().getLog().log(new Status(
                    Status.WARNING, "com.dalvinia.wpicore", Status.WARNING,
                    "Invalid Report Viewer registered", e
                ));
            }
        }
        return null;
    }

    //-- Abstract Hooks --

    protected abstract CompoundReport generateReport();

    /**
     * Id of the section shown on the first build. A null id, or one the report lacks, falls back
     * to the report's default section.
     */
    protected abstract String getStartingReportSection();

    /** @return true to update the report */
    protected abstract boolean editSettings();

    //-- Protected Hooks --

    protected boolean hasSettings()
    {
        // The default enables the Settings button; return false to disable it.
        return true;
    }

    //-- Protected Methods --

    /**
     * @return the report instance
     */
    protected Report2 getReport()
    {
        return _report;
    }

    protected void fillSectionList(CompoundReport report)
    {
        // Replaces _report as well as giving the chooser the report against which it resolves
        // popup choices.
        _report = report;
        _section_chooser.addSections(report);
    }

    /** 
     * Changes the page in the viewer to the given section, updates the
     * section chooser's contents and the current section reference.
     */
    protected void gotoSection(ReportSection section)
    {
        // A null section leaves the chooser, the viewer and _current_section unchanged.
        if(section == null)
        {
            return;
        }

        // The chooser shows the section before the viewer navigates, and _current_section is set
        // only after navigation.
        _section_chooser.select(section);
        navigateTo(section);
        _current_section = section;
    }

    protected void navigateTo(ReportSection section)
    {
        _viewer.navigateTo(_report, section);
    }

    /**
     * @return the currently displayed ReportSection.
     */
    public ReportSection getCurrentSection()
    {
        return _current_section;
    }

    protected void updateReport()
    {
        // The first call starts at getStartingReportSection(). Later calls keep the id of the
        // current section. For example, if the user was on section "errors" and the rebuilt report
        // still has it, the panel returns to "errors"; otherwise it shows the default section.
        String initial_section;
        if(_report == null)
        {
            initial_section = getStartingReportSection();
        }
        else
        {
            //-- Settings changed, so close the report, then create it again --
            initial_section = (_current_section != null) ? _current_section.getId() : null;
            // Detaching and deregistering the old report stops its error callbacks before it is
            // replaced.
            _report.setGuiEventListener(null);
            ReportManager.getInstance().deregister(_report);
        }

        // generateReport must not return null, because the result is used immediately.
        _report = generateReport();
        _report.setGuiEventListener(this);
        fillSectionList(_report);

        ReportSection section = null;
        if(initial_section != null)
        {
            // A section missing from the new report falls back to the default section.
            section = _report.getRootSection().getSection(initial_section);
        }
        if(section == null)
        {
            section = _report.getDefaultSection();
        }
        gotoSection(section);
    }

    //-- ReportSectionChooserListener --

    public void reportSectionChosen(ReportSection section, ArrayList<Object> selected)
    {
        // setSectionsVisible applies the items checked in the popup and reports whether visibility
        // changed. Re-choosing the same section therefore navigates only when, for example, a
        // subsection was unchecked; with nothing changed, nothing happens.
        boolean sections_changed = _report.setSectionsVisible(selected);
        if((section != _current_section) || sections_changed)
        {
            gotoSection(section);
        }
    }

    //-- SelectionListener --

    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    public void widgetSelected(SelectionEvent e)
    {
        // Busy listeners get true before the action and false after it. This covers only the
        // synchronous work done in this method.
        _listener.busyStatusChanged(this, true);

        if(e.getSource() == _section_chooser)
        {
            gotoSection(_section_chooser.getSelectedSection());
        }

        else if(e.getSource() == _settings_button)
        {
            // When editSettings returns false, the report is left as it is.
            if(editSettings())
            {
                //-- Update the report if settings changed --
                updateReport();
                // updateReport has just set _current_section through gotoSection, so this
                // navigates to that same section again.
                navigateTo(_current_section);
            }
        }

        else if(e.getSource() == _print_button)
        {
            _viewer.printReport();
        }

        else if(e.getSource() == _save_button)
        {
            _viewer.saveReport();
        }

        else if(e.getSource() == _export_button)
        {
            new ReportExportDialog(getShell(), _report).open();
        }

        _listener.busyStatusChanged(this, false);
    }

    //-- ReportGuiEventListener --

    public boolean reportGenerationError(Report2 report, Throwable thr)
    {
        boolean should_ignore;
        // The ignorable set is read and changed only under its own lock, which it shares with
        // registerIgnorableException.
        synchronized(IGNORABLE_EXCEPTIONS)
        {
            should_ignore = IGNORABLE_EXCEPTIONS.isAnyCauseOf(thr);
        }

        // Ignorable errors are logged only when the ReportEditorPanel.status debug flag is on; all
        // other errors are always logged.
        if(_debug_status || !should_ignore)
        {
            Debug.log.out("LoadtestReportEditorPanelTest.reportGenerationError()", thr);
        }

        if(should_ignore)
        {
            return false;
        }

        //-- Only one error dialog at a time --
        if(!_error_dialog_open.compareAndSet(false, true))
        {
            // A second error while a dialog is open returns false, just like an ignored error. The
            // flag is cleared only when the open dialog closes.
            return false;
        }

        // Without known common solutions, an IOException gets the I/O-specific solution followed
        // by the generic one (two entries), and any other error gets only the generic one.
        String[] solutions = DetailedErrorFactory.getCommonSolutions(thr);
        if(solutions == null)
        {
            ArrayList<String> list = new ArrayList<String>(2);
            if(thr instanceof IOException)
            {
                list.add(TextFactory.getText("ReportEditorPanel2.gen_error_io.solution"));
            }
            list.add(TextFactory.getText("ReportEditorPanel2.gen_error.solution"));
            solutions = list.toArray(new String[list.size()]);
        }

        // A RuntimeException shows a fixed localized detail text, while other errors show
        // thr.toString().
        final DetailedError error = new DetailedError(
            TextFactory.getText("Error"),
            TextFactory.getText("ReportEditorPanel2.gen_error.short_desc"),
            TextFactory.getText("ReportEditorPanel2.gen_error.long_desc"),
            (thr instanceof RuntimeException) ? TextFactory.getText("ReportEditorPanel2.gen_error.detail") : thr.toString(),
            solutions
        );

        // The dialog work is posted through AsyncUpdater for this widget. It stops the viewer's
        // navigation and brings the shell to the front before opening the dialog.
        AsyncUpdater.asyncIfNotDisposed(this, new Runnable(){
            public void run()
            {
                if(_viewer != null)
                {
                    _viewer.stopNavigation();
                }

                _shell.forceActive();
                DetailedErrorDialog error_dialog = new DetailedErrorDialog(_shell, error);
                error_dialog.setBlockOnOpen(true);
                // With blocking on, open() returns only after the user dismisses the dialog, so
                // the flag below is reset only then.
                error_dialog.open();

                _error_dialog_open.set(false);
            }
        });

        // True is returned only when an error dialog has been scheduled.
        return true;
    }

    public ReportDispatchResult handleGuiAction(GuiPassthroughAction action)
    {
        // Each passthrough action from the report is wrapped by GuiReportAction.createAction and
        // executed against this panel, and its dispatch result is returned to the caller.
        return GuiReportAction.createAction(action).execute(this);
    }

    //-- BusyListener --

    /**
     * Adds a new BusyListener
     * @param listener the listener to add
     */
    public void addBusyListener(BusyListener listener)
    {
        _listener_manger.addTarget( listener );
    }

    /**
     * Removes a previously added BusyListener
     * @param listener the listener to remove
     */
    public void removeBusyListener(BusyListener listener)
    {
        _listener_manger.removeTarget( listener );
    }

    //-- Dynamic java.* proxies --
    private MethodDispatcher _listener_manger = new MethodDispatcher(BusyListener.class);
    /**
     * Calls on _listener go through _listener_manger, whose targets addBusyListener and
     * removeBusyListener manage. Field initializers run in textual order, so this field must stay
     * after the dispatcher.
     */
    protected BusyListener _listener = (BusyListener)MethodDispatcher.getImplementation(_listener_manger);


    private ReportSectionChooser _section_chooser;
    private ToolItem _settings_button, _print_button, _save_button, _export_button;
    private Shell _shell;
    private ReportViewer _viewer;

    /**
     * Both fields are null before the first updateReport and again after disposal.
     */
    protected CompoundReport _report;
    protected ReportSection _current_section;

    public void helpRequested(String context)
    {
        AsyncUpdater.getInstance().showHelp(context);
    }

    
    //-- Report Viewer Selection --

    private static Preferences getReportViewerConfigurationPreferences()
    {
        return WpiCore.getDefault().getPluginPreferences();
    }

    public static String getConfiguredReportViewerId()
    {
        // This preference value decides which reportViewer extension createViewer tries first.
        return getReportViewerConfigurationPreferences().getString("reportViewer");
    }

    /**
     * The set is static, so a registered class makes every panel's reportGenerationError skip the
     * dialog for errors that isAnyCauseOf matches.
     */
    public static void registerIgnorableException(Class<? extends Throwable> clazz)
    {
        synchronized(IGNORABLE_EXCEPTIONS)
        {
            IGNORABLE_EXCEPTIONS.add(clazz);
        }
    }

    //-- Private Fields --
    private final AtomicBoolean _error_dialog_open = new AtomicBoolean(false);


    //-- Class Fields --
    public static boolean _debug_status = DebugProperties.getDebugState("ReportEditorPanel.status");
    protected static final String PROP_SELECTED_SECTION = ".#.selected_section";

    public static final String REPORT_VIEWER_EXTENSION_NAME = "reportViewer";

    private static final ClassSet<Throwable> IGNORABLE_EXCEPTIONS = new ClassSet<Throwable>();

    static
    {
        // Interrupted generation, whether thread or I/O interruption, never raises an error
        // dialog.
        IGNORABLE_EXCEPTIONS.add(InterruptedException.class);
        IGNORABLE_EXCEPTIONS.add(InterruptedIOException.class);
    }

}
