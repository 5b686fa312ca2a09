package com.dalvinia.swt.async;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Singleton queue of AsyncUpdateTarget objects, executed in order on the display thread. One
 * posted run() drains many updates, rather than one asyncExec per update.
 */
public class AsyncUpdater implements Runnable {
	
	private static AsyncUpdater INSTANCE = null;
	
	public static synchronized AsyncUpdater getInstance()
	{
		// Created lazily under the class lock. setDisplay must be called before schedule(),
		// because schedule() dereferences _display.
		if(INSTANCE == null)
			INSTANCE = new AsyncUpdater();
		
		return INSTANCE;
	}

	/**
	 * Asynchronously execute a non-null runnable if and only
	 * if the passed widget is not disposed either before or
	 * after the posting of the runnable. 
	 * 
	 * This function is thread-safe.
	 * 
	 * @param widget
	 * @param runnable
	 */
	public static void asyncIfNotDisposed(Widget widget, Runnable runnable) {
		try {
			if(widget.isDisposed())
				return;
			
			// The decorator checks again on the UI thread, since disposal can happen while the
			// runnable waits in the queue.
			widget.getDisplay().asyncExec(new NonDisposedRunnableDecorator(widget, runnable));
		}
		catch(SWTException swte) {
			// Any other SWT error is rethrown.
			if(swte.code != SWT.ERROR_WIDGET_DISPOSED)
				throw swte;
			// the widget can be disposed between the isDisposed() check and
			// the call to asyncExec(), so that error is ignored
		}
	}
	
	/**
	 * Executes a non-null runnable if and only if after a
	 * specified delay, the passed widget is not disposed
	 * either before or after the posting of the runnable.
	 * 
	 * This function is thread-safe.
	 * 
	 * @param widget
	 * @param delay
	 * @param runnable
	 */
	public static void delayedExecIfNotDisposed(final Widget widget, 
		final Duration delay, final Runnable runnable) {
		if(widget.isDisposed()) 
			return;
	
		// nanoTime measures elapsed time and is unaffected by wall clock changes.
		final long post_time = System.nanoTime();
		try {
			widget.getDisplay().asyncExec(new Runnable() {
			
				public void run() {
					if(widget.isDisposed())
						return;
					
					// The time already spent waiting in the asyncExec queue is subtracted. For
					// example, a delay of 500 ms that is dequeued after 120 ms leads to
					// timerExec(380). After 600 ms, remaining is -100 and the runnable runs at
					// once.
					long remaining = delay.toMilliSeconds()
						- TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - post_time);
					
					// we want to work for very small delays so is ok to not end up with just an exec
					if(remaining <= 0)
						runnable.run();
					else 
						widget.getDisplay().timerExec((int)remaining, 
							new NonDisposedRunnableDecorator(widget, runnable));
				}
				
			});
		} catch(SWTException swte) {
			if(swte.code != SWT.ERROR_WIDGET_DISPOSED)
				throw swte;
		}
	}
	
	/**
	 * Wraps a runnable so that it is skipped if the widget was disposed by the time it runs.
	 */
	static class NonDisposedRunnableDecorator implements Runnable {
		private final Widget   _widget;
		private final Runnable _runner;
		
		NonDisposedRunnableDecorator(Widget widget, Runnable runnable) {
			// Both null checks are always evaluated.
			if(widget == null | runnable == null)
				throw new IllegalArgumentException();
			_widget = widget;
			_runner = runnable;
		}
		
		public void run() {
			if(!_widget.isDisposed())
				_runner.run();
		}
	}
	
	/**
	 * Adds an AsyncUpdateTarget to the updater for queueing up changes to
	 * the structure of the UI.
	 * <p>
	 * @param target
	 */
	public void schedule(final AsyncUpdateTarget target)
	{
		// Only an add that finds the queue empty, or a forced reschedule, posts run(). Other adds
		// rely on the run() already posted, which drains the whole queue.
		if(rescheduleOnAdd(target)) {
			// After the display is disposed nothing is posted, and queued updates stay in
			// _updates.
			if(!_display.isDisposed())
				_display.asyncExec(this);
		}
	}
	
	public synchronized void setDisplay(Display display) {
		_display = display;
	}
	
	public synchronized Display getDisplay() {
		return _display;
	}
	
	/**
	 *@param ctrl
	 *@param new_text
	 */
	public void updateTooltip(Control ctrl,String new_text)
	{
		schedule(new TooltipUpdate(ctrl,new_text));
	}
	
	/**
	 *@param item
	 *@param new_text
	 */
	public void updateTooltip(ToolItem item,String new_text)
	{
		schedule(new TooltipUpdate(item,new_text));
	}
	
	/**
	 *@param composite
	 */
	public void layout(Composite composite)
	{
		schedule(new LayoutUpdate(composite));
	}
	
	/**
	 *@param ctrl
	 *@param is_enabled
	 */
	public void updateEnabledState(Control ctrl,boolean is_enabled)
	{
		schedule(new EnabledStateUpdate(ctrl,is_enabled));
	}
	
	/**
	 *@param item
	 *@param is_enabled
	 */
	public void updateEnabledState(ToolItem item,boolean is_enabled)
	{
		schedule(new EnabledStateUpdate(item,is_enabled));
	}
	
	/**
	 * Sets the text of this label.
	 *@param text the text of this label
    */
	public void updateLabel(Label label,CharSequence text)
	{
		schedule(new LabelUpdate(label,text));
	}
	
	/**
	 * Sets both text and tooltip for a label.
	 * 
	 *@param label
	 *@param text the text of this label
	 *@param tooltip
	 */
	public void updateLabel(Label label,CharSequence text,String tooltip)
	{
		schedule(new LabelUpdate(label,text,tooltip));
	}
	
	/**
	 * Sets the image of this label.
	 *@param image the image of this label
    */
	public void updateLabel(Label label,Image image)
	{
		schedule(new LabelUpdate(label,image));
	}
	
	/**
	 * Sets the color of this label.
	 *@param color the color of this label
    */
	public void updateLabel(Label label,Color color)
	{
		schedule(new LabelUpdate(label,color));
	}
	
	/**
	 * Sets the text of this text control.
	 *@param value the text of this control
    */
	public void updateText(Text ctrl,String value)
	{
		schedule(new TextUpdate(ctrl,value));
	}
	
	/**
	 * Sets the text of this button.
	 *@param value the text of this button
    */
	public void updateText(Button ctrl,String value)
	{
		schedule(new TextUpdate(ctrl,value));
	}
	
	/**
	 * Sets the text of this text control.
	 *@param value the text of this control
    */
	public void updateText(Text ctrl,String value,boolean append)
	{
		schedule(new TextUpdate(ctrl,value,append));
	}
	
	/**
	 * Sets the text of this styled text control.
	 *@param value the text of this control
    */
	public void updateText(StyledText ctrl,String value)
	{
		schedule(new TextUpdate(ctrl,value));
	}
	
	/**
	 * Sets the text of this button.
	 *@param new_text the text of this button
    */
	public void updateButton(Button ctrl,String new_text)
	{
		schedule(new ButtonUpdate(ctrl,new_text));
	}
	
	/**
	 * Sets the image of this button.
	 *@param image the image of this button
    */
	public void updateButton(Button ctrl,Image image)
	{
		schedule(new ButtonUpdate(ctrl,image));
	}
	
	/**
	 * Sets the entries and selection of this combo.
	 *@param contents the entries of this combo
	 *@param selection the index to select
    */
	public void updateCombo(Combo combo,String[] contents,int selection)
	{
		schedule(new ComboUpdate(combo,contents,selection));
	}
	
	/**
	 *@param bar
	 *@param curr
	 *@param total
	 */
	public void updateProgress(ProgressBar bar,int curr,int total)
	{
		schedule(new ProgressUpdate(bar,curr,total));
	}
	
	public void updateToolItem(ToolItem item,String text)
	{
		schedule(new ToolItemUpdate(item,text));
	}
	
	public void updateToolItem(ToolItem item,Image image)
	{
		schedule(new ToolItemUpdate(item,image));
	}
	
	public void updateToolItem(ToolItem item,boolean enabled)
	{
		schedule(new ToolItemUpdate(item,enabled));
	}
	
	/**
	 * Thread-safe method for opening any type of dialog
	 * @param _dialog
	 */
	public void openDialog(Dialog _dialog)
	{
		schedule(new DialogOpenUpdate(_dialog));
	}
	
	public void openErrorDialog(DetailedError de)
	{	
		// Goes through the shared queue and uses whichever window shell is active when the dialog
		// opens.
		schedule(new DetailedErrorDialogUpdate(ActiveWindowShellProvider.INSTANCE, de));
	}
	
	public static void openErrorDialog(Shell shell, DetailedError de)
	{
		// Static variant: it bypasses the queue and is dropped if the shell is disposed.
		asyncIfNotDisposed(shell, new DetailedErrorDialogUpdate(new SameShellProvider(shell), de));
	}
	
	/**
	 * Thread-safe method for closing any type of dialog.
	 * @param _dialog
	 */
	public void closeDialog(Dialog _dialog)
	{
		// Closing reuses DialogOpenUpdate, with its flag set to true.
		schedule(new DialogOpenUpdate(_dialog,true));
	}
	
	/**
	 * Adds a LocationListener to a Browser widget
	 */
	public void addBrowserListener(Browser browser,LocationListener listener)
	{
		schedule(new BrowserUpdate(browser,listener,true));
	}
	
	public void addDisposeListener(Control control, DisposeListener listener, boolean is_add)
	{
		schedule(new DisposeListenerUpdate(control,listener,is_add));
	}
	
	/**
	 * removes a LocationListener from a Browser widget
	 */
	public void removeBrowserListener(Browser browser,LocationListener listener)
	{
		schedule(new BrowserUpdate(browser,listener,false));
	}
	
	/**
	 * Sets and pushes a URL Into a Browser
	 */
	public void pushBrowser(Browser browser,String url)
	{
		schedule(new BrowserUpdate(browser,url));
	}
	
	public void updateTableViewer(TableViewer tv,Object[] objs,boolean pack)
	{
		schedule(new TableViewerUpdate(tv,objs,pack));
	}
	
	public void updateTableViewer(TableViewer tv,IStructuredContentProvider cp ,
			ITableLabelProvider lp , Object input)
	{
		schedule(new TableViewerUpdate(tv,cp,lp,input));
	}
	
	public void updateTreeViewer(TreeViewer tv,IStructuredContentProvider cp ,
			ITableLabelProvider lp , Object input)
	{
		schedule(new TreeViewerUpdate(tv,cp,lp,input));
	}
	
	public void selectInTreeViewer(TreeViewer _tree_viewer,ISelection _selection)
	{
		schedule(new TreeViewerUpdate(_tree_viewer,_selection));
	}
	
	public void resizeTableColumns(ColumnManager _manager)
	{
		schedule(new ColumnResizeUpdate(_manager));
	}
	
	public void updateSashWeights(SashForm _form,int[] weights)
	{
		schedule(new SashFormUpdate(_form,weights));
	}
	
	public void maximizeSashControl(SashForm _form,Control _control)
	{
		schedule(new SashFormUpdate(_form,_control));
	}
	
	public void maximizeSashControl(LiveSashForm _form,Control _control)
	{
		schedule(new SashFormUpdate(_form,_control));
	}
	
	public void showTableColumn(ColumnManager _manager,int idx,boolean show)
	{
		schedule(new ColumnShowUpdate(_manager,idx,show));
	}
	
	public void contentChanged(ColumnManager _manager)
	{
		schedule(new ContentChangedUpdate(_manager));
	}
	
	public void activateShell(Shell _shell)
	{
		schedule(new ShellUpdate(_shell,true));
	}
	
	public void refreshViewer(StructuredViewer _viewer,Object element,boolean update_labels)
	{
		schedule(new ViewerRefreshUpdate(_viewer,element,update_labels));
	}
	
	public void showHelp(String help_context)
	{
		schedule(new HelpUpdate(help_context));
	}
	
	public void setMessage(TitleAreaDialog dialog, String message, int type)
	{
		DialogMessageUpdate update = new DialogMessageUpdate(dialog);
		update.setMessage(message,type);
		
		schedule(update);
	}
	
	public void updateVisibility(Control control, boolean visible)
	{
		// Each call makes its own ControlUpdate, so a visibility change and a redraw are two
		// separate updates.
		ControlUpdate update = new ControlUpdate(control);
		update.setVisibility(visible);
		schedule(update);
	}
	
	public void setViewerInput(Viewer viewer, Object input)
	{
		schedule(new ViewerInputUpdate(viewer,input));
	}
	
	public void setViewerSelection(Viewer viewer, ISelection selection)
	{
		schedule(new ViewerSelectionUpdate(viewer,selection));
	}
	
	public void setViewerExpansion(TreeViewer treeViewer, int level, Object elementOrTreePath)
	{
		schedule(new ViewerExpansionUpdate(treeViewer,level,elementOrTreePath));
	}
	
	public void redraw(Control control)
	{
		ControlUpdate update = new ControlUpdate(control);
		update.performRedraw(true);
		schedule(update);
	}
	
	public void showReplayErrors(HTTPTestCaseReplay replay)
	{
		schedule(new ErrorViewUpdate(replay));
	}

	
	private boolean rescheduleOnAdd(AsyncUpdateTarget update) {
		boolean rval;
		synchronized(_updates) {
			// The non-short-circuit & evaluates isEmpty() first and then always performs add().
			// With &&, the update would be lost whenever the queue was already non-empty.
			rval = _updates.isEmpty() & _updates.add(update);
			long now = System.currentTimeMillis();
			// force reschedule if the task hasn't performed in long while
			if(!rval) rval = now - _reschedule_activity_timestamp >= FORCE_RESCHEDULE_LATENCY;
			// The timestamp moves only when a post happens, not on every add.
			if(rval) _reschedule_activity_timestamp = now;
		}
		return rval;
	}
	
	private AsyncUpdateTarget getNextTarget() {
		AsyncUpdateTarget rval;
		synchronized(_updates) {
			// poll() returns null when the queue is empty, which ends the drain loop.
			rval = _updates.poll();
			// Refreshed on each dequeue so that a long drain never looks idle and never triggers a
			// forced repost.
			if(rval != null)
				_reschedule_activity_timestamp = System.currentTimeMillis();
		}
		return rval;
	}
	
	public void run() {
		if(_debug_updater) Debug.log.out("AsyncUpdater.run() - performing " + _updates.size() + " updates");
		AsyncUpdateTarget update;
		// Updates added during the drain run in this same pass. An add after the final null poll
		// sees an empty queue and posts a new run(), so no update is stranded.
		while((update = getNextTarget()) != null) {
			try {
				if(_debug_updater) Debug.log.out("Updating:" + update.toString());
				update.execute();
			} catch(ThreadDeath dead) {
				throw dead;
			} catch(Throwable thrown) {
				Debug.log.out("AsyncUpdater.run() - uncaught exception thrown by update target:",thrown);
			}
		}
	}
	
	
	private Display _display;
	
	/**
	 * Guarded by its own monitor, which also guards _reschedule_activity_timestamp.
	 */
	private LinkedList<AsyncUpdateTarget> _updates = new LinkedList<AsyncUpdateTarget>();
	
	// used to track the time of the last update execution or schedule action
	// to force reschedule after a certain period of inactivity
	private long _reschedule_activity_timestamp = 0;
	/**
	 * In milliseconds.
	 */
	private static long FORCE_RESCHEDULE_LATENCY = 5000;
	
	public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
