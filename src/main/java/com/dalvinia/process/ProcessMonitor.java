/*
 * Watches for processes whose names contain a given text to appear after construction, then
 * reports once all of them have gone. The constructor snapshots the matching processes and starts
 * a thread that runs run. That thread polls every two seconds until some match appears whose id is
 * not in the snapshot. It then keeps polling, dropping tracked processes that are no longer
 * listed, and calls processesClosed on _listener once the tracked list is empty. closeMonitor ends
 * either loop by interrupting the thread.
 */
package com.dalvinia.process;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProcessMonitor implements Runnable {

    /* Interface */
    public void start() {
        _thread = new Thread(this);
        _thread.start();
    }

    public void closeMonitor() {
        // The interrupt wakes the thread out of its sleep with InterruptedException, which ends
        // whichever loop is running.
        _thread.interrupt();
    }

    public void run() {
        final iSystem system = SystemFactory.getInstance().getSystem();
        // wait until new matching processes appear
        while(_processes_to_monitor==null) {
            try {
                // getNewProcesses returns null rather than an empty list when nothing new matches,
                // which keeps this loop going.
                _processes_to_monitor = getNewProcesses(system.getRunningProcessList().getProcessesWithNameContaining(_name_match));
                if (_processes_to_monitor==null) {
                    Thread.sleep(1000*2); // sleep for 2 seconds
                }
            }
            catch (IOException ioe) {
                Debug.log.out("ProcessMonitor.run(1)", ioe);
                // Breaking leaves the tracked list null, so the monitoring loop is skipped and
                // processesClosed is still fired below.
                break;
            }
            catch (InterruptedException ie) {
                break;
            }
        }
        
        // monitor processes until there are no processes to monitor
        while (_processes_to_monitor!= null && _processes_to_monitor.size()>0) {
            try {
                Thread.sleep(1000*2);
                RunningProcessList current_processes = system.getRunningProcessList().getProcessesWithNameContaining(_name_match);
                // Removals are collected first and applied after the loop, because removing from
                // _processes_to_monitor inside the for-each would throw
                // ConcurrentModificationException.
                List<RunningProcess> processes_to_remove = null;
                for (RunningProcess process : _processes_to_monitor) {
                     if(!current_processes.containsProcess(process.getId())){
                         if(processes_to_remove==null) processes_to_remove = new ArrayList<RunningProcess>();
                         processes_to_remove.add(process);
                     }
                }
                if(processes_to_remove!=null)
                    for (RunningProcess process:processes_to_remove) _processes_to_monitor.remove(process);
            }
            catch (IOException ioe) {
                Debug.log.out("ProcessMonitor.run(2)", ioe);
                // Returning here skips the processesClosed call at the end.
                return;
            }
            catch (InterruptedException ie) {
                return;
            }
        }
        
        _listener.processesClosed();
    }

    private  List<RunningProcess> getNewProcesses(RunningProcessList current_processes) {
        List<RunningProcess> new_processes = null;
        Iterator<RunningProcess> process_iterator = current_processes.iterator();

        while (process_iterator.hasNext()) {
            final RunningProcess process = process_iterator.next();
            // Only processes whose id was absent from the snapshot taken at construction count as
            // new, so a matching process that already existed is never tracked.
            if (!_initial_processes.containsProcess(process.getId())) {
                if(new_processes==null) new_processes = new ArrayList<RunningProcess>();
                new_processes.add(process);
            }
        }
        return new_processes;
    }
    
    public void addProcessMonitorListener(ProcessMonitorListener listener) {
        _listener_manger.addTarget(listener);
    }
    
    public void removeProcessMonitorListener(ProcessMonitorListener listener) {
        _listener_manger.removeTarget(listener);
    }
    
    /* Construction */
    public ProcessMonitor(String name_match)
    {
        super();
        try {
            _initial_processes = SystemFactory.getInstance().getSystem().getRunningProcessList().getProcessesWithNameContaining(name_match);
        }
        catch(IOException ioe) {
            Debug.log.out("ProcessMonitor.ProcessMonitor() - Unable to start process monitor", ioe);
        }
        _name_match = name_match;
        // The thread starts from the constructor, after _initial_processes and _name_match are
        // set, because run reads both.
        start();
    }

    /**
     * Field initializers run before the constructor body, so the dispatcher and _listener exist
     * before start launches the thread.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(ProcessMonitorListener.class);
    protected ProcessMonitorListener _listener = (ProcessMonitorListener)MethodDispatcher.getImplementation(_listener_manger);
    private RunningProcessList _initial_processes;
    private String _name_match;
    private Thread _thread;
    private List<RunningProcess> _processes_to_monitor;


} //-- end ProcessMonitor --//
