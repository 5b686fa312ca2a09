/*
 * Tracks cloud engine configurations grouped by Amazon connection, in a map guarded by the engine
 * configuration manager's monitor, and polls their instances on a single low-priority daemon
 * scheduler. Registering a configuration starts the poller. Each poll copies the instance ids
 * under the lock, queries each connection outside it, and hands the results to
 * updateInstanceStatus, which reports state changes and submits enabling or disabling tasks to the
 * manager. The poller cancels itself once nothing is left to poll, and otherwise reschedules with
 * a delay that grows with the number of reservations returned. Termination requests, discovery of
 * instances already running, and a per-connection cache of EC2 clients all work from the same map
 * and scheduler.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.aldelix.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.PropertyMapListener;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.xerox.amazonws.ec2.EC2Exception;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.InstanceStateChangeDescription;
import com.xerox.amazonws.ec2.Jec2;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of active cloud engines (associated with the
 * current account) and regularly collects the latest information
 * about their status.
 */
public class CloudEngineStateManager
{
    /**
     * Callback passed to terminateActiveCloudInstances and invoked once for each connection whose
     * bulk termination call throws. The default only logs the connection and exception, and
     * subclasses can override it to react differently.
     */
    public static class TerminationFailureListener
    {
        protected void instanceTerminationFailed (AmazonConnection connection,
                                                  Exception ex)
        {
            CloudAccounts.log.out ("Unable to terminate cloud instances to Amazon connection: " + connection, ex);
        }
    }

    /**
     * Only builds the scheduler here; polling does not start until the first register call.
     */
    CloudEngineStateManager (EngineConfigurationManager config_manager)
    {
        _config_manager = config_manager;

        // low frequency state updates
        final SimpleThreadFactory tf = new SimpleThreadFactory();
        // Scheduler threads join the playback manager's thread group and run one step below normal
        // priority. They are daemons, so a pending poll does not keep the JVM alive.
        tf.setThreadGroup (_config_manager.getPlaybackManager()._threads);
        tf.setPriority (Thread.NORM_PRIORITY - 1);
        tf.setDaemon (true);
        // With a single thread, poll cycles and the termination tasks submitted by
        // terminateConfiguration never run at the same time.
        _executor = Executors.newSingleThreadScheduledExecutor (tf);
    }

    /**
     * Builds a snapshot mapping each connection to its configurations' instance ids, and prunes
     * connections whose sets have become empty. The lists are newly built, so callers can keep
     * using them after the lock is released.
     */
    Map<AmazonConnection, List<String>> getInstanceIds()
    {
        // The manager object is the lock that guards _configurations throughout this class.
        synchronized (_config_manager)
        {
            if (_configurations.isEmpty())
            {
                // The shared immutable empty map is returned here; callers only read the result.
                return Collections.emptyMap();
            }

            final Map <AmazonConnection, List<String>> connections = new HashMap<>();

            for (Iterator<Map.Entry<AmazonConnection, Set<AmazonCloudEngineConfiguration>>> iterator = _configurations.entrySet().iterator();
                 iterator.hasNext();)
            {
                final Map.Entry<AmazonConnection, Set<AmazonCloudEngineConfiguration>> entry = iterator.next();
                final Set<AmazonCloudEngineConfiguration> configurations = entry.getValue();

                if (configurations.isEmpty())
                {
                    // Removing through the iterator is what keeps this safe during traversal.
                    // Dropping emptied sets here lets the poller see an empty result and stop.
                    iterator.remove();
                }
                else
                {
                    // For example, a connection with configurations for instances i-a and i-b
                    // yields a two-element list in the set's iteration order.
                    final List<String> instance_ids = new ArrayList<> (configurations.size());

                    for (AmazonCloudEngineConfiguration config : configurations)
                    {
                        instance_ids.add (config.getInstanceId());
                    }

                    connections.put (entry.getKey(), instance_ids);
                }
            }

            return connections;
        }
    }

    /**
     * Returns the configurations as an array so callers can iterate without holding the lock. An
     * unknown connection yields an empty array, never null.
     */
    public AmazonCloudEngineConfiguration[] getRegisteredConfigurations (AmazonConnection connection)
    {
        synchronized (_config_manager)
        {
            final Set<AmazonCloudEngineConfiguration> configurations = _configurations.get (connection);

            if (configurations != null)
            {
                return configurations.toArray (new AmazonCloudEngineConfiguration [configurations.size()]);
            }

            return new AmazonCloudEngineConfiguration[0];
        }
    }

    /**
     * Only Amazon accounts are looked up. A new AmazonConnection is built from the account and
     * used as the key, so it finds entries only when it matches a stored key by equals and
     * hashCode.
     */
    public CloudEngineConfiguration[] getRegisteredConfigurations (CloudAccountConfiguration account_config)
    {
        if (account_config instanceof AmazonConfiguration)
        {
            return getRegisteredConfigurations (new AmazonConnection ((AmazonConfiguration) account_config));
        }

        // Any other account type, and a null account, gets an empty array.
        return new CloudEngineConfiguration [0];
    }

    public boolean hasRegisteredConfigurations (AmazonConnection connection)
    {
        synchronized (_config_manager)
        {
            final Set<AmazonCloudEngineConfiguration> configurations = _configurations.get (connection);

            // A connection whose set exists but is empty counts as having none. Such sets remain
            // until getInstanceIds prunes them.
            return configurations != null && !configurations.isEmpty();
        }
    }

    public boolean hasRegisteredConfigurations (CloudAccountConfiguration account_config)
    {
        if (account_config instanceof AmazonConfiguration)
        {
             return hasRegisteredConfigurations (new AmazonConnection ((AmazonConfiguration) account_config));
        }

        // Non-Amazon or null accounts always report false.
        return false;
    }

    /**
     * Adds the configuration under its own connection, creating the set on first use. A
     * configuration the set already holds, by equals and hashCode, is not added twice.
     */
    public void register (AmazonCloudEngineConfiguration config)
    {
        synchronized (_config_manager)
        {
            final AmazonConnection connection = config.getConnection();

            Set<AmazonCloudEngineConfiguration> configurations = _configurations.get (connection);

            if (configurations == null)
            {
                configurations = new HashSet<> ();
                _configurations.put (connection, configurations);
            }

            configurations.add (config);

            // now take care of the sheduled task if it's not already running
            if (_poll_state_task == null)
            {
                // The first poll runs after 500 ms, then 4000 ms pass between the end of one run
                // and the start of the next, until the task replaces or cancels itself.
                _poll_state_task = _executor.scheduleWithFixedDelay
                    (new AmazonQueryTask(), 500, 4000, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void terminateConfiguration (final AmazonCloudEngineConfiguration config)
    {
        // The termination call runs on the scheduler thread, so the caller does not block on the
        // network request. The outcome reaches the caller only through the manager's activation
        // listener.
        _executor.submit (new Runnable()
        {
            @Override
            public void run()
            {
                final Jec2 ec2 = getEc2Connection (config.getConnection());
                final String instance_id = config.getInstanceId();

                List<InstanceStateChangeDescription> shutdown_requests = null;

                try
                {
                    CloudAccounts.log.out ("Requesting engine termination: " + instance_id);
                    // Only this one instance is terminated; the reply lists a state change per
                    // instance.
                    shutdown_requests = ec2.terminateInstances (Collections.singletonList (instance_id));
                }
                catch (Exception ex)
                {
                    CloudAccounts.log.out ("engine termination request failed: " + instance_id);
                    // On failure the listener is told and nothing is recorded on the
                    // configuration.
                    _config_manager._activation_listener.engineConfigurationStateChangeFailed (config, ex);
                    return;
                }

                // Only the reply entry whose id matches this instance is recorded. If none
                // matches, the configuration is left unchanged and no success is reported.
                for (InstanceStateChangeDescription change_req : shutdown_requests)
                {
                    if (instance_id.equals (change_req.getInstanceId()))
                    {
                        config.setTerminationDescription (change_req);
                        CloudAccounts.log.out ("engine termination request successful: " + instance_id);
                        _config_manager._activation_listener.engineConfigurationStateChanged (config);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Obtains a count of unterminated cloud configuration.
     *
     * @return number of unterminated configurations.
     */
    public int getUnterminatedCloudConfigurationCount()
    {
        // Counts, across all connections, the configurations whose hasShutdownInitiated is false.
        // Shutting-down configurations stay in the sets until updateInstanceStatus sees them
        // terminated, so they are present but not counted.
        int count = 0;

        synchronized (_config_manager)
        {
            for (Set<AmazonCloudEngineConfiguration> configurations : _configurations.values())
            {
                for (Iterator<AmazonCloudEngineConfiguration> iterator = configurations.iterator(); iterator.hasNext();)
                {
                    if (!iterator.next().hasShutdownInitiated())
                    {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    public void terminateActiveCloudInstances (TerminationFailureListener listener)
    {
        // Drops configurations already shutting down and snapshots the remaining ids under the
        // lock. It then sends one termination call per connection outside the lock, so a slow
        // account does not hold up other threads' bookkeeping. Each failure goes to the listener,
        // and the loop continues with the next connection.
        CloudAccounts.log.out ("Termination of active cloud instances requested.");

        Map<AmazonConnection, List<String>> instances;

        // remove all configurations that are already in shutdown
        synchronized (_config_manager)
        {
            for (Set<AmazonCloudEngineConfiguration> configurations : _configurations.values())
            {
                for (Iterator<AmazonCloudEngineConfiguration> iterator = configurations.iterator(); iterator.hasNext();)
                {
                    final AmazonCloudEngineConfiguration config = iterator.next();

                    if (config.hasShutdownInitiated())
                    {
                        CloudAccounts.log.out ("engine already in shutdown: " + config.getInstanceId());
                        // Removing these means they are not asked to terminate again. Later poll
                        // results for them are ignored, because updateInstanceStatus only matches
                        // configurations still in a set.
                        iterator.remove();
                    }
                }
            }

            // Taking the snapshot inside the same lock also prunes connections that the removals
            // above left empty.
            instances = getInstanceIds();
        }

        // now request termination for active ones
        for (Map.Entry<AmazonConnection, List<String>> entry : instances.entrySet())
        {
            final AmazonConnection connection = entry.getKey();

            try
            {
                CloudAccounts.log.out ("Requesting cloud instance shutdown: " + StringUtils.printArray
                    (entry.getValue().toArray (new String [entry.getValue().size()])));
                final Jec2 ec2 = getEc2Connection (connection);
                // The reply is not inspected, so configurations are not updated here.
                ec2.terminateInstances (entry.getValue());
            }
            catch (Exception ex)
            {
                listener.instanceTerminationFailed (connection, ex);
            }
        }
    }

    /**
     * Matches each reported instance to a configuration of the same connection by instance id and
     * stores the new description. It acts further only when the state code differs from the
     * previous description's.
     */
    void updateInstanceStatus (AmazonConnection connection, List<ReservationDescription> res_desc_list)
    {
        synchronized (_config_manager)
        {
            final Set<AmazonCloudEngineConfiguration> configurations = _configurations.get (connection);

            // Results for a connection with no registered set are dropped.
            if (configurations == null) return;

            for (ReservationDescription res_desc : res_desc_list)
            {
                for (ReservationDescription.Instance instance : res_desc.getInstances())
                {
                    // The try sits around each instance, so one bad entry is logged and the rest
                    // of the batch is still processed.
                    try
                    {
                        final String inst_id = instance.getInstanceId();

                        for (Iterator<AmazonCloudEngineConfiguration> iterator = configurations.iterator(); iterator.hasNext();)
                        {
                            final AmazonCloudEngineConfiguration config = iterator.next();

                            if (inst_id.equals (config.getInstanceId()))
                            {
                                final ReservationDescription.Instance old_instance = config.getAndSetDescription (instance);

                                // inform client of change & start enabling once started
                                if (!Utils.equal (old_instance.getStateCode(), instance.getStateCode()))
                                {
                                    CloudAccounts.log.out ("engine " + inst_id + " changed state from " +
                                        old_instance.getState() + " to " + instance.getState());

                                    _config_manager._activation_listener.engineConfigurationStateChanged (config);

                                    // now start the activation sequence
                                    if (instance.isRunning())
                                    {
                                        _config_manager.submitEngineTask (new EngineEnabler (config, MAX_ENABLE_ATTEMPTS));
                                    }
                                    else if (instance.isShuttingDown())
                                    {
                                        _config_manager.submitEngineTask (new EngineDisabler (config));
                                    }
                                    else if (instance.isTerminated())
                                    {
                                        // if it's already enabled, then disable it
                                        if (config.isEnabled())
                                        {
                                            _config_manager.submitEngineTask (new EngineDisabler (config));
                                        }

                                        // all done!
                                        iterator.remove();
                                    }
                                }

                                // The search stops at the first configuration with this instance
                                // id.
                                break;
                            }
                        }
                    }
                    catch (RuntimeException ex)
                    {
                        Debug.log.out ("CloudEngineStateManager.updateInstanceStatus() - unable to process instance update ", ex);
                        CloudAccounts.log.out ("unable to process update for engine " + instance.getInstanceId());
                    }
                }
            }
        }
    }

    /**
     * Caches one Jec2 client per connection. On first use it attaches a listener to the account,
     * so that any property change evicts the cached client and unhooks the listener. The next call
     * then builds a client from the updated settings.
     */
    Jec2 getEc2Connection (final AmazonConnection connection)
    {
        Jec2 ec2_conn = _connections.get (connection);

        if (ec2_conn == null)
        {
            connection.getAccount().addPropertyMapListener
            (
                new PropertyMapListener()
                {
                    @Override
                    public void propertyChanged (String name)
                    {
                        propertiesChanged();
                    }

                    @Override
                    public void propertiesChanged()
                    {
                        // Eviction only removes the entry; a new client is created lazily by the
                        // next caller.
                        _connections.remove (connection);
                        connection.getAccount().removePropertyMapListener (this);
                    }
                }
            );

            ec2_conn = connection.createConnection();
            _connections.put (connection, ec2_conn);
        }

        return ec2_conn;
    }

    void shutdown()
    {
        // Interrupts any running poll or termination task and discards queued ones.
        _executor.shutdownNow();
    }

    void connectToActiveInstances()
    {
        // Submits one manager task per stored Amazon account. Each task gathers the account's
        // engine image ids, lists the account's instances and adopts live ones using those images
        // with the account's key. Running ones are enabled with a single attempt.
        for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
        {
            if (account instanceof AmazonConfiguration)
            {
                final AmazonConfiguration account_config = (AmazonConfiguration) account;

                _config_manager.submitEngineTask (new Runnable()
                {
                    // Fills _image_ids from two sources: the image descriptors stored locally for
                    // this account, and the images of the listed owner for which
                    // Ec2Controller.checkLoadEngineImage returns non-null.
                    private void collectImages (final Jec2 ec2)
                    {
                        // collect the user-generated AMI images
                        final List<CloudMachineImageDescriptor> descriptors =
                            CloudMachineImageDescriptor.getImageDescriptors (account_config);

                        for (CloudMachineImageDescriptor descriptor : descriptors)
                        {
                            _image_ids.add (descriptor.getId());
                        }

                        // collect the official AMI images
                        final List<String> owners = new ArrayList<>();
                        // The owner list holds one fixed id; images from any other owner are found
                        // only through the local descriptors above.
                        owners.add ("928695140553");

                        try
                        {
                            for (ImageDescription img : ec2.describeImagesByOwner (owners))
                            {
                                // A failed check on one image is logged with its location and that
                                // image is skipped.
                                try
                                {
                                    if (Ec2Controller.checkLoadEngineImage (img, account_config) != null)
                                    {
                                        _image_ids.add (img.getImageId());
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Debug.log.out ("CloudEngineStateManager.connectToActiveInstances() - " +
                                        "unrecognized AMI descriptor location: " + img.getImageLocation());
                                }
                            }
                        }
                        catch (EC2Exception ex)
                        {
                            // If listing the owner's images fails, the locally stored image ids
                            // are still used.
                            Debug.log.out ("CloudEngineStateManager.collectImages()", ex);
                        }
                    }

                    @Override
                    public void run()
                    {
                        final AmazonConnection connection = new AmazonConnection (account_config);
                        final Jec2 ec2 = getEc2Connection (connection);

                        collectImages (ec2);

                        // bail if no images are held by the user
                        if (_image_ids.isEmpty())
                        {
                            return;
                        }

                        try
                        {
                            // find instances that use the above AMIs
                            for (ReservationDescription res_desc : ec2.describeInstances (Collections.<String>emptyList()))
                            {
                                for (ReservationDescription.Instance inst : res_desc.getInstances())
                                {
                                    // Instances shutting down or terminated are never adopted.
                                    if (inst.isShuttingDown() || inst.isTerminated())
                                    {
                                        continue;
                                    }

                                    // the key name identifies the owning user
                                    final String key_name = inst.getKeyName();

                                    if (!_image_ids.contains (inst.getImageId()))
                                    {
                                        continue;
                                    }

                                    // Key names must match exactly, with null treated as a value:
                                    // both null passes, and only one null fails. For example, key
                                    // name null with account key "k" is skipped as another user's
                                    // engine.
                                    if ((key_name == null && account_config.getSecurityKey() != null) ||
                                        (key_name != null && !key_name.equals (account_config.getSecurityKey())))
                                    {
                                        CloudAccounts.log.out ("found a cloud engine, but it belongs to a different user: " + inst.getInstanceId());
                                        continue;
                                    }

                                    final AmazonCloudEngineConfiguration config = new AmazonCloudEngineConfiguration
                                        (new AmazonEngineIdentifier (inst, connection), inst);

                                    // Adopted instances go through the manager's addConfiguration
                                    // rather than this class's register.
                                    _config_manager.addConfiguration (config);
                                    CloudAccounts.log.out ("found a cloud engine: " + inst.getInstanceId() +
                                        ", state=" + config.getStatusDescription());

                                    if (inst.isRunning())
                                    {
                                        // A single attempt is used here, unlike the
                                        // MAX_ENABLE_ATTEMPTS given to enables triggered by a
                                        // state change.
                                        _config_manager.submitEngineTask (new EngineEnabler (config, 1));
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any failure while listing ends discovery for this account only. The
                            // log names the connection but not the exception.
                            Debug.log.out ("CloudEngineStateManager.connectToActiveInstances$run - " +
                                "unable to query active instances for connection " + connection);
                        }
                    }

                    // Each task has its own set, so image ids from different accounts never mix.
                    private final Set<String> _image_ids = new HashSet<> ();
                });
            }
        }
    }

    /**
     * A poller that queries the cloud accounts for information
     * of the instances being used by the system.
     */
    class AmazonQueryTask implements Runnable
    {
        /**
         * Each completed cycle cancels its own schedule and installs a new task with a recomputed
         * delay, so every schedule effectively fires once.
         */
        @Override
        public void run()
        {
            // while testing, stop pinging the cloud vendor
            if (_config_manager.getPlaybackManager().isTesting())
            {
                // Returning before the cancel leaves the current schedule in place. The task keeps
                // firing at the same delay and resumes querying once testing ends.
                return;
            }

            // gather the data we will need to query
            long instance_count = 0;
            final Map<AmazonConnection, List<String>> instances;

            if (DEBUG_PROGRESS) Debug.log.out ("CloudEngineStateManager$AmazonQueryTask.run() - running");

            synchronized (_config_manager)
            {
                // The ids are copied under the lock while the network queries run outside it, so
                // register and the status readers are not blocked by slow EC2 calls.
                instances = getInstanceIds();

                // should we abort because we have no instances to poll
                if (instances.isEmpty())
                {
                    // Clearing the field under the lock lets the next register find no task and
                    // start a fresh poller.
                    _poll_state_task.cancel (false);
                    _poll_state_task = null;
                    return;
                }
            }

            if (DEBUG_PROGRESS) Debug.log.out ("CloudEngineStateManager$AmazonQueryTask.run() - querying " +
                instances.size() + " sessions");

            // outside of the lock go through each connection
            for (Map.Entry<AmazonConnection, List<String>> entry : instances.entrySet())
            {
                final AmazonConnection connection = entry.getKey();
                final List<String> instance_ids = entry.getValue();

                if (DEBUG_PROGRESS) Debug.log.out ("CloudEngineStateManager$AmazonQueryTask.run() - querying " +
                    instance_ids.size() + " instances");

                try
                {
                    final Jec2 ec2 = getEc2Connection (connection);
                    final List<ReservationDescription> res_descs = ec2.describeInstances (instance_ids);

                    // now update the configurations
                    instance_count += res_descs.size();

                    if (DEBUG_PROGRESS) Debug.log.out ("CloudEngineStateManager$AmazonQueryTask.run() - got back " +
                        res_descs.size() + " reservations");

                    // updateInstanceStatus takes the manager lock again to apply the results.
                    updateInstanceStatus (connection, res_descs);
                }
                catch (Exception ex)
                {
                    // A failing connection is logged and skipped; the other connections still
                    // update and the task is still rescheduled.
                    Debug.log.out ("CloudEngineStateManager$AmazonQueryTask.run()", ex);
                }
            }

            // now readust our query intervals
            final long delay = Math.max (4000, instance_count * 75);
            // Cancelling with false does not interrupt this running task. The replacement waits
            // the full delay before its first run.
            _poll_state_task.cancel (false);
            _poll_state_task = _executor.scheduleWithFixedDelay (new AmazonQueryTask(), delay, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Enables one configuration once its engine runs, retrying on RMI remote and not-bound errors.
     * The attempts are spread over the configured auto-enable retry timeout. On success it also
     * turns on the engine's idle termination.
     */
    class EngineEnabler implements Runnable
    {
        EngineEnabler (CloudEngineConfiguration config, int attempts)
        {
            _configuration = config;
            _remaining_attempts = attempts;

            // divide the timeout duration by the number of attempts
            final SystemProperties properties = SystemProperties.getInstance();
            // For example, a 40 s timeout with 8 attempts sleeps 5 s between tries. attempts must
            // be positive, since zero makes this division throw ArithmeticException.
            _sleep_duration_milliseconds = properties.getCloudEngineAutoEnableRetryTimeout().toMilliSeconds()
                / _remaining_attempts;
        }

        @Override
        public void run()
        {
            // The one-second wait comes before the first attempt. An interrupt during it, or
            // during a retry sleep, lands in the outer catch like any other failure.
            try
            {
                // wait a moment before the first attempt
                Thread.sleep (1000);

                while (true)
                {
                    try
                    {
                        // Enabling is skipped, not retried, if the manager no longer holds the
                        // configuration, testing is on, or the engine is not running. In each case
                        // the break ends the loop quietly.
                        if (_config_manager.contains (_configuration) &&
                            !_config_manager.getPlaybackManager().isTesting() &&
                            _configuration.isRunning())
                        {
                            _configuration.enable();

                            // Idle termination uses the system-wide duration, read again for the
                            // log line below.
                            _configuration.getMonitor().getEngine().setIdleTermination
                                (true, SystemProperties.getInstance().getIdleEngineTerminationDuration());

                            CloudAccounts.log.out ("idle termination period on engine " + _configuration.getEngineName() +
                                " set to " + SystemProperties.getInstance().getIdleEngineTerminationDuration());
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        // Each failure uses up one attempt. With 8 attempts the eighth failure
                        // rethrows, and a non-retryable exception rethrows at once.
                        --_remaining_attempts;

                        // retry if this error is expected / recognized
                        if (_remaining_attempts <= 0 || !RETRYABLE_EXCEPTIONS.isInstanceOfAny (ex))
                        {
                            throw ex;
                        }

                        if (DEBUG_PROGRESS) Debug.log.out
                            ("CloudEngineStateManager$EngineEnabler: retrying enable due to exception", ex);

                        Thread.sleep (_sleep_duration_milliseconds);
                    }
                }
            }
            catch (Exception ex)
            {
                // report if the config hasn't already been removed
                if (_config_manager.contains (_configuration))
                {
                    // Failures are reported only while the manager still holds the configuration,
                    // so engines removed meanwhile raise no activation error.
                    _config_manager._activation_listener.engineAutoActivationFailed (_configuration, ex);
                }
            }
        }

        private final CloudEngineConfiguration _configuration;
        private int _remaining_attempts;
        private long _sleep_duration_milliseconds;
    }

    // this constant is used to determine how many times an
    // automated enable should be tried after a RMI bind exception
    static final int MAX_ENABLE_ATTEMPTS = 8;
    /**
     * Exception classes that EngineEnabler treats as transient, tested with isInstanceOfAny.
     */
    static final ClassSet<Exception> RETRYABLE_EXCEPTIONS;
    static
    {
        RETRYABLE_EXCEPTIONS = new ClassSet<> ();
        RETRYABLE_EXCEPTIONS.add (RemoteException.class);
        RETRYABLE_EXCEPTIONS.add (NotBoundException.class);
    }

    // each connection is a key, while the
    // configurations are written as the values
    private final Map<AmazonConnection, Set<AmazonCloudEngineConfiguration>> _configurations = new HashMap<> ();
    /**
     * Shared by the poller and the termination tasks, which therefore run one at a time.
     */
    final ScheduledExecutorService _executor;
    /**
     * The map is synchronized because it is used from the scheduler thread, the manager's engine
     * tasks and callers' threads, none of which hold the manager lock for it.
     */
    final Map<AmazonConnection,Jec2> _connections = Collections.synchronizedMap (new HashMap<AmazonConnection, Jec2>());
    final EngineConfigurationManager _config_manager;
    /**
     * The current poll schedule, or null when no polling is active. It is set by register and
     * replaced or cleared by AmazonQueryTask.
     */
    Future<?> _poll_state_task = null;

    /**
     * Read from debug properties when the class loads; it gates the progress logging in the poller
     * and the enabler.
     */
    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState ("CloudEngineStateManager.progress");
}
