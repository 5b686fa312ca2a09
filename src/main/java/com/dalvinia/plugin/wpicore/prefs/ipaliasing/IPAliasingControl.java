/*
 * Builds widgets for choosing the network interfaces an engine uses: an OS-choice and a
 * manual-choice radio button, a checkbox list of interfaces and a select-all button. populateList
 * downloads the engine's detected and configured interface files, fills the list and sets checks
 * and radio state from them, keeping the configuration file. apply writes the current selection
 * into that same file and sends it back. Both go through executeIoCommand, which shows a busy
 * cursor and reports a cancel or failure in an error dialog. createControl must run before
 * populateList, and populateList must succeed before apply.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.aldelix.trainer.controller.engines.EngineAccessor;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.net.NetworkAddressFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class IPAliasingControl {
    /**
     * When selected, getSelectedInterfaces returns null instead of a list of interfaces.
     */
    Button    _os_choice;

    /**
     * When selected, the checked list items are what apply sends.
     */
    Button    _manual_choice;

    CheckboxTableViewer _selected_interfaces;

    /**
     * Horizontal indent in pixels shared by the list and the select-all button.
     */
    private static final int LIST_INDENT = 20;

    /**
     * Downloaded copy of the engine's configuration file: set by populateList, rewritten and sent
     * by apply, and its temporary files removed when the list is disposed. Volatile because it is
     * assigned inside a runnable the progress service runs off the UI thread and is read later on
     * the UI thread.
     */
    volatile SerializableFile _configured_interfaces;
    
    final EngineAccessor _engine_accessor;
    
    public IPAliasingControl(final EngineAccessor ea) {
        _engine_accessor = ea;
        Assert.isNotNull(_engine_accessor);
    }

    public Control createControl(final Composite parent) {
        final Composite control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout());
        _os_choice = createRadioButton(control, "os_choice");
        _manual_choice = createRadioButton(control, "manual_choice");
        createList(control);
        createSelectAllButton(control);
        return control;
    }

    /**
     * Works only after createControl has made the radio buttons; used as the parent of error
     * dialogs.
     */
    private Shell getShell() {
        return _os_choice.getShell();
    }
    
    private void createList(Composite parent) {
        _selected_interfaces = CheckboxTableViewer.newCheckList(parent,
            SWT.BORDER);
        _selected_interfaces.setContentProvider(new ArrayContentProvider());
        _selected_interfaces.setLabelProvider(new LabelProvider());
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalIndent = LIST_INDENT;
        _selected_interfaces.getControl().setLayoutData(gd);
        // Checking an item, or unchecking one while others stay checked, selects the manual
        // choice; unchecking the last checked item selects the OS choice.
        _selected_interfaces.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                updateButtonStates(event.getChecked() ||
                    _selected_interfaces.getCheckedElements().length > 0);
            }
        });
    }

    private void createSelectAllButton(Composite parent) {
        final Button select_all = new Button(parent, SWT.PUSH);
        select_all.setText(TextFactory.getText("IPAliasingControl.select_all"));
        final GridData gd = new GridData(SWT.BEGINNING, SWT.FILL, false, false);
        gd.horizontalIndent = LIST_INDENT;
        select_all.setLayoutData(gd);
        select_all.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                _selected_interfaces.setAllChecked(true);
            }
        });
    }

    private static Button createRadioButton(final Composite parent,
        final String label) {
        final Button button = new Button(parent, SWT.RADIO);
        button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        button.setText(TextFactory.getText("IPAliasingControl." + label));
        return button;
    }

    /**
     * Puts the two radio buttons in opposite states: true selects manual, false selects OS. The
     * manual button is also enabled only while manual is true.
     */
    void updateButtonStates(boolean manual) {
        _os_choice.setSelection(!manual);
        _manual_choice.setSelection(manual);
        _manual_choice.setEnabled(manual);
    }

    public boolean populateList() {
        // The runnable cannot assign these locals, so results come back through holders;
        // configured stays null when the engine has no configuration file.
        final AtomicReference<Set<String>> available = new AtomicReference<Set<String>>();
        final AtomicReference<Set<String>> configured = new AtomicReference<Set<String>>();
        boolean success = executeIoCommand(new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException
            {
                try {
                    monitor.beginTask(
                        TextFactory.getText(
                            "IPAliasingControl.load_configuration"),
                        4);
                    iPlaybackEngine engine = _engine_accessor.getEngine();
                    // Any exception from here on, other than InterruptedException, is wrapped in
                    // InvocationTargetException below and reported as a failure.
                    EngineMonitor.validateForCommand(engine);
                    final SerializableFile file = engine
                        .downloadFile(NetworkAddressFactory.INTERFACE_DETECTION_FILE);
                    try {
                        monitor.worked(1);
                        available.set(NetworkAddressFactory
                            .readConfiguration(file.getFile()));
                    } finally {
                        // The detection file is read only once, so its temporary files are removed
                        // right away, even if reading throws.
                        file.cleanupTemporaryFiles();
                    }
                    monitor.worked(1);
                    // Cancellation is checked only here, between the two downloads;
                    // InterruptedException is rethrown unwrapped so executeIoCommand reports a
                    // cancel, not a failure.
                    if(monitor.isCanceled()) {
                        throw new InterruptedException();
                    }
                    _configured_interfaces = engine
                        .downloadFile(NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE);
                    try {
                        monitor.worked(1);
                        File config = _configured_interfaces.getFile();
                        // A missing file means nothing is configured yet; configured then stays
                        // null and the default branch below applies.
                        if(config.exists()) {
                            configured.set(NetworkAddressFactory
                                .readConfiguration(config));
                        }
                    } catch(Exception e) {
                        // On a read failure the download is cleaned up and the field cleared, so
                        // it is left set only after a successful load.
                        _configured_interfaces.cleanupTemporaryFiles();
                        _configured_interfaces = null;
                        throw e;
                    }
                    monitor.done();
                } catch(InterruptedException e) {
                    throw e;
                } catch(Exception e) {
                    throw new InvocationTargetException(e);
                }
            }
        });
        if(success) {
            Set<String> all = available.get();
            // The list gets its own copy because retainAll narrows all next; without the copy,
            // unchecked interfaces would disappear from the list.
            _selected_interfaces.setInput(new LinkedHashSet<String>(all));
            Set<String> selected = configured.get();
            if(selected != null) {
                // Example: detected {a, b, c} and configured {b, d} leave only b checked; d is
                // dropped because it was not detected, and manual is selected since one remains.
                all.retainAll(selected);
                _selected_interfaces.setCheckedElements(all.toArray());
                updateButtonStates(!all.isEmpty());
            } else {
                // With no configuration file every interface is checked and the OS choice
                // selected; manual is enabled only if some interface was detected.
                _selected_interfaces.setAllChecked(true);
                _os_choice.setSelection(true);
                _manual_choice.setSelection(false);
                _manual_choice.setEnabled(!all.isEmpty());
            }
            // Registered only after a successful load, when the configuration file field is known
            // to be set.
            _selected_interfaces.getControl().addDisposeListener(
                new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        _configured_interfaces.cleanupTemporaryFiles();
                    }
                });
        }
        return success;
    }

    /**
     * Returns null when the OS choice is selected, otherwise a new list of the checked interfaces
     * in list order.
     */
    Collection<String> getSelectedInterfaces() {
        Collection<String> result = null;
        if(_manual_choice.getSelection()) {
            Object[] choices = _selected_interfaces.getCheckedElements();
            result = new ArrayList<String>(choices.length);
            for(Object ip : choices) {
                result.add((String) ip);
            }
        }
        return result;
    }

    /**
     * Matches the state populateList sets when the engine has no configuration: everything
     * checked, OS selected, manual enabled only if the list has items.
     */
    public void restoreDefaults() {
        _selected_interfaces.setAllChecked(true);
        _os_choice.setSelection(true);
        _manual_choice.setEnabled(((IStructuredContentProvider) _selected_interfaces
            .getContentProvider()).getElements(_selected_interfaces.getInput()).length > 0);
        _manual_choice.setSelection(false);
    }
    
    public boolean apply() {
        return executeIoCommand(new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException
            {
                monitor.beginTask(
                    TextFactory.getText("IPAliasingControl.send_configuration"), 2);
                try {
                    final iPlaybackEngine engine =
                        _engine_accessor.getEngine();
                    EngineMonitor.validateForCommand(engine);
                    // Uses the selection captured when this runnable was built, not the widgets,
                    // since this code runs off the UI thread.
                    NetworkAddressFactory.saveConfiguration(_configured,
                        _configured_interfaces.getFile());
                    monitor.worked(1);
                    engine.sendFile(_configured_interfaces);
                    // Exact class match, so only a LocalPlaybackEngine itself, not a subclass,
                    // also makes this process reload the file just saved.
                    if(engine.getClass() == LocalPlaybackEngine.class) {
                        NetworkAddressFactory.loadConfigurationFile();
                    }
                    monitor.worked(1);
                } catch(Exception e) {
                    throw new InvocationTargetException(e);
                }
                monitor.done();
            }
            // This initializer runs when the anonymous runnable is constructed, before
            // executeIoCommand starts it, so the widgets are read on the calling UI thread.
            final Collection<String> _configured = getSelectedInterfaces();
        });
    }

    /**
     * Blocks under a busy cursor until work ends and returns true only if it finished normally. A
     * cancel shows a canceled message; a wrapped exception is logged and shown with its cause;
     * both return false.
     */
    private boolean executeIoCommand(IRunnableWithProgress work) {
        try {
            PlatformUI.getWorkbench().getProgressService()
                .busyCursorWhile(work);
            return true;
        } catch(InterruptedException e) {
            ErrorDialog
                .openError(
                    getShell(),
                    null,
                    null,
                    new Status(IStatus.ERROR, "com.dalvinia.wpicore",
                        0, TextFactory.getText("IPAliasingControl.canceled"), null));
            return false;
        } catch(InvocationTargetException e) {
            Debug.log.out("IPAliasingControl.executeIoCommand()", e);
            ErrorDialog
                .openError(getShell(), null, null, new Status(IStatus.ERROR,
                    "com.dalvinia.wpicore", 0,
                    TextFactory.getText("IPAliasingControl.failure"), e.getCause()));
            return false;
        }
    }
}
