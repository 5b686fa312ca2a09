/*
 * Keeps a list of process listeners and sends each ProcessEvent to all of them. Subclasses such as
 * CommandThread call notify to report progress. The list is guarded by its own monitor.
 */
package com.aldelix.process;

import com.aldelix.util.Debug;
import com.aldelix.util.Timeable;

import java.util.ArrayList;

public class Process extends Timeable
{
	protected void notify(ProcessEvent ev)
	{
		synchronized (_vecListeners)
		{
			// loop backwards in case the current listeners modify the list
			for (int i = _vecListeners.size() - 1; i >= 0; i--)
			{
				// Listeners are called in reverse order of registration, so the most recently
				// added listener hears each event first.
				iProcessListener l = (iProcessListener) _vecListeners.get(i);

				try
				{
					l.update(ev);
				}
				catch (Exception e)
				{
					// A failing listener is logged and skipped, so the remaining listeners still
					// receive the event.
					Debug.log.out("Process.notify: while dispatching an event - ", e);
				}
			}
		}
	}

	public void addListener(iProcessListener l)
	{
		synchronized(_vecListeners)
		{
			_vecListeners.add(l);
		}
	}

	public void removeListener(iProcessListener l)
	{
		synchronized(_vecListeners)
		{
			_vecListeners.remove(l);
		}
	}

	private ArrayList _vecListeners = new ArrayList();
}
