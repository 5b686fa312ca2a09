/*
 * Builds a dialog that creates or edits a PageRefreshProcessor, which reads a page's refresh delay
 * out of an HTTP transaction. The constructor prepares a default regex extractor by trying
 * expressions from a config file against the transaction, falling back to a built-in META refresh
 * pattern. Radio buttons pick between that default and a custom extractor made in a nested
 * ExtractorCreationDialog, and each change re-runs the chosen extractor against the transaction to
 * report whether a delay was found. createActor then combines the chosen extractor, time unit and
 * two check box flags into the processor.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.net.http.processor.PageRefreshProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.plugin.wpicore.widgets.duration.UnitSelector;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.Duration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class PageRefreshProcessorCreationDialog
    extends ActorCreationDialog<TransactionProcessor>
    implements SelectionListener
{
    /**
     * Builds the default extractor up front, so it has already been tested against txn before any
     * widget exists; when editing, the existing processor's extractor becomes the custom choice.
     */
    public PageRefreshProcessorCreationDialog (Shell parentShell, HttpTransaction txn,
        Repository repository, PageRefreshProcessor existing_processor)
    {
        super(parentShell, "c.w.p.w.v.a.PageRefreshProcessorCreationDialog2",
            repository);
        _txn = txn;
        _default_extractor = createDefaultExtractor(txn);
        if (existing_processor != null)
            _custom_extractor = existing_processor.getExtractor();
        _existing_processor = existing_processor;
        setHelpAvailable(true);
    }

    /**
     * Each line of the config file is one regular expression. The first one that yields a delay
     * from txn wins; if none does, the first line's extractor is kept. For example, with lines A
     * (no match) and B (match), A is stored, then B replaces it and the loop stops. An unreadable
     * file or a bad pattern jumps to the catch, keeping whatever was chosen so far.
     */
    private static RegExExtractor createDefaultExtractor (HttpTransaction txn)
    {
        // Group 0 has no variable; group 1 captures the refresh delay.
        List<RegExExtractor.CaptureParameter> vars =
            new ArrayList<RegExExtractor.CaptureParameter>();
        vars.add(null);
        vars.add(new RegExExtractor.CaptureParameter(DEFAULT_VAR_NAME));
        RegExExtractor extractor = null;
        BufferedReader input = null;
        try
        {
            File config_file = new File(SystemProperties.getConfigFile(CONFIG_FILE_NAME));
            input = new BufferedReader(new FileReader(config_file));
            String expression;
            while ((expression = input.readLine()) != null)
            {
                RegExExtractor ext =
                    new RegExExtractor(Pattern.compile(expression), Collections.singletonList(vars),
                        IVariableDecoder.NULL_DECODER);
                boolean successful;
                // Skip a failing expression only when a fallback is already held, so the first
                // line is always kept as a fallback.
                if (!(successful = testExtractor(txn, ext) != null) && extractor != null)
                    continue;
                extractor = ext;
                if (successful)
                    break;
            }
            input.close();
        }
        catch (Exception e)
        {
            Debug.log.out("PageRefreshProcessorCreationDialog.init()", e);
        }
        finally
        {
            if (input != null)
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    // No noticeable harm in leaving it open...
                }
        }
        // Reached when the file was missing, empty or threw on its first line.
        if (extractor == null)
            extractor =
                new RegExExtractor(
                    Pattern
                        .compile("(?i)<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"(\\d*)\"/>"),
                    Collections.singletonList(vars), IVariableDecoder.NULL_DECODER);
        return extractor;
    }

    /**
     * Uses the custom extractor only when one exists and the custom radio is selected, so choosing
     * custom before configuring anything still yields the default. Must not run before
     * createDialogAreaControl has created the radio buttons.
     */
    private HttpExtractor getConfiguredExtractor ()
    {
        HttpExtractor extractor = null;
        if (_custom_extractor != null
            && _custom_config_button.getSelection())
            extractor = _custom_extractor;
        else
            extractor = _default_extractor;
        return extractor;
    }

    /**
     * The chosen unit is used only while the unit selector is enabled; otherwise the delay is
     * taken as seconds. The cast relies on the configured extractor being an
     * EditableHttpExtractor.
     */
    protected TransactionProcessor createActor ()
    {
        Duration.Unit units = Duration.Unit.SECONDS;
        if (_unit_measurement.getControl().isEnabled())
            units = _unit_measurement.getSelection();
        return new PageRefreshProcessor((EditableHttpExtractor) getConfiguredExtractor(),
            units, _continue_download_button.getSelection(),
            _redownload_button.getSelection());
    }

    protected Control createContents (Composite parent)
    {
        Control contents = super.createContents(parent);
        // OK is enabled from the start, since a default extractor is always available even when it
        // finds no delay.
        setOkStatus(true);
        return contents;
    }

    /**
     * Lays out a two-column grid: the prompt and the default radio span both columns, the custom
     * radio shares a row with the Configure button, the unit label sits beside its selector, and
     * each check box spans both columns. Initial states come from _custom_extractor and
     * _existing_processor.
     */
    protected Control createDialogAreaControl (final Composite parent)
    {
        IWorkbenchHelpSystem help_system =
            PlatformUI.getWorkbench().getHelpSystem();
        Composite panel = new Composite(parent, SWT.NONE);
        help_system.setHelp(panel, HELP_CONTEXT_ID);
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 2;
        panel.setLayout(layout);
        _parent = panel;

        _prompt_label = new Label(panel, SWT.WRAP);
        TableWrapData twd =
            new TableWrapData(TableWrapData.FILL_GRAB,
                TableWrapData.TOP);
        // Caps the width so long prompt text wraps instead of widening the dialog.
        twd.maxWidth = 350;
        twd.colspan = 2;
        _prompt_label.setLayoutData(twd);

        _default_config_button = new Button(panel, SWT.RADIO);
        _default_config_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.default_button"));
        twd =
            new TableWrapData(TableWrapData.LEFT, TableWrapData.TOP);
        twd.colspan = 2;
        _default_config_button.setLayoutData(twd);
        _default_config_button.setSelection(_custom_extractor == null);
        _default_config_button.addSelectionListener(this);

        _custom_config_button = new Button(panel, SWT.RADIO);
        _custom_config_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.customize_button"));
        twd =
            new TableWrapData(TableWrapData.LEFT,
                TableWrapData.MIDDLE);
        _custom_config_button.setLayoutData(twd);
        _custom_config_button.setSelection(_custom_extractor != null);
        _custom_config_button.addSelectionListener(this);

        _configure_button = new Button(panel, SWT.PUSH);
        _configure_button.setText(TextFactory.getText("Configure..."));
        twd =
            new TableWrapData(TableWrapData.LEFT,
                TableWrapData.MIDDLE);
        _configure_button.setLayoutData(twd);
        _configure_button.addSelectionListener(this);
        _configure_button.setEnabled(_custom_config_button.getSelection());

        Label l = new Label(panel, SWT.RIGHT);
        l.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.unit_label"));
        l.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
        _unit_measurement =
            new UnitSelector(panel, EnumSet.range(Duration.Unit.MILLISECONDS, Duration.Unit.MINUTES));
        Control unit_control = _unit_measurement.getControl();
        unit_control.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
        // The unit selector starts enabled only when the custom choice is selected, and is then
        // tied to that radio.
        unit_control.setEnabled(_custom_config_button.getSelection());
        ControlEnableSynchronizer
            .synchronize(_custom_config_button, unit_control, false);
        Duration.Unit default_unit = Duration.Unit.SECONDS;
        if (_existing_processor != null)
            default_unit = _existing_processor.getResultUnits();
        // A new processor defaults to seconds; an edited one keeps its stored unit.
        _unit_measurement.setSelection(default_unit, true);

        _continue_download_button = new Button(panel, SWT.CHECK);
        _continue_download_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.download_during_delay"));
        _continue_download_button.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE, 1, 2));
        _continue_download_button.setSelection(_existing_processor != null &&
            _existing_processor.willContinueDownloadDuringDelay());
        help_system.setHelp(_continue_download_button, CONTINUEDL_HELP_CONTEXT_ID);
        
        _redownload_button = new Button(panel, SWT.CHECK);
        _redownload_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.reload_on_refresh"));
        _redownload_button.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE, 1, 2));
        _redownload_button.setSelection(_existing_processor != null &&
             _existing_processor.willReloadResourcesOnRefresh());
        help_system.setHelp(_redownload_button, RELOAD_HELP_CONTEXT_ID);

        // Fills in the prompt and message before the dialog first shows.
        testExtractor();

        return panel;
    }

    /**
     * Runs the extractor on the transaction's request and response into a fresh UserState, then
     * parses the captured variable as an integer, so a captured "5" returns 5. No match, a missing
     * variable or non-numeric text all end in an exception and return null.
     */
    private static Integer testExtractor (HttpTransaction txn,
        HttpExtractor extractor)
    {
        Integer interval = null;
        try
        {
            UserState state = new UserState();
            extractor.extractData(txn.getRequest(), txn.getResponse(), state, null);
            interval = Integer.valueOf(new String(state.getVariable(extractor.getVariableName())));
        }
        catch (Exception ex)
        {
        }
        return interval;
    }

    /**
     * Reports the result of the currently configured extractor: the found delay with the default
     * message, or a not-found explanation with an informational message.
     */
    private void testExtractor ()
    {
        Integer interval = testExtractor(_txn, getConfiguredExtractor());
        if (interval != null)
        {
            _prompt_label.setText(TextFactory.getText(
                "PageRefreshProcessorCreationDialog.found_message", new Object[]{ interval }));
            restoreDefaultMessage();
        }
        else
        {
            _prompt_label.
                setText(TextFactory.getText("PageRefreshProcessorCreationDialog.not_found_detail"));
            setMessage(TextFactory.getText("PageRefreshProcessorCreationDialog.not_found_message"),
                IMessageProvider.INFORMATION);
        }
        // Section title and prompt text might have new line count, so lay them out again.
        _parent.layout(true);
    }

    // SelectionListener 
    public void widgetDefaultSelected (SelectionEvent e)
    {
        // not relevant
    }

    // SelectionListener 
    public void widgetSelected (SelectionEvent e)
    {
        // SWT sends a selection event to both the newly selected and the deselected radio, so the
        // getSelection checks make only the newly selected one act. Choosing custom opens the
        // configuration dialog at once.
        if (e.getSource() == _custom_config_button &&
            _custom_config_button.getSelection())
        {
            _configure_button.setEnabled(true);
            showExtractorConfigDialog();
            testExtractor();
        }
        else if (e.getSource() == _default_config_button &&
            _default_config_button.getSelection())
        {
            _configure_button.setEnabled(false);
            testExtractor();
        }
        else if (e.getSource() == _configure_button)
            showExtractorConfigDialog();
    }

    /**
     * Seeds the nested dialog with the current custom extractor when it is a regex or delimited
     * one, and otherwise with the default extractor. A cancelled dialog or a null result leaves
     * the custom extractor unchanged.
     */
    private void showExtractorConfigDialog ()
    {
        ExtractorCreationDialog dialog = null;
        if (_custom_extractor instanceof RegExExtractor)
            dialog = new ExtractorCreationDialog(getShell(), _txn, _repository,
                (RegExExtractor) _custom_extractor);
        else if (_custom_extractor instanceof StringDelimitedExtractor)
            dialog = new ExtractorCreationDialog(getShell(), _txn, _repository,
                (StringDelimitedExtractor) _custom_extractor);
        else
            dialog = new ExtractorCreationDialog(getShell(), _txn, _repository,
                _default_extractor);
        dialog.setBlockOnOpen(true);
        int result = dialog.open();
        if (result == Window.OK)
        {
            HttpExtractor extractor = dialog.getActor();
            if (extractor != null)
            {
                _custom_extractor = extractor;
                testExtractor();
            }
        }
    }

    /**
     * Null means no custom extractor has been configured yet; this also decides which radio starts
     * selected.
     */
    private HttpExtractor _custom_extractor = null;
    private RegExExtractor _default_extractor;
    private HttpTransaction _txn;
    private UnitSelector _unit_measurement;
    /**
     * Name of the variable that the default extractor's group 1 captures and that testExtractor
     * reads back.
     */
    public static String DEFAULT_VAR_NAME = "#page-refresh";
    private Button _default_config_button;
    private Button _custom_config_button;
    private Button _configure_button;
    private Button _continue_download_button;
    private Button _redownload_button;
    private Label _prompt_label;
    /**
     * The grid panel, laid out again after prompt text changes.
     */
    private Composite _parent;
    /**
     * Null when the dialog creates a new processor rather than editing one.
     */
    private final PageRefreshProcessor _existing_processor;

    /**
     * Looked up through SystemProperties.getConfigFile; holds one regular expression per line.
     */
    private static final String CONFIG_FILE_NAME = "PageRefreshExpressions.txt";
    private static final String HELP_CONTEXT_ID = "com.dalvinia.analyzer.help.actor_page_processor";
    private static final String CONTINUEDL_HELP_CONTEXT_ID = "com.dalvinia.analyzer.help.actor_page_processor_continuedl";
    private static final String RELOAD_HELP_CONTEXT_ID = "com.dalvinia.analyzer.help.actor_page_processor_reload";
}
