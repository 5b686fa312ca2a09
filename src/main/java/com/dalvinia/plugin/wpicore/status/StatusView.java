package com.dalvinia.plugin.wpicore.status;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * The status view, switching between the memory, replay, record,
 * file open/save, load test and diagnostic status panels.
 *
 */
public class StatusView extends ViewPart implements AppStateListener
{
    public static final String ID = "com.dalvinia.plugin.wpicore.status.StatusView";  //$NON-NLS-1$

    /**
     * Constructor.
     */
    public StatusView() {
        // This listener stays registered until dispose removes it.
        AppStateMonitor.getInstance().addAppStateListener(this);
    }

    /**
     * Set focus.
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    public void setFocus() {
        _body.setFocus();
    }

    /**
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent)
    {
        _body = new Composite(parent, SWT.NONE);

        Label label = new Label(_body, SWT.CENTER);

        // A throwaway label supplies the default font, and each font data grows by 4 points, so 9
        // becomes 13. The label is then disposed so it takes no place in the stack.
        FontData fnt[] = label.getFont().getFontData();

        for (int i = 0; i < fnt.length; i ++)
        {
            fnt[i].setHeight(fnt[i].getHeight() + 4);
        }

        // The view owns this font and releases it in dispose.
        _title_font = new Font(parent.getDisplay(), fnt);
        label.dispose();

        _layout = new StackLayout();

        _body.setLayout(_layout);

        _memory_panel      = new MemoryStatusPanel(_body, _title_font);
        _replay_panel      = new ReplayStatusPanel(_body, _title_font);
        _record_panel      = new RecordStatusPanel(_body, _title_font);
        _file_open_panel   = new FileOpenStatusPanel(_body, _title_font);
        // No file save panel is built here. switchToFileSave creates it on first use with this
        // activator.
        _file_save_activator = new FileSaveStatusActivator(this);
        _load_panel        = new LoadtestStatusPanel(_body, _title_font);
        _diagnostic_panel  = new DiagnosticStatusPanel(_body, _title_font);

        // The view starts on the file-open panel, and the task below flips it to memory.
        _layout.topControl = _file_open_panel;

        // The task clears _timer_task itself, so later cancel checks skip a task that has already
        // run.
        _timer_task = new TimerTask() {
            public void run() {
                showMemory();
                synchronized (StatusView.this) {
                    if (_timer_task == this) {
                        _timer_task = null;
                    }
                }
            }
        };

        // Schedule it after 3 seconds have elapsed (i.e. essentially to
        // allow the program to draw its initial status panel => the
        // file open panel - before flipping over to the memory status
        // panel).

        _timer.schedule(_timer_task, 3000);

        // Install the file open progress listener.

        _open_listener = new OpenListener();

        Workbench.getInstance().getHelpSystem().setHelp(_body, "com.dalvinia.analyzer.help.status_view");
    }

    /**
     * Returns true if the specified <code>Class</code> is
     * the top control of this view, false otherwise.
     *
     * @param  clazz The <code>Class</code> to compare.
     * @return True if the <code>Class</code> is currently
     *         the top control, false otherwise.
     *
     * @see    #showFileSave()
     */
    public synchronized boolean isTopControl(Class clazz)
    {
        // Synchronized with the switchTo methods, so callers see the old or the new top control.
        // Returns false after dispose, since _layout is then null.
        return _layout != null && clazz.isInstance(_layout.topControl);
    }

    /*
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    public void dispose()
    {
        AppStateMonitor.getInstance().removeAppStateListener(this);

        _open_listener.dispose();

        _file_save_activator.dispose();
        _file_save_activator = null;

        // super.dispose disposes the panels that use _title_font, so the font is released only
        // afterwards.
        super.dispose();

        _title_font.dispose();

        // Cancelling the timer drops any pending flip to memory. The timer is a daemon, so it
        // never keeps the JVM alive.
        if (_timer != null)
        {
            _timer.cancel();
        }

        // A null _layout marks the view as disposed for isDisposed and isTopControl.
        _layout  = null;
    }

    /**
     * Returns true if this view was already disposed,
     * false otherwise.
     *
     * @return True if this view was disposed, false otherwise.
     */
    public boolean isDisposed() { return _layout == null; }

    /**
     * Shows the memory status panel; the layout is refreshed
     * asynchronously.
     */
    public void showMemory()
    {
        // The show methods set the top control at once and queue the layout through AsyncUpdater.
        // The switchTo methods lay out directly and must run on the UI thread.
        _layout.topControl = _memory_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /** Show the top control for this view's control stack to memory. */
    synchronized void switchToMemory()
    {
        _layout.topControl = _memory_panel;
        _body.layout();
    }

    /**
     * Shows the replay status panel; the layout is refreshed
     * asynchronously.
     *
     * @see  #isTopControl(Class)
     */
    public void showReplay()
    {
        _layout.topControl = _replay_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /**
     * Shows the record status panel; the layout is refreshed
     * asynchronously.
     *
     * @see #isTopControl(Class)
     */
    public void showRecord()
    {
        _layout.topControl = _record_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    public void showFileOpen()
    {
        _layout.topControl = _file_open_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /**
     * Shows the file save panel.
     * <p>
     * NOTE: <code>isTopControl()</code> will not return <code>true</code>
     * immediately. Instead, it returns true once the asynchronously
     * scheduled switch has been executed.
     * </p>
     * @see #isTopControl(Class)
     */
    public void showFileSave()
    {
        // Deferred to the display thread because switchToFileSave may create a widget, which SWT
        // allows only on that thread.
        _body.getDisplay().asyncExec(new Runnable() {
           public void run() {
               switchToFileSave();
           }
        });

    }

    /**
     * Shows the status diagnostic panel.
     * <p>
     * NOTE: <code>isTopControl()</code> will not return <code>true</code>
     * immediately. Instead, it returns true once the asynchronously
     * scheduled switch has been executed.
     * </p>
     * @see #isTopControl(Class)
     */
    public void showDiagnostic()
    {
        _body.getDisplay().asyncExec(new Runnable() {
           public void run() {
               switchToDiagnostic();
           }
        });
    }

    /** Show the top control for this view's control stack to file save. */
    synchronized void switchToFileSave()
    {
        if (_layout == null)
        {
            return;
        }
        // Created once on first use and reused afterwards.
        if (_file_save_panel == null)
        {
            _file_save_panel = new FileSaveStatusPanel(_body, _title_font, _file_save_activator);
        }

        _layout.topControl = _file_save_panel;
        _body.layout();
    }

    /** Show the top control for this view's control stack to diagnostic. */
    synchronized void switchToDiagnostic()
    {
        if (_layout == null)
        {
            return;
        }
        _layout.topControl = _diagnostic_panel;
        _body.layout();
    }

    /**
     * Shows the load test status panel; the layout is refreshed
     * asynchronously.
     *
     * @see #isTopControl(Class)
     */
    public void showLoadtest()
    {
        _layout.topControl = _load_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    // Implementing AppStateListener

    public void applicationStateChanged(AppState state)
    {
        if (_layout == null)
        {
            return;
        }
        switch(state)
        {
            case REPLAYING:
            {
                // Active work cancels any pending flip to memory, so the matching panel stays
                // visible.
                if (_timer_task != null)
                {
                    _timer_task.cancel();
                    _timer_task = null;
                }

                _layout.topControl = _replay_panel;
                AsyncUpdater.getInstance().layout(_body);
                break;
            }

            case RECORDING:
            {
                if (_timer_task != null)
                {
                    _timer_task.cancel();
                    _timer_task = null;
                }

                _layout.topControl = _record_panel;
                AsyncUpdater.getInstance().layout(_body);
                break;
            }

            case LOADTESTING:
            {
                if (_timer_task != null)
                {
                    _timer_task.cancel();
                    _timer_task = null;
                }

                _layout.topControl = _load_panel;
                AsyncUpdater.getInstance().layout(_body);
                break;
            }

            case IDLE:
            {
                // After 15 seconds idle the view returns to memory, unless a later state change or
                // file progress cancels the task.
                synchronized (this)
                {
                    if (_timer_task != null)
                    {
                        _timer_task.cancel();
                    }
                    _timer_task = new TimerTask() {
                        public void run() {
                            showMemory();
                            synchronized (StatusView.this) {
                                if (_timer_task == this) {
                                    _timer_task = null;
                                }
                            }
                        }
                    };

                    // Flip back to the memory status panel after 15 seconds
                    // of idling.

                    _timer.schedule(_timer_task, 15000);
                }
                break;
            }
        }
    }

    /** Implementation of OpenProgressListener. */
    class OpenListener implements OpenProgressListener {
        /**
         * Registers itself on creation. StatusView.dispose calls dispose to unregister it.
         */
        public OpenListener() {
            RepositoryManager.getInstance().addOpenProgressListener(this);
        }

        public void dispose() {
            RepositoryManager.getInstance().removeOpenProgressListener(this);
        }

        public void openBytesProgress(int size, long offset) { }
        public void fileError(Repository repo, IOException ioe) { }

        public void fileProgress(int index, int size) {
            // Any file progress cancels a pending flip, so the file-open panel stays up while
            // files load.
            if (_timer_task != null)
            {
                _timer_task.cancel();
                _timer_task = null;
            }

            // Index 0 starts an open and shows the file-open panel. index == size, such as 3 of 3,
            // means all files are done and schedules the flip to memory. Indices in between only
            // cancel the pending flip.
            if (index == 0) {
                _layout.topControl = _file_open_panel;
                AsyncUpdater.getInstance().layout(_body);
            } else if (index == size) {
                synchronized (StatusView.this) {
                    _timer_task = new TimerTask() {
                        public void run() {
                            showMemory();
                            synchronized (StatusView.this) {
                                if (_timer_task == this) {
                                    _timer_task = null;
                                }
                            }
                        }
                    };

                    // Flip back to the memory status panel 10 seconds after
                    // all files have been opened.

                    _timer.schedule(_timer_task, 10000);
                }
            }
        }
    }

    private Font                   _title_font;
    private FileOpenStatusPanel    _file_open_panel;
    FileSaveStatusPanel         _file_save_panel;
    private FileSaveStatusActivator _file_save_activator = null;
    private MemoryStatusPanel      _memory_panel;
    private ReplayStatusPanel      _replay_panel;
    private RecordStatusPanel      _record_panel;
    private LoadtestStatusPanel    _load_panel;
    private DiagnosticStatusPanel  _diagnostic_panel;

    private Composite                 _body;
    StackLayout                       _layout;
    /**
     * A daemon timer runs all the flip tasks on its own thread, which is why showMemory queues its
     * layout through AsyncUpdater.
     */
    private Timer                     _timer       = new Timer("StatusView timer", true);
    private TimerTask                 _timer_task  = null;
    private OpenListener              _open_listener;
}
