/*
 * Watches recorder traffic for TLS failures caused by a server rejecting the SNI host name, and
 * asks the user what to do about each one. awaitFailures registers a RecorderCallback with the
 * Recorder. Its connectionInitiated attaches the same callback as a transaction listener on each
 * SSL server connection. Its transactionFailure passes on only SSL exceptions whose message
 * contains the unrecognized-name text, and calls openSniAlertFailure for them. That method posts
 * the prompt to the UI thread, and the shared _dialog_open flag keeps at most one prompt queued or
 * showing at a time.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Listens for recording failures. If a specific type of error occurs
 * during recording (ex - an SNI mismatch) then the user is prompted and given options to
 * deal with the issue (ie - stops and creates a new recording).
 *
 *
 */
public class RecordingFailureListener
{
    /**
     * Dialog is opened asyncronously. Use this flag to make sure that we never
     * open more than 1
     */
    final AtomicBoolean _dialog_open = new AtomicBoolean();

    /*
     * Text in the SSL exception message that identifies an SNI unrecognized-name alert
     */
    static final String SNI_UNRECOGNIZED_NAME_ALERT_MESSAGE = "unrecognized_name";

    /**
     * Key under which RememberChoiceDialog stores the user's Ignore All choice; it is read back
     * before each prompt.
     */
    static final String SETTINGS_KEY = "c.w.p.w.r.RecordingFailureListener";

    /**
     * These values match the button indexes of the prompt built in openSniAlertFailure (Retry is
     * 0, Ignore is 1, Ignore All is 2), so the index the dialog returns selects the switch case
     * directly.
     */
    static final int ACTION_RETRY = 0;
    static final int ACTION_IGNORE = 1;
    static final int ACTION_IGNORE_ALL = 2;

    /**
     * Simple ctor
     */
    public RecordingFailureListener()
    {
    }

    /**
     * Start listening -- adds a recorder listener for server connections
     */
    public void awaitFailures()
    {
        // Nothing is detected until this runs, since the registered callback is the only path into
        // openSniAlertFailure.
        Recorder.getInstance().addServerConnectionListener(new RecorderCallback());
    }


    /**
     * Takes an SNI failure (hostname) and opens the dialog with instructions to the user
     */
    void openSniAlertFailure(final String server)
    {
        // Without a workbench there is no display to show a prompt on, so the failure is dropped.
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null)
            return;

        // Claims the single prompt slot atomically; if a prompt is already queued or open, for
        // example when several connections fail with the same alert in quick succession, this
        // failure is dropped rather than stacking dialogs.
        if (!_dialog_open.compareAndSet(false, true))
            return;

        // asyncExec returns at once; the dialog work runs later on the display's UI thread, where
        // SWT requires widgets to be created.
        workbench.getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    // When SNI is already off, for example after an earlier Retry was handled,
                    // there is nothing to offer, so no prompt is shown.
                    if (!SystemProperties.getInstance().useSNIDuringRecording())
                    {
                        // This could occur if multiple exceptions occur in a row.
                        Debug.log.out("RecordingFailureListener - SNI failure detected, but SNI is already disabled");
                        return;
                    }

                    // Only a remembered ACTION_IGNORE suppresses the prompt, and that is the value
                    // Ignore All stores, so choosing Ignore All once silences later SNI prompts.
                    final Integer action = RememberChoiceDialog.getRememberedAction(SETTINGS_KEY);
                    if (action != null && action == ACTION_IGNORE)
                        return;

                    final MessageDialog dlg = new MessageDialog(
                        ActiveWindowShellProvider.INSTANCE.getShell(),
                        TextFactory.getText("RecordingFailureDialog.window_title"), null,  // dialog title and image;
                        TextFactory.getText("RecordingFailureDialog.message", new Object[] { server }),
                        MessageDialog.ERROR, // dialog type
                        new String[] { TextFactory.getText("RecordingFailureDialog.retry"), TextFactory.getText("Ignore"), TextFactory.getText("Ignore_All")},
                        ACTION_RETRY);

                    // open blocks until the dialog closes and returns the pressed button's index;
                    // a value matching none of the cases does nothing and the recording continues.
                    final int retry = dlg.open();
                    switch (retry)
                    {
                    case ACTION_RETRY:
                        // Retry restarts the recording without SNI: the current recording is
                        // stopped with its completion dialogs suppressed, SNI is switched off, and
                        // only then is a new recording started, so the new recording runs with SNI
                        // disabled.
                        StopAction stop_action = new StopAction();
                        stop_action.setShowRecordingCompletionDialogs(false);
                        stop_action.run(null);

                        // Turn off SNI usage
                        SystemProperties.getInstance().setUseSNIDuringRecording(false);

                        // Give the user an empty recording
                        StartRecordingAction action2 = new StartRecordingAction();
                        // init supplies the window that StartRecordingAction uses for dialog
                        // shells and the navigator lookup; startRecording(false) reuses the
                        // default settings and shows the settings dialog only if no target
                        // repository is found.
                        action2.init(workbench.getActiveWorkbenchWindow());
                        action2.startRecording(false);

                        break;

                    case ACTION_IGNORE_ALL:
                        // Stores ACTION_IGNORE rather than ACTION_IGNORE_ALL, because
                        // ACTION_IGNORE is the value the remembered-choice check above matches.
                        RememberChoiceDialog.rememberAction(SETTINGS_KEY, ACTION_IGNORE, TextFactory.getText("RecordingFailureDialog.rememberedDescription"));
                        // fall through to ignore
                    case ACTION_IGNORE:
                        // No-op. Recording continues...
                        break;
                    }
                }
                finally
                {
                    // Released on every path, including the early returns, so the next failure can
                    // prompt again.
                    _dialog_open.set(false);
                }
            }
        });
    }

    /**
     * Listener on the recorder.
     */
    class RecorderCallback implements ConnectionListener, TransactionListener
    {
        /*
         * TransactionListener
         */

        public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler channel_connection_handler, com.aldelix.util.Error error)
        {
            // Failures are ignored while no recording is active.
            if (!Recorder.getInstance().getRecording())
                return;

            if(!(channel_connection_handler instanceof ServerConnectionHandlerSSL))
                return;

            ServerConnectionHandlerSSL ssl = (ServerConnectionHandlerSSL)channel_connection_handler;
            if(!(((Object) error) instanceof NetworkError))
                return;

            Throwable throwable = ((NetworkError)(Object)error).getException();
            if (!(throwable instanceof SSLException))
                return;

            String error_message = throwable.getMessage();
            // A null message is skipped. A message containing the unrecognized-name text triggers
            // the prompt, which names the server by the host parsed from the connection's host and
            // port.
            if (error_message != null && error_message.contains(SNI_UNRECOGNIZED_NAME_ALERT_MESSAGE))
                openSniAlertFailure(HostHeaderParser.getHost(ssl.getHostPort()));
        }

        public void requestStarted(HttpTransaction txn, ChannelConnectionHandler channel_connection_handler)
        {

        }

        public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler channel_connection_handler)
        {

        }

        public void responseStarted(HttpTransaction txn, ChannelConnectionHandler channel_connection_handler)
        {
        }

        public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler channel_connection_handler)
        {
        }

        public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler channel_connection_handler)
        {

        }

        /*
         * ConnectionListener
         */

        public void connectionInitiated(ChannelConnectionHandler channel_connection_handler)
        {
            // Registers this same object as transaction listener only on SSL server connections,
            // which is how transactionFailure receives its events; other connections never report
            // to it.
            if (channel_connection_handler instanceof ServerConnectionHandlerSSL)
                channel_connection_handler.addTransactionListener(this);
        }

        public void connectionOpened(ChannelConnectionHandler channel_connection_handler)
        {
        }

        public void connectionClosed(ChannelConnectionHandler channel_connection_handler, com.aldelix.util.Error error)
        {

        }


    }
}
