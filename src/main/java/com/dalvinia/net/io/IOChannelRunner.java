package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.WorkerThread;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages and services a collection of {@link IOChannelHandler} objects by driving a {@link Selector}
 * and managing the interaction between {@link IOChannelHandler}, {@link SelectionKey}, and {@link SelectableChannel} objects.
 * 
 * {@link #addChannel(IOChannelHandler)}, {@link #removeChannel(IOChannelHandler)} and {@link #requestService(IOChannelHandler)}
 * only queue their requests; the queues are processed on the runner's own thread.
 * 
 * 
 * <h1>Using this class</h1>
 * 
 * To use this class, create an {@link IOChannelHandler} which services the appropriate channel, and add it to the
 * {@link IOChannelRunner} using the {@link #addChannel(IOChannelHandler)} method.
 */

public class IOChannelRunner extends WorkerThread {

    /**
     * Guards the three request queues, which other threads fill; _channels is not covered by this
     * lock.
     */
    private final Object _queued_channel_lock = new Object();
    private final Queue<IOChannelHandler>   _channels_to_add = new ArrayDeque<>(DEFAULT_CHANNEL_QUEUE_SIZE);
    private final Queue<IOChannelHandler>   _channels_to_delete = new ArrayDeque<>(DEFAULT_CHANNEL_QUEUE_SIZE);
    private final Queue<IOChannelHandler>   _channels_to_service = new ArrayDeque<>(DEFAULT_CHANNEL_QUEUE_SIZE);
    private final HashMap<IOChannelHandler,SelectionKey> _channels = new HashMap<IOChannelHandler,SelectionKey>(10);
    
    protected Selector _selector = null;
    private IOChannelRunnerErrorHandler _error_handler = null;
    /**
     * A cancelled key stays in the selector until its next selection operation, and registering
     * the same channel again before then fails. This flag forces a quick selectNow to flush such
     * keys.
     */
    private boolean _force_selection = false;
    
    final BufferCache _buffers = new BufferCache(); // cache of I/O buffers
    
    private static final int DEFAULT_CHANNEL_QUEUE_SIZE = 8;
    private static final AtomicInteger INSTANCE_NUM = new AtomicInteger();  // used for assigning IDs to IOChannelRunners
    
    /**
     * no operations
     */
    public static final int OP_NONE = 0;
    
    /**
     * channel can accept
     */
    public static final int OP_ACCEPT = 16;
    
    /**
     * channel can connect
     */
    public static final int OP_CONNECT = 8;
    
    /**
     * channel can read
     */
    public static final int OP_READ = 1;

    /**
     * channel can write
     */
    public static final int OP_WRITE = 4;
    
    private boolean _stop = false;
    
    public IOChannelRunner()
    {
        // Only this constructor names the thread; numbering starts at 1.
        this(null);
        setName("IOChannelRunner #"+INSTANCE_NUM.incrementAndGet());
    }
    
    public IOChannelRunner(ThreadGroup group)
    {
        super(group);
        init();
    }
    
    private void init()
    {
        try 
        {
            long start = System.currentTimeMillis();
            _selector = Selector.open();
            long end = System.currentTimeMillis();
            // A slow open is only logged, not treated as a failure.
            if (end - start > 100) Debug.log.out("IOChannelRunner: Needed "+(end-start)+" milliseconds to open a selector.  Something is wrong.");
        }
        catch (IOException ex)
        {
            Debug.log.out("IOChannelRunner.IOChannelRunner()", ex);
            throw new RuntimeException("Unexpected exception thrown in IOChannelRunner()", ex);
        }        
    }
    
    /**
     * Adds a channel handler to the {@link Selector} held by this object.
     * 
     * Note that the object is not added to the {@link Selector} immediately--it is added at the next opportunity.
     * 
     * @param channel A valid channel
     */
    public void addChannel(IOChannelHandler channel)
    {
        synchronized (_queued_channel_lock) {
            // A duplicate add is ignored. A pending removal is dropped, so add after remove leaves
            // the handler registered.
            if (_channels_to_add.contains(channel)) return;
            _channels_to_add.add(channel);
            _channels_to_delete.remove(channel);
        }
        if (_debug_progress) Debug.log.out("IOChannelRunner.addChannel() scheduled addition of "+channel);
        wakeup();
    }
    
    /**
     * Removes a channel handler from the {@link Selector} held by this object.  The {@link IOChannelHandler#cancel()} method will be executed.
     *  
     * Note that the object is not removed from the {@link Selector} immediately--it is removed at the next opportunity.
     * 
     * @param channel A valid channel
     */
    
    public void removeChannel(IOChannelHandler channel)
    {
        synchronized (_queued_channel_lock) {
            // A duplicate removal is ignored. A pending add is dropped, so remove after add leaves
            // the handler unregistered.
            if (_channels_to_delete.contains(channel)) return;
            _channels_to_add.remove(channel);
            _channels_to_delete.add(channel);
        }
        if (_debug_progress) Debug.log.out("IOChannelRunner.removeChannel() scheduled removal of "+channel);
        wakeup();
    }
    
    /**
     * Requests that the indicated {@link IOChannelHandler} be serviced.
     */
    public void requestService(IOChannelHandler handler) {
        if (_debug_progress) Debug.log.out("IOChannelRunner.requestService(): handler="+handler);
        
        synchronized (_queued_channel_lock) {
            // Repeated requests before the next pass collapse into one service() call.
            if (!_channels_to_service.contains(handler)) _channels_to_service.add(handler);
        }
        
        wakeup();
    }
    
    /**
     * Sets an {@link IOChannelRunnerErrorHandler} to respond to unexpected errors.
     */
    public void setErrorHandler(IOChannelRunnerErrorHandler error_handler)
    {
        _error_handler = error_handler;
    }

    /**
     * Retrieves the next {@link IOChannelHandler} in the queue.  This method is thread-safe.
     * @param handlers A queue holding IOChannelHandler objects.
     * @return An IOChannelHandler, or null if the queue is now empty.
     */
    private IOChannelHandler next(Queue<IOChannelHandler> handlers)
    {
        synchronized (_queued_channel_lock) {
            return handlers.poll();
        }
    }

    /**
     * Performs the operations necessary to close down an {@link IOChannelHandler}/{@link SelectionKey} combination.
     * 
     * @param key A key whose {@code attachment} is an {@link IOChannelHandler}
     * @return True if the operation was successful
     */
    private boolean cancelChannelHandler(SelectionKey key)
    {
        IOChannelHandler handler = null;
        
        try
        {
            handler = (IOChannelHandler) key.attachment();
            SelectableChannel channel = handler.getChannel();
            
            // The handler is cancelled only if it still owns this key's channel; a handler that
            // dropped or replaced its channel is left alone.
            if (channel == null || (channel != key.channel())) return false;
            handler.cancel();
            return true;
        }
        catch (Exception ex)
        {
            Debug.log.out("IOChannelRunner.cancelChannel() - caught exception!", ex);
            // handler is null here if reading the attachment failed.
            if (_error_handler != null) _error_handler.handleError(ex, handler);
            return false;
        }
    }
    
    /**
     * Registers new channels with the {@link Selector} held by this object.
     * New channels are expected to have the {@link SelectableChannel#isBlocking} property already configured to {@code false};
     * this is not explicitly called by this method.
     * 
     * @return The number of channels that were successfully registered.
     */
    private int registerNewChannels()
    {
        int channels_added = 0;
        
        IOChannelHandler handler;

        // next() takes the lock per item, so handlers queued while this loop runs are registered
        // in the same pass.
        while ((handler = next(_channels_to_add)) != null)
        {
            if (_debug_progress) Debug.log.out("IOChannelRunner.registerNewChannels() - registering "+handler.toString());
                    
            SelectableChannel channel = handler.getChannel();
            // A handler with no channel is dropped from the queue without notice.
            if (channel == null) continue;
            
            try
            {
                // The handler is the key's attachment; processPendingOperations and
                // cancelChannelHandler read it back from the key. Registering a channel already on
                // this selector returns its existing key.
                SelectionKey sel_key = channel.register(_selector, handler.getInterestOps(), handler);
                SelectionKey old_key = _channels.put(handler, sel_key);
                
                if (old_key != null && (old_key != sel_key))
                {
                    // the handler was already registered under a different key
                    old_key.cancel();
                    // The old key is deregistered only by a later selection, hence the forced one.
                    _force_selection = true;
                }
                
                // Called after the key exists, so service() may change the interest ops; they are
                // read back below.
                handler.service(); // give the handler its first look...
                
                if (sel_key.isValid())
                {
                    sel_key.interestOps(handler.getInterestOps());  //  update the operations in case they were changed in service()
                    channels_added++;
                }
                else
                    cancelChannelHandler(sel_key);
            }
            catch (ClosedChannelException ex)
            {
                // ignore this error--we'll be disposing of it soon
                removeChannel(handler);
            }
            catch (RuntimeException ex)
            {
                Debug.log.out("IOChannelRunner.registerNewChannels() - caught exception on handler "+handler.toString(), ex);
                if (_error_handler != null) _error_handler.handleError(ex, handler);
                removeChannel(handler);
            }
        }
        
        return channels_added;
    }

    /**
     * Removes channels queued for removal.
     * 
     * @return The number of channels removed.
     */
    private int purgeRemovedChannels()
    {
        int channels_removed = 0;
                
        // The lock is held for the whole purge. It is reentrant, so a handler's cancel() that
        // calls removeChannel on this thread (as ChannelServer.stop does) re-queues itself. That
        // entry is polled in this same loop and finds no key.
        synchronized (_queued_channel_lock) {
            IOChannelHandler handler;

            while ((handler = _channels_to_delete.poll()) != null)
            {
                if (_debug_progress) Debug.log.out("IOChannelRunner.purgeRemovedChannels() - "+handler.toString());
                
                SelectionKey selection_key = _channels.remove(handler);
    
                if (selection_key != null)
                {
                    // The handler's cancel() runs before its key is cancelled.
                    cancelChannelHandler(selection_key);
                    selection_key.cancel();
                    channels_removed++;
                }
                
                // Set even when no key was found, so the next wait does a selectNow.
                _force_selection = true;
            }
    
            return channels_removed;
        }
    }
    
    @Override
    public boolean haveWorkToDo() {
        try
        {
            if (_force_selection) return true;
            
            synchronized(_queued_channel_lock) {
                if (!_channels_to_add.isEmpty() || !_channels_to_delete.isEmpty() || !_channels_to_service.isEmpty()) return true;
            }
    
            for (SelectionKey key : _channels.values())
            {
                // An invalid key does not count as work; its handler is cancelled and the scan
                // goes on.
                if (!key.isValid())
                {
                    cancelChannelHandler(key);
                }
                else if (key.interestOps() != 0)
                {
                    // OP_DESCRIPTOR is indexed by the op bit value and names only 0 and single
                    // ops; combined sets show "?".
                    if (_debug_progress) Debug.log.out("IOChannelRunner.haveWorkToDo() "+_thread+" - waiting for an I/O operation: "+key.attachment()+" - "+OP_DESCRIPTOR[key.interestOps()]);
                    return true;
                }
            }
            
            if (_debug_progress) Debug.log.out("IOChannelRunner.haveWorkToDo() - no more work");
            return false;
        }
        catch (Exception ex)
        {
            Debug.log.out("IOChannelRunner.haveWorkToDo() - caught exception!", ex);
            // On error the runner reports no work and rests.
            if (_error_handler != null) _error_handler.handleError(ex, null);
        }
        
        return false;
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
        // The selector is closed on the runner thread, by doWork(), when it next sees _stop.
        _stop = true; // the selector itself is stopped by doWork()
        
        wakeup();
        if (_debug_progress) Debug.log.out("IOChannelRunner.dispose()");
    }

    /**
     * Wakes up the selector if this thread is currently working, causing a pending {@link Selector#select()} operation
     * to return, and then signals that work has been received.
     */
    public void wakeup()
    {
        // Selector.wakeup() makes a blocked select return at once, or the next select if none is
        // in progress.
        if (isWorking())
        {
            if (_debug_progress) Debug.log.out("IOChannelRunner.wakeup() - attempting to awaken the selector...");
            _selector.wakeup();
        }
        
        receivedWork();
    }
    
    @Override
    public void doWork()
    {
        // Each pass waits for I/O, purges removals before registering adds, handles selected keys,
        // then runs queued service requests.
        while (!shutdownReady() && haveWorkToDo())
        {
            try
            {
                if (_stop)
                {
                    stop();
                    return;
                }
                
                waitForIO();
            }
            catch (NullPointerException ex)
            {
                Debug.log.out("IOChannelRunner.doWork() - unexpected error while waiting for operations to process", ex);
                // allow the loop to continue--recovery will occur in the next iteration
                continue;
            }
            catch (ClosedSelectorException ex)
            {
                Debug.log.out("IOChannelRunner.doWork() - selector was closed.");
                stop();
                break;
            }
            catch (IOException ex)
            {
                Debug.log.out("IOChannelRunner.doWork() - unexpected IOException", ex);
            }
            
 
            // Once shutdown is ready, queued adds and removals are discarded rather than
            // processed; the service queue is not cleared.
            if (shutdownReady()) {
                closeAll();
            } else {
                purgeRemovedChannels();
                registerNewChannels();
            }

            processPendingOperations();
            serviceRequestors();
        }
        
        if (_debug_progress) Debug.log.out("IOChannelRunner.doWork() - nothing left to do...resting.");
    }
    
    /**
     * Cancels all current registrations with the {@link Selector} and empties all queues.
     */
    private void closeAll()
    {
        if (_debug_progress) Debug.log.out("IOChannelRunner.closeAll()");
        
        // Keys are cancelled directly; handlers' cancel() is not called here.
        Iterator<SelectionKey> keys = _selector.keys().iterator();
        
        while (keys.hasNext())
        {
          SelectionKey key = keys.next();
          key.cancel();
        }
        
        synchronized (_queued_channel_lock) {
            _channels_to_add.clear();
            _channels_to_delete.clear();
        }
        _channels.clear();
    }
    
    private void waitForIO()
        throws IOException
    {
        synchronized(_selector) {
            if (!shutdownReady()) waitForIOImpl();
        }
    }
    
    private boolean hasChannelsToService()
    {
        synchronized (_queued_channel_lock) {
            return !_channels_to_service.isEmpty();
        }        
    }

    protected void waitForIOImpl()
        throws IOException
    {
        // Blocking is skipped when service requests are waiting, so they run promptly, and when
        // nothing is registered.
        if (!hasChannelsToService() && !_selector.keys().isEmpty())
        {
            if (_debug_progress) Debug.log.out("IOChannelRunner.waitForIOImpl() - selection started");
    
    
            // The runner should wake up at least as often as the shortest forced wakeup interval.
            // Or, if an interval is 0 or less, the selection event should be immediately triggered. 
    
            int keys;
            
            // The shortest wait any handler asks for wins. For example, handlers reporting 250 and
            // 40 ms give select(40). Any value of 0 or less gives selectNow(), since select(0)
            // would block indefinitely. If no handler asks, select() blocks without a timeout.
            long timeout = Long.MAX_VALUE;
            IOChannelHandler handler;
            
            for (Iterator<IOChannelHandler> handlers = _channels.keySet().iterator(); handlers.hasNext(); )
            {
                handler = handlers.next();
                if (!handler.mayRequireForceWakeup()) continue;
                
                long to = handler.getMillisecondsUntilForcedWakeup();
        
                if (to < timeout) timeout = to;
            }
    
            if (timeout <= 0) keys = _selector.selectNow();
            else if (timeout == Long.MAX_VALUE) keys = _selector.select();
            else keys = _selector.select(timeout);
    
            if (_debug_progress) Debug.log.out("IOChannelRunner.waitForIOImpl() - selection completed, "+keys+" keys selected");
        }
        else
        {
            if (_force_selection)
            {
                if (_debug_progress) Debug.log.out("IOChannelRunner.waitForIOImpl() - starting forced selection");
                // selectNow keeps pending service requests from waiting while cancelled keys are
                // flushed.
                _selector.selectNow(); // quick look!
                if (_debug_progress) Debug.log.out("IOChannelRunner.waitForIOImpl() - forced selection completed");
            }
        }
        
        // Cleared in every branch, including when no selection was needed.
        _force_selection = false;
    }
    
    protected void stop()
    {
        if (_debug_progress) Debug.log.out("IOChannelRunner.stop()");

        try
        {
            closeAll();
            _selector.close();
        }
        catch (IOException ex)
        {
            Debug.log.out("IOChannelRunner.stop()", ex);
        }
        finally
        {
            // Null even if close() throws; init() runs only from the constructor, so this runner
            // cannot select again.
            _selector = null;
        }
    }
    
    /**
     * Handles all pending {@link IOChannelHandler} activities for the keys selected by the {@link Selector}.
     * If no keys were selected, handlers that require a forced wakeup are serviced instead.
     * 
     * @return The number of operations processed.
     */
    private int processPendingOperations()
    {
        if (_debug_progress) Debug.log.out("IOChannelRunner.processPendingOperations()");

        Set<SelectionKey> pending_keys = _selector.selectedKeys();
        SelectionKey key;
        IOChannelHandler handler;
        int operations_processed = 0;
        
        // Nothing was selected: each handler reporting requiresForcedWakeupNow() gets all of its
        // interest ops dispatched, and its key's interest ops are not refreshed afterwards.
        if (pending_keys.isEmpty())
        {
            // No keys were selected; service the handlers that require a forced wakeup now.
            
            for (Iterator<IOChannelHandler> handlers = _channels.keySet().iterator(); handlers.hasNext(); )
            {
                handler = handlers.next();
                if (!handler.requiresForcedWakeupNow()) continue;
                
                serviceHandler(handler, handler.getInterestOps());
                operations_processed++;
            }
            
            return operations_processed;
        }

        // The selector never clears its selected set itself; a key left in it would be handled
        // again next pass. The do-while is safe because the set was checked non-empty.
        Iterator<SelectionKey> it = pending_keys.iterator();
        
        do
        {
            key = it.next();
            
            it.remove(); // remove the key from the list since it WILL be processed below!
            
            if (!key.isValid()) {
                assert !key.isValid();
                cancelChannelHandler(key);
                continue;
            }

            handler = (IOChannelHandler) key.attachment();

            // Dispatch uses the key's interest set, not readyOps(), so each handler method must
            // cope with being called when its operation is not ready.
            serviceHandler(handler, key.interestOps());
            operations_processed++;
            
            if (key.isValid()) key.interestOps(handler.getInterestOps());  //  update the operations in case they were changed in read()/write()/etc
            else cancelChannelHandler(key);
        }
        while (it.hasNext());
        
        return operations_processed;
    }
    
    private void serviceHandler(IOChannelHandler handler, int ready_ops)
    {
        try
        {
            // OP_* values equal SelectionKey's bits, so masks from interestOps() test directly.
            // Order is accept, connect, read, write; a RuntimeException skips the rest for that
            // handler.
            if ((ready_ops & OP_ACCEPT) != 0) handler.accept();
            if ((ready_ops & OP_CONNECT) != 0) handler.connect();
            if ((ready_ops & OP_READ) != 0) handler.read();
            if ((ready_ops & OP_WRITE) != 0) handler.write();
        }
        catch (RuntimeException ex) {
            Debug.log.out("IOChannelRunner.processPendingOperations() - caught exception on handler "+handler.toString(), ex);
            
            if (_error_handler != null) _error_handler.handleError(ex, handler);
            
            // Removal is queued and takes effect on the next pass.
            removeChannel(handler); // schedule removal of the failed handler
        }
    }
    
    /**
     * Performs all tasks related to {@link IOChannelHandler} objects that have requested servicing
     * via the {@link #requestService(IOChannelHandler)} method.
     * 
     * @return The quantity of {@link IOChannelHandler} objects successfully serviced.
     */
    private int serviceRequestors()
    {
        int channels_serviced = 0;
        
        if (_debug_progress) Debug.log.out("IOChannelRunner.serviceRequestors()");
        
        IOChannelHandler handler;
        SelectionKey key;
        
        // A handler that calls requestService() from service() is polled again in this same loop.
        while ((handler = next(_channels_to_service)) != null)
        {
            try {
                if (_debug_progress) Debug.log.out("IOChannelRunner.serviceRequestors() - servicing "+handler.toString());
                handler.service();
                
                channels_serviced++;
                
                key = _channels.get(handler);
                
                // Handlers not registered with the selector are still serviced and counted.
                if (key == null) continue;
                
                if (key.isValid()) {
                    key.interestOps(handler.getInterestOps());
                } else {
                    cancelChannelHandler(key);
                }
            }
            catch (Exception ex)  {
                Debug.log.out("IOChannelRunner.serviceRequestors() - caught exception!", ex);
                if (_error_handler != null) _error_handler.handleError(ex, handler);
                removeChannel(handler);
            }
        }

        return channels_serviced;
    }

    /**
     * Retrieves the {@link SelectorProvider} associated with the held {@link Selector}.
     */
    public SelectorProvider getProvider()
    {
        return _selector.provider();
    }
    
    // --------------------------------------

    public static final String OP_DESCRIPTOR[] =
        {
            "NONE",     // 00
            "READ",     // 01
            "?",        // 02
            "?",        //03
            "WRITE",    // 04
            "?",
            "?",
            "?",
            "CONNECT",   //08
            "?", "?", "?", "?", "?", "?",
            "?",
            "ACCEPT", // 16
        };
    
    /**
     * Read once, when the class loads.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("IOChannelRunner.reportProgress");
}
