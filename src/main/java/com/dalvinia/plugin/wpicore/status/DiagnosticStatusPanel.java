/*
 * Shows a titled panel with two labels giving how many metric storage events remain in the main
 * and alternate queues. A daemon timer, started in the constructor after a one-second delay, calls
 * updateLabels every 250 ms off the UI thread, so label text is passed through the shared
 * AsyncUpdater. Polling stops when the first label is disposed, or once an out-of-memory condition
 * is seen and an error dialog has been queued.
 */
package com.dalvinia.plugin.wpicore.status;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.vm.OOMMonitor;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DiagnosticStatusPanel extends Composite {



    public DiagnosticStatusPanel(Composite parent, Font font ) {
        super(parent, SWT.NONE);

        GridLayout layout = new GridLayout( 1, true );
        layout.marginTop = 1;
        setLayout(layout);

        // Instance the title
        Label title = new Label( this, SWT.CENTER );
        title.setText( TextFactory.getText("Diagnostic_Summary") );
        title.setFont( font );
        title.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

        _queue_size_label = new Label( this, SWT.LEFT );
        _queue_size_label.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

        _alternate_queue_size_label = new Label(this, SWT.LEFT);
        _alternate_queue_size_label.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

        // UI updater
        _timer.scheduleAtFixedRate(createTimerTask(), 1000, 250 );

        setToolTipText( TextFactory.getText("DiagnosticStatusPanel.tooltip") );
    }

    /**
     * Create the timer task that periodically updates the labels.
     * @return the timer task
     */
    private TimerTask createTimerTask() {
        return new TimerTask(){

            @Override
            public void run(){
                updateLabels();
            }
        };
    }


    /**
     * Update the status of MSQL events remaining to be stored to disk.
     */
    public void updateLabels() {
        // This runs on the timer thread, so once the panel is disposed the timer is cancelled
        // rather than posting updates to dead widgets.
        if( _queue_size_label.isDisposed() ){
            _timer.cancel();
            return;
        }

        // The timer thread must not set SWT widget text directly, so the text goes to the updater;
        // each count is a format argument of the localised message.
        _updater.updateLabel( _queue_size_label, TextFactory.getText( "DiagnosticStatusPanel.msql",
                MetricStorageService.getInstance().eventsRemaining() ) );
        _updater.updateLabel( _alternate_queue_size_label, TextFactory.getText("DiagnosticStatusPanel.alternate_msql",

                MetricStorageService.getInstance().alternateEventsRemaining() ) );
        if( OOMMonitor.getOOM() != null ){
            _updater.schedule( new AsyncUpdateTarget() {

                @Override
                public void execute() {
                    MessageDialog.openError( getShell(), TextFactory.getText("DiagnosticStatusPanel.oom_title"),
                            TextFactory.getText("DiagnosticStatusPanel.oom_message") );
                }
            });
            // Cancelling after queuing the dialog stops further polls, so later ticks do not queue
            // more dialogs.
            _timer.cancel();
        }

    }


    private final Label _queue_size_label;
    private final Label _alternate_queue_size_label;
    private final AsyncUpdater _updater = AsyncUpdater.getInstance();
    /**
     * The timer runs on a daemon thread, so it does not keep the JVM alive.
     */
    private Timer _timer = new Timer( "DiagnosticStatusPanel timer", true );

}
