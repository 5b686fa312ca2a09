/*
 * Shows live counters for an HTTP recording session: pages, URLs, kilobytes, connections and
 * errors, plus elapsed time and send/receive activity icons. The panel listens to the Recorder
 * singleton for recorder and server-connection events, and on each new connection it also attaches
 * itself as a transaction listener to that connection's handler. Most callbacks adjust a counter,
 * or the sets of handlers currently sending or receiving, and then call updateStatus, which queues
 * every label through AsyncUpdater. started resets the counters. The first finished URL starts a
 * RecordClockUpdater that drives the time label until stopped shuts it down.
 */
package com.dalvinia.plugin.wpicore.status;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.recorder.iHTTPRecorderListener;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Information display for the record status of the web scripting engine.
 */

public class RecordStatusPanel
  extends Composite
  implements iHTTPRecorderListener, ConnectionListener, TransactionListener
{
  public RecordStatusPanel(Composite parent, Font title_font)
  {
    super(parent, SWT.NONE);
    // In the two-column grid, labels fill row by row: pages|time, urls|bytes, connections|errors,
    // then the send|receive icons spanning two rows each.
    setLayout(new GridLayout(2, true));

    // Add the title to the panel
    Label title_label = new Label(this, SWT.CENTER);
    title_label.setText(TextFactory.getText("Record"));
    title_label.setFont(title_font);

    // any layout can be defined here
    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = false;
    gridData.horizontalSpan = 2;
    title_label.setLayoutData(gridData);

    // status display info
    gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = false;

    _pages_label = new Label(this, SWT.LEFT);
    _pages_text = " " + TextFactory.getText("Pages");
    _pages_label.setLayoutData(gridData);

    _time_label = new Label(this, SWT.RIGHT);
    _time_label.setLayoutData(copyLayoutData(gridData));

    _urls_label = new Label(this, SWT.LEFT);
    _urls_text = " " + TextFactory.getText("URLs");
    _urls_label.setLayoutData(copyLayoutData(gridData));

    _bytes_label = new Label(this, SWT.RIGHT);
    _bytes_text = " " + TextFactory.getText("Kbytes");
    _bytes_label.setLayoutData(copyLayoutData(gridData));

    _connections_label = new Label(this, SWT.LEFT);
    _connections_text1 = " " + TextFactory.getText("RecordStatus.label.conn1");
    _connections_text2 = " " + TextFactory.getText("RecordStatus.label.conn2");
    _connections_label.setLayoutData(copyLayoutData(gridData));

    _errors_label = new Label(this, SWT.RIGHT);
    _errors_text = " " + TextFactory.getText("Errors");
    _errors_label.setLayoutData(copyLayoutData(gridData));

    // Completion Status

    gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = false;
    // The send and receive icon labels each get their own verticalSpan-2 GridData.
    gridData.verticalSpan = 2;

    _send_label = new Label(this, SWT.CENTER);
    _send_label.setLayoutData(gridData);
    _send_on = WPImageCache.getInstance().getImage("icons/", "sending-active.png");
    _send_off = WPImageCache.getInstance().getImage("icons/", "sending-disabled.png");
    _send_label.setImage(_send_off);

    _receive_label = new Label(this, SWT.CENTER);
    _receive_label.setLayoutData(copyLayoutData(gridData));
    _receive_on = WPImageCache.getInstance().getImage("icons/", "receiving-active.png");
    _receive_off = WPImageCache.getInstance().getImage("icons/", "receiving-disabled.png");
    _receive_label.setImage(_receive_off);

    Recorder recorder = Recorder.getInstance();
    recorder.addRecorderListener(this);
    recorder.addServerConnectionListener(this);
    
    addDisposeListener(new DisposeListener() 
    {
        public void widgetDisposed(DisposeEvent event) 
        {
          Recorder recorder = Recorder.getInstance();
          recorder.removeRecorderListener(RecordStatusPanel.this);
          recorder.removeServerConnectionListener(RecordStatusPanel.this);
        }
    });

    // This must be assigned before updateStatus, which queues every label through it.
    _updater = AsyncUpdater.getInstance();
    updateStatus();
  }

  /** a separate layout data object with the same settings, since controls must not share one */

  private static GridData copyLayoutData(GridData data)
  {
    // Only alignment, grab and span are copied, which covers every field set on the GridData
    // objects passed here.
    return new GridData(data.horizontalAlignment, data.verticalAlignment,
                        data.grabExcessHorizontalSpace, data.grabExcessVerticalSpace,
                        data.horizontalSpan, data.verticalSpan);
  }

  /** update display when status changes */

  private void updateStatus()
  {
    _updater.updateLabel(_pages_label, _num_pages + _pages_text);
    _updater.updateLabel(_urls_label, _num_urls + _urls_text);
    // Integer division truncates; for example, 5000 bytes shows as 4.
    _updater.updateLabel(_bytes_label, (_bytes / 1024) + _bytes_text); // Report size in Kbytes

    // The text is the total connections, then the first text, then the connections still open,
    // then the second text.
    _updater.updateLabel(_connections_label, _num_connections + _connections_text1 + _open_connections + _connections_text2);
    _updater.updateLabel(_errors_label, _num_errors + _errors_text);

    // A start time of 0 means no URL has finished since construction or since started, so a zero
    // duration is shown. Once running, the clock thread also writes this label.
    if(_start_time == 0)
      _updater.updateLabel(_time_label, DateUtil.toDurationString(0, 0));
    else
      _updater.updateLabel(_time_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));

    // Set the send and received activity icons based on whether we're actively sending or receiving

    if(_num_sending.size() == 0)
      _updater.updateLabel(_send_label, _send_off);
    else
      _updater.updateLabel(_send_label, _send_on);

    // Each icon is on while at least one connection handler is in its set.
    if(_num_receiving.size() == 0)
      _updater.updateLabel(_receive_label, _receive_off);
    else
      _updater.updateLabel(_receive_label, _receive_on);
  }

  /** get notified when a url ends or starts */

  public void finishedCommand(HttpTransaction command)
  {
    // Called for each completed URL. It adds request and response lengths to the byte count and
    // counts HTTP errors as classified by HttpTypeClassifier.
    _num_urls++;

    // track bytes
    _bytes += command.getRequest().getLength() + command.getResponse().getLength();

    // check for errors
    if(HttpTypeClassifier.isHttpError(command))
      _num_errors++;

    updateStatus();

    // The clock starts only when none is running. After stopped clears it, the next finished URL
    // starts a new clock with a fresh start time.
    if(_clock_updater == null)
    {
      _start_time = System.currentTimeMillis();
      _clock_updater = new RecordClockUpdater(_start_time, _time_label, _updater);
      _clock_updater.start();
    }
  }

  /** update filters when finished with a page. */

  public void finishedWebPage(WebPage page)
  {
    _num_pages++;

    updateStatus();
  }

  /** clear out the info when a recording session starts */

  public void started()
  {
    // Resets counters and activity sets, but leaves any running clock thread alone.
    _num_pages = 0;
    _num_urls = 0;
    _bytes = 0;
    _start_time = 0;

    _num_connections = 0;
    _open_connections = 0;
    _num_errors = 0;

    _num_sending.clear();
    _num_receiving.clear();
    
    updateStatus();
  }

  /** clear out info when stopped the recording */

  public void stopped()
  {
    // drop information about connections
    _num_sending.clear();
    // No traffic is expected after recording stops, so the activity icons are turned off.
    _num_receiving.clear();

    updateStatus();
    
    if(_clock_updater != null)
    {
      // Nulling the reference lets finishedCommand start a new clock next time.
      _clock_updater.shutdown();
      _clock_updater = null;
    }
  }

  // Connection handlers

  public void connectionInitiated(ChannelConnectionHandler handler)
  {
    // Both counters rise here; only the open count falls when the connection closes.
    _open_connections++;
    _num_connections++;
    updateStatus();

    // this won't be called until receiving traffic
    // (and even then, connection open doesn't always send info first,
    // so this is iffy at beast, but grab what we can)
    handler.addTransactionListener(this);
  }

  /**
   * Intentionally empty; connections are counted in connectionInitiated.
   */
  public void connectionOpened(ChannelConnectionHandler handler)
  {
  }

  public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
  {
    // The guard keeps the open count from going negative, for example when a connection closes
    // after started has reset the count to 0.
    if(_open_connections > 0)
      _open_connections--;

    // count any connection-generated error.
    if(error != null)
      _num_errors++;

    updateStatus();
    
    // Pairs with the addTransactionListener in connectionInitiated.
    handler.removeTransactionListener(this);
  }

  /**
   * No counter changes here, so a restart is not counted as an error.
   */
  public void transactionRestartedForCAN(HttpTransaction command, ChannelConnectionHandler handler)
  {
    // Note that we ignore restarting the transaction due to connection problems
    // because we don't want to count that as an error.
  }

  public void requestStarted(HttpTransaction command, ChannelConnectionHandler handler)
  {
    // Because the sets are keyed by handler, several requests on one connection count once.
    _num_sending.add(handler);
    updateStatus();
  }

  public void requestCompleted(HttpTransaction command, ChannelConnectionHandler handler)
  {
    _num_sending.remove(handler);
    updateStatus();
  }

  public void responseStarted(HttpTransaction command, ChannelConnectionHandler handler)
  {
    _num_receiving.add(handler);
    updateStatus();
  }

  public void responseCompleted(HttpTransaction command, ChannelConnectionHandler handler)
  {
    _num_receiving.remove(handler);
    updateStatus();
  }

  public void transactionFailure(HttpTransaction command, ChannelConnectionHandler handler, com.aldelix.util.Error error)
  {
    // A failure clears the handler from both sets so that neither icon stays on.
    _num_sending.remove(handler);
    _num_receiving.remove(handler);
    updateStatus();
  }
  
  private Label _pages_label;
  private String _pages_text;
  private int _num_pages = 0;
  private Label _urls_label;
  private String _urls_text;
  private int _num_urls = 0;
  private Label _bytes_label;
  private String _bytes_text;
  /**
   * Total request and response bytes since started; shown in kilobytes.
   */
  private int _bytes = 0;
  private Label _time_label;
  private long _start_time;
  private Label _connections_label;
  private String _connections_text1;
  private String _connections_text2;
  private int _num_connections = 0;
  private int _open_connections = 0;
  private Label _errors_label;
  private String _errors_text;
  private int _num_errors = 0;
  private Label _receive_label;
  private Image _receive_on;
  private Image _receive_off;
  private Label _send_label;
  private Image _send_on;
  private Image _send_off;

  private Set<ChannelConnectionHandler> _num_sending = new HashSet<ChannelConnectionHandler>();
  private Set<ChannelConnectionHandler> _num_receiving = new HashSet<ChannelConnectionHandler>();
  
  private AsyncUpdater _updater;
  /**
   * Null whenever no clock thread is running.
   */
  private RecordClockUpdater _clock_updater;
}
