/*
 * Shows the progress of a replay run in a two-column grid: a title, a status word beside an
 * elapsed-time label, and page and URL counters, each paired with a progress bar. The panel
 * registers with the Replayer singleton when it is built, and aboutToStartReplay also attaches it
 * to that run's virtual user. Replayer callbacks drive start, pause and stop, and the virtual
 * user's page, response and think events drive the counters. Callback updates go through
 * AsyncUpdater, and a ReplayClockUpdater is handed the start time and time label. Stopping or
 * disposing detaches from the virtual user and shuts the clock down.
 */
package com.dalvinia.plugin.wpicore.status;

import com.aldelix.net.WebPage;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class ReplayStatusPanel
    extends Composite
    implements ReplayerListener, VUEventListener
{
    /**
     * Constructor.
     *
     * @param parent The parent <code>Composite</code>.
     * @param font   The <code>Font</code> for the panel's title.
     */
    public ReplayStatusPanel(Composite parent, Font font)
    {
        super(parent, SWT.NONE);

        // Two equal-width columns: the title spans a whole row, and the later widgets fill the
        // grid in pairs (status and time, page label and bar, URL label and bar).
        setLayout(new GridLayout(2, true));

        // Add the status panel's title.

        Label label = new Label(this, SWT.CENTER);

        label.setText(TextFactory.getText("Replay"));
        label.setFont(font);

        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);

        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace   = false;
        // Spanning both columns puts the title on a row of its own, so the status label lands in
        // the first column of the next row.
        gd.horizontalSpan            = 2;

        label.setLayoutData(gd);

        // Add the replay status

        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);

        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace   = false;

        _status = new Label(this, SWT.LEFT);
        _status.setText("");
        _status.setLayoutData(gd);

        _time_label = new Label(this, SWT.RIGHT);
        _time_label.setText("");
        _time_label.setLayoutData(newFillData());

        // Add the page status progress bar.

        _page_status_label = new Label(this, SWT.LEFT);
        _page_status_label.setText(STATUS_PAGE);
        _page_status_label.setLayoutData(newFillData());

        _page_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
        _page_progress.setMinimum(0);
        // A range of 0 to 1 at selection 0 shows an empty bar until aboutToStartReplay sets the
        // real page count.
        _page_progress.setMaximum(1);
        _page_progress.setSelection(0);
        _page_progress.setLayoutData(newFillData());

        // Add the url status progress bar.

        _url_status_label = new Label(this, SWT.LEFT);
        _url_status_label.setText(STATUS_URL);
        _url_status_label.setLayoutData(newFillData());

        _url_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
        _url_progress.setMinimum(0);
        _url_progress.setMaximum(1);
        _url_progress.setSelection(0);
        _url_progress.setLayoutData(newFillData());

        // Paired with the removal in the dispose listener; without it the singleton would still
        // hold and call this panel after its widgets are gone.
        Replayer.getInstance().addReplayerListener(this);

        // Undoes every registration that can outlive the panel: the Replayer listener, the
        // virtual-user listener and the running clock.
        addDisposeListener(
            new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    Replayer.getInstance().removeReplayerListener(ReplayStatusPanel.this);
                    if (_vuser != null)
                    {
                        _vuser.removeVUEventListener(ReplayStatusPanel.this);
                        _vuser = null;
                    }
                    if (_clock_updater != null)
                    {
                        _clock_updater.shutdown();
                        _clock_updater = null;
                    }
                }
            }
        );

        // Obtain the asynchronous operation updater.

        _updater = AsyncUpdater.getInstance();
    }

    // *****************************
    // Implementing ReplayerListener
    // *****************************

    public void aboutToStartReplay()
    {
        // Assumes the replayer's current user is a VirtualUser; the cast fails otherwise.
        _vuser = (VirtualUser) Replayer.getInstance().getVirtualUser();

        _vuser.addVUEventListener(this);

        // The test case's composite size is taken as the page count, and the page counter restarts
        // at zero for the new run.
        _num_pages     = _vuser.getTestCase().getCompositeSize();
        _current_page  = 0;

        // Shared with the clock updater and with replayStopped, which reports the total run time
        // from this moment.
        _start_time = System.currentTimeMillis();

        _updater.updateLabel(_page_status_label, STATUS_PAGE);
        _updater.updateProgress(_page_progress, 0, _num_pages);

        _updater.updateLabel(_url_status_label, STATUS_URL);
        // The URL bar goes back to an empty 0..1 range until pageStarted learns how many URLs the
        // first page has.
        _updater.updateProgress(_url_progress, 0, 1);

        _updater.updateLabel(_status, STATUS_PLAYING);

        // A clock left over from an earlier run is shut down before it is replaced, so two clocks
        // never write to the same label.
        if (_clock_updater != null)
        {
            _clock_updater.shutdown();
        }

        _clock_updater =
            new ReplayClockUpdater(_start_time, _time_label, _vuser, _updater);

        _clock_updater.start();
    }

    public void replayStarted()
    {
        // Repeats the status set in aboutToStartReplay, so the label also reads as playing if only
        // this callback arrives.
        _updater.updateLabel(_status, STATUS_PLAYING);
    }

    public void isThinking(boolean isThinking)
    {
    }

    public void pageStarted(Object id)
    {
        // The virtual user identifies pages by their index.
        int pageIndex = ((Integer) id).intValue();
        // The virtual user's index is zero-based while the label is one-based: id 0 with 5 pages
        // gives "Page 1 of 5".
        _current_page = pageIndex + 1;

        String status = STATUS_PAGE + _current_page +
                            STATUS_OF + _num_pages;

        _updater.updateLabel(_page_status_label, status);

        // Converts back to the zero-based index to fetch the page and count its URLs; the child
        // must be a WebPage.
        _num_urls = ((WebPage)_vuser.getTestCase().childAt(_current_page - 1)).getCompositeSize();
        _current_url = 0;

        status = STATUS_URL + 0 + STATUS_OF + _num_urls;

        _updater.updateLabel(_url_status_label, status);
        // Only the URL bar is reset here; the page bar moves when the last URL of the page
        // finishes.
        _updater.updateProgress(_url_progress, _current_url, _num_urls);
    }

    /**
     * Page progress is advanced by the response handlers instead of here.
     */
    public void pageCompleted(int pageIndex)
    {
        // No-op
    }

    public void replayPaused()
    {
        _updater.updateLabel(_status, STATUS_PAUSED);
    }

    public void replayStopped()
    {
        _updater.updateLabel(_status, STATUS_STOPPED);

        if (_vuser != null)
        {
            _vuser.removeVUEventListener(this);
            _vuser = null;
        }

        // The clock is shut down before the final duration is written, so it stops updating the
        // time label.
        if (_clock_updater != null)
        {
            _clock_updater.shutdown();
            _clock_updater = null;
        }

        // Total time since aboutToStartReplay, shown in place of the running clock.
        String time = DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0);

        _updater.updateLabel(_time_label, time);
    }

    // ****************************
    // Implementing VUEventListener
    // ****************************

    public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler) { }
    public void connectionInitiated(ChannelConnectionHandler handler) { }
    public void connectionOpened(ChannelConnectionHandler handler) { }
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) { }
    public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler) { }
    public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler) { }
    public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler handler) { }
    public void started() { }

    public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
    {
        // Each finished response counts as one URL of the current page: on a page of 3 URLs, the
        // third response shows "URL 3 of 3" and fills the bar.
        _current_url ++;

        String url_status = STATUS_URL + _current_url + STATUS_OF + _num_urls;

        _updater.updateLabel(_url_status_label, url_status);
        _updater.updateProgress(_url_progress, _current_url, _num_urls);

        //  All URLs of the current page have completed.
        if (_current_url == _num_urls)
        {
            _updater.updateProgress(_page_progress, _current_page, _num_pages);
        }
    }

    public void transactionFailure(HttpTransaction transaction,
                                   ChannelConnectionHandler handler,
                                   com.aldelix.util.Error error)
    {
        // A failed transaction counts as a finished URL, just like a success, so the counters
        // still reach the page total when some requests fail.
        _current_url ++;

        String url_status = STATUS_URL + _current_url + STATUS_OF + _num_urls;

        _updater.updateLabel(_url_status_label, url_status);
        _updater.updateProgress(_url_progress, _current_url, _num_urls);

        //  All URLs of the current page have completed.
        if (_current_url == _num_urls)
        {
            _updater.updateProgress(_page_progress, _current_page, _num_pages);
        }
    }

    public void thinking(boolean thinking)
    {
        // Think time replaces the status word, and the end of it restores "playing".
        if (thinking)
        {
            _updater.updateLabel(_status, STATUS_THINKING);
        }
        else
        {
            _updater.updateLabel(_status, STATUS_PLAYING);
        }
    }

    public void paused() { }
    public void stop() { }
    public void errorRecorded(com.aldelix.util.Error error) { }
    public void bcStarted() { }
    public void loopStarted() { }
    public void loopEnded(boolean failed) { }
    public void bcEnded(boolean selected) { }
    public void pageEnded(Object id, boolean complete) { }

    /**
     * Returns a fresh instance on each call, since SWT needs each control to have its own
     * GridData; the control fills its cell's width, takes spare width and sits centred vertically.
     */
    private static GridData newFillData()
    {
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace   = false;
        return gd;
    }

    private int _num_pages       = 0;
    /**
     * One-based number of the page in progress; zero before the first page starts.
     */
    private int _current_page    = 0;
    private int _num_urls        = 0;
    /**
     * Count of finished URLs, successful or failed, on the current page; reset by pageStarted.
     */
    private int _current_url     = 0;
    private long _start_time;

    private String STATUS_PLAYING    = TextFactory.getText("playing");
    private String STATUS_PAUSED     = TextFactory.getText("paused");
    private String STATUS_STOPPED    = TextFactory.getText("stopped");
    private String STATUS_THINKING   = TextFactory.getText("thinking");
    /**
     * The trailing and leading spaces let the parts join as "Page 2 of 5".
     */
    private String STATUS_PAGE       = TextFactory.getText("Page") + " ";
    private String STATUS_URL        = TextFactory.getText("URL") + " ";
    private String STATUS_OF         = " " + TextFactory.getText("of") + " ";

    private Label             _status;
    private Label             _time_label;
    private Label             _page_status_label;
    private Label             _url_status_label;
    private ProgressBar       _page_progress;
    private ProgressBar       _url_progress;
    /**
     * Non-null only while a replay runs, from aboutToStartReplay until stop or dispose.
     */
    private ReplayClockUpdater _clock_updater;

    private AsyncUpdater _updater;
    /**
     * The virtual user of the current run; cleared on stop or dispose so its listener is removed
     * only once.
     */
    private VirtualUser  _vuser;
}
