package com.dalvinia.plugin.wpicore.status;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.NumberFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 *  A status panel for the current memory usage
 */

public class MemoryStatusPanel
		extends Composite
  implements SelectionListener
{
	private Label _status_label;
	private ProgressBar _status_bar;
	private AsyncUpdater _updater;
	private MemoryUpdater _memory_updater;
	private long _total;
	private long _used;
	private int _total_short;
	private int _used_short;
	
	/**
	 * A float, so the divisions below keep the fraction until the int cast truncates it.
	 */
	private static final float MEG = 1024 * 1024;
	
	public MemoryStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, true));

		// Add the title to the panel
		Label title_label = new Label(this, SWT.CENTER);
		title_label.setText(TextFactory.getText("Memory"));
		title_label.setFont(title_font);
 
		// any layout can be defined here
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalSpan = 2;
		title_label.setLayoutData(gridData);

		_status_label = new Label(this, SWT.CENTER);
		// The title, label and bar each get their own GridData instance with the same settings.
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalSpan = 2;
		_status_label.setLayoutData(gridData);

		// Add a status bar tool to the panel
		_status_bar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		_status_bar.setMinimum(0);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalSpan = 2;
		_status_bar.setLayoutData(gridData);
		
		// Add an image button to the panel
		
		Spacer text_spacer = new Spacer(this, 5, 5);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		gridData.grabExcessHorizontalSpace = true;
		text_spacer.setLayoutData(gridData);

		ImageButton garbage_button = new ImageButton(this, WPImageCache.getInstance().getImage("garbage_collect.png"));
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		garbage_button.setLayoutData(gridData);
		garbage_button.setToolTipText(TextFactory.getText("MemoryStatus.tooltip"));
		garbage_button.addSelectionListener(this);

		_updater = AsyncUpdater.getInstance();
		// Polling starts as soon as the panel exists and ends when the panel is disposed.
		_memory_updater = new MemoryUpdater(this);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}
  
	public void widgetSelected(SelectionEvent e)
	{
		// The button only asks the JVM to collect; the display catches up on the next poll.
		System.gc();
	}
	
  /**
   *  A separate conversion task to turn memory use into a displayable string.
   */
  
  class MemoryUpdater extends Thread
    implements DisposeListener
  {
    /**
     * The panel is stored and the dispose listener added before start(), so the thread never sees
     * a null panel.
     */
    public MemoryUpdater(MemoryStatusPanel updated_panel)
    {
      _panel = updated_panel;
      updated_panel.addDisposeListener(this);

      start();
    }

    /**
     * reads the current memory info and reformats with locale info if needed.
     */

    public void run()
    {
      // The stop flag is checked only between sleeps, so one more update can run up to 2 seconds
      // after dispose.
      while(!_stop)
      {
        _panel.updateDisplay();

        try
        {
          sleep(2000);
        }
        catch(Exception err)
        {
          // An interrupt is printed and ignored; only the stop flag ends the loop.
          System.out.println(err);
        }
      }
    }

    // Shutdown if the panel is killed
    
    public void widgetDisposed(DisposeEvent e)
    {
      _stop = true;
    }

    /**
     * Volatile because the UI thread writes it on dispose while the polling thread reads it.
     */
    private volatile boolean _stop = false;
    MemoryStatusPanel _panel;
  }

  /** update the on-screen information if needed.*/
  
  protected void updateDisplay()
  {
    Runtime runtime = Runtime.getRuntime();

    // The total is the heap ceiling, not the heap allocated now; used is allocated minus free.
    long memory_total = runtime.maxMemory();
    long memory_used = runtime.totalMemory() - runtime.freeMemory();

    // do this longer one only if needed
    if(memory_total != _total || memory_used != _used)
    {
      String tip_string = TextFactory.getText("MemoryStatus.used", 
          new Object[]{NumberFormatter.formatLong(memory_used), NumberFormatter.formatAsBytesString(Long.valueOf(memory_total))});

      _updater.updateTooltip(_status_bar, tip_string);

      _total = memory_total;
      _used = memory_used;
    }

    // Compute the number of megs expressed as 32-bit ints
    int total = (int)(memory_total / MEG);
    int used = (int)(memory_used / MEG);
    
    // now do the updates for general status
    if(total != _total_short || used != _used_short)
    {
      String msg = TextFactory.getText("MemoryStatus.used", 
          new Object[]{NumberFormatter.formatAsMeg(used), NumberFormatter.formatAsMeg(total)});
      
      _updater.updateLabel(_status_label, msg);
      _updater.updateProgress(_status_bar, used, total);

      _total_short = total;
      _used_short = used;
    }
  }
}
