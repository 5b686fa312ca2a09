/*
 * Tracks one cloud account's EC2 instances as engine configurations, keyed by instance id, and
 * keeps their states in step with EC2. State refreshes and discovery both page through
 * describeInstances results. Refreshes notify a listener on each change and drop instances once
 * they report terminated. Terminations go out either at once for every registered engine, or are
 * queued per instance by an inner scheduler that sends one batched async request about half a
 * second after the first queued id. Discovery finds running or pending instances, matches each
 * image id to a known launch recipe or builds a recipe from the instance's tags, and hands the new
 * configurations to the manager.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

class AmazonEngineGroup implements CloudEngineGroup<AmazonCloudEngineConfiguration> {
    /**
     * Registered engines keyed by EC2 instance id; synchronized because the async termination
     * callbacks read it from other threads while callers add and refresh entries.
     */
    final Map<String, AmazonCloudEngineConfiguration> _engines;

    /**
     * Supplies the synchronous and async EC2 clients and the account that every engine added here
     * must belong to.
     */
    final AmazonConnection _connection;
            
    public AmazonEngineGroup(AmazonConnection conn) {
        _connection = conn;
        
        _engines = Collections.synchronizedMap(new HashMap<String, AmazonCloudEngineConfiguration>());
    }

    @Override
    public Collection<AmazonCloudEngineConfiguration> getEngines() {
        return Collections.unmodifiableCollection(_engines.values());
    }
    
    @Override
    public void updateEngineStates(CloudEngineStateChangeListener listener)
            throws Exception {
        // With no registered engines there are no ids to ask about, so no request is sent.
        if (_engines.isEmpty()) return;
        
        final DescribeInstancesRequest update_request = new DescribeInstancesRequest();
        update_request.setInstanceIds(_engines.keySet());
        final AmazonEC2 aec2 = _connection.getConnection();
        DescribeInstancesResult instance_updates = aec2.describeInstances(update_request);
        updateEngineStates(instance_updates, listener);
        
        String next_token;
        // Follows the pagination token until EC2 returns null or an empty token, feeding each page
        // through the same per-instance handling.
        while (true) {
            next_token = instance_updates.getNextToken();
            if (next_token == null || next_token.length() == 0) break;
            instance_updates = aec2.describeInstances(new DescribeInstancesRequest().withNextToken(next_token));            
            updateEngineStates(instance_updates, listener);
        }
    }
    
    /**
     * Applies one page of results: each instance's new description is stored on its engine, and
     * the listener fires only when there was no earlier description or the state differs, e.g.
     * pending to running notifies, but running to running does not.
     */
    private void updateEngineStates(DescribeInstancesResult instance_updates, CloudEngineStateChangeListener listener) {
        for (Reservation reserved : instance_updates.getReservations()) {
            for (Instance instance : reserved.getInstances()) {
                final String instance_id = instance.getInstanceId();
                final InstanceState new_state = instance.getState();

                final AmazonCloudEngineConfiguration engine;
                // Terminated instances leave the map here, and this is the only place the shown
                // code removes engines.
                if (InstanceStateTest.isTerminated(new_state)) {
                    // Removing terminated instances from the cached list of engines.
                    engine = _engines.remove(instance_id);
                } else {
                    engine = _engines.get(instance_id);
                }

                // Ids not in the map (for example already removed as terminated) are logged and
                // skipped rather than failing the whole page.
                if (engine == null) {
                    Debug.log.out("AmazonEngineGroup.updateEngineStates - got result for unregistered instance: " + instance_id);
                    continue;
                }

                // Returns the previously stored description, which is what the state comparison
                // below is made against.
                final Instance old_instance = engine.getAndSetDescription(instance);
                if (old_instance == null || ! Utils.equal(new_state, old_instance.getState())) {
                    CloudAccounts.log.out("engine " + instance_id + " changed state from " + (old_instance == null ? null : old_instance.getState()) + " to " + instance.getState());
                    listener.engineConfigurationStateChanged(engine);
                }
            }
        }
    }

    /**
     * Sends one synchronous terminate request for every registered id; engines stay in the map
     * until a later state refresh sees them terminated.
     */
    @Override
    public void terminateAllEngines(CloudEngineStateChangeListener listener)
            throws Exception {
        if( _engines.isEmpty()) return;
        
        final TerminateInstancesRequest terminate_request =
            new TerminateInstancesRequest().withInstanceIds(_engines.keySet());
        CloudAccounts.log.out("Requesting cloud instance shutdown: " + terminate_request.getInstanceIds());
        final AmazonEC2 aec2 = _connection.getConnection();
        final TerminateInstancesResult terminate_result = aec2.terminateInstances(terminate_request);
        markTerminatedInstances(terminate_result, listener);
    }
    
    /**
     * Shared by the synchronous termination path and the scheduler's async success callback, so
     * both report terminations the same way.
     */
    public void markTerminatedInstances(TerminateInstancesResult terminate_result, CloudEngineStateChangeListener listener) {
        for (InstanceStateChange instance : terminate_result
                .getTerminatingInstances()) {
            final String instanceId = instance.getInstanceId();
            final AmazonCloudEngineConfiguration engine = _engines.get(instanceId);
            if (engine == null) {
                CloudAccounts.log.out("terminated unexpected instance: " + instanceId);
                continue;
            }
            // Records the state change returned by EC2 on the engine before the listener is told,
            // so the listener sees the updated description.
            engine.setTerminationDescription(instance);

            CloudAccounts.log.out("engine termination request successful: " + instanceId);
            listener.engineConfigurationStateChanged(engine);
        }

    }
    
    @Override
    public void discoverActiveEngines(EngineConfigurationManager manager) throws Exception {
        // Indexes the known launch recipes by image id so each discovered instance can be matched
        // directly.
        final Map<String, AmazonAMICloudMachineLaunchRecipe> launch_recipes =
            mapAmis(_connection.getCloudLaunchRecipes());
        
        final AmazonEC2 aec2 = _connection.getConnection();
        final DescribeInstancesRequest request = new DescribeInstancesRequest();
        // Sized for the two filters this method can add.
        List<Filter> filters = new ArrayList<Filter>(2);

        // If the account is configured with a key pair, limit the filter to instances
        // launched with that key pair name.
        final String key_pair = _connection.getAccount().getSecurityKey();
        if (key_pair != null) {
            filters.add(new Filter("key-name", Collections.singletonList(key_pair)));
        }
        
        // engine should be either running or pending
        filters.add(new Filter("instance-state-code").withValues("0", "16"));
        request.setFilters(filters);        
        
        DescribeInstancesResult result = aec2.describeInstances(request);
        addDiscoveredAmis(launch_recipes, result, manager);

        String next_token;
        while (true) {
            next_token = result.getNextToken();
            if (next_token == null || next_token.length() == 0) break;
            result = aec2.describeInstances(new DescribeInstancesRequest().withNextToken(next_token));            
            addDiscoveredAmis(launch_recipes, result, manager);
        }
    }

    /**
     * Turns each instance on a result page into an engine configuration for the manager; the
     * configuration is not put into this group's map here.
     */
    private void addDiscoveredAmis(final Map<String, AmazonAMICloudMachineLaunchRecipe> launch_recipes,
            DescribeInstancesResult result, EngineConfigurationManager manager) {
        for (Reservation reserve : result.getReservations()) {
            for (Instance instance : reserve.getInstances()) {
                AmazonAMICloudMachineLaunchRecipe recipe =
                        launch_recipes.get(instance.getImageId());
                // An unknown image gets a fresh recipe for this account, filled from the
                // instance's tags.
                if (recipe == null) {  // Not a known load engine machine image, but maybe a new one...            	
                    recipe = new AmazonAMICloudMachineLaunchRecipe(_connection.getAccount().getInternalId());
                     // If the AMIs required tags are not found on the instance, the instance
                     // is not recognized as a reusable load test engine.
                     if(!AmazonCloudEngineTags.retrieveTags(instance, recipe))
                    	continue;
                     // The recipe copies the instance's own type, so a later launch from it
                     // matches the machine that was found.
                     recipe.setInstanceType(instance.getInstanceType());
                     recipe.setPublic(true);
                 }
                
               final AmazonCloudEngineConfiguration engine =
                        new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, _connection), instance, recipe);
                manager.addConfiguration(engine);

                CloudAccounts.log.out("found a cloud engine: "
                        + instance.getInstanceId() + ", state="
                        + engine.getStatusDescription());
            }
        }
    }

    /**
     * Duplicate recipe ids collapse to the last one in iteration order; the map is pre-sized to
     * twice the count to limit rehashing.
     */
    private static Map<String, AmazonAMICloudMachineLaunchRecipe> mapAmis(Collection<AmazonAMICloudMachineLaunchRecipe> amis) {
        final Map<String, AmazonAMICloudMachineLaunchRecipe> amis_map =
                new HashMap<String, AmazonAMICloudMachineLaunchRecipe>(amis.size() * 2);
        for (AmazonAMICloudMachineLaunchRecipe ami : amis) {
            amis_map.put(ami.getId(), ami);
        }        
        return amis_map;
    }

    @Override
    public void addEngine(CloudEngineConfiguration configuration) {
        // A configuration of another type fails this cast with ClassCastException; an engine from
        // a different account is rejected before it is stored.
        final AmazonCloudEngineConfiguration amazon_config = (AmazonCloudEngineConfiguration) configuration;
        if (! _connection.getAccount().equals(amazon_config.getAccount()))
            throw new IllegalArgumentException("engine under wrong account");
        
        // Registering an instance id again replaces the earlier configuration.
        _engines.put(amazon_config.getInstanceId(), amazon_config);
    }

    @Override
    public CloudAccountConfiguration getAccount() {
        return _connection.getAccount();
    }

    @Override
    public void scheduleTermination(CloudEngineConfiguration cloudEngineConfiguration) {
        final AmazonCloudEngineConfiguration config = (AmazonCloudEngineConfiguration) cloudEngineConfiguration;
        if(! getAccount().equals(config.getAccount()))
            throw new IllegalArgumentException("engine associated to different account");

        _termination_scheduler.terminateInstance(config.getInstanceId());
    }
    
    // Collects instances to terminate and sends them in one request after a short delay.
    class TerminateInstancesScheduler {
        /**
         * True while a batch task is queued but has not yet drained the pending set; read and
         * written only under the scheduler's lock.
         */
        private boolean _scheduled = false;
        /**
         * A set, so queuing the same id twice before the batch runs sends it once.
         */
        private final Set<String> _pending_instances = new TreeSet<String>();
        
        /**
         * Returns false for an id already pending, and that call does not schedule another task.
         */
        public synchronized boolean terminateInstance(String instance_id) {
            boolean was_added = _pending_instances.add(instance_id);
            if (was_added)
                ensureScheduled();
            return was_added;
        }
        
        private synchronized void ensureScheduled() {
            // Only the first id after a reset schedules a task: e.g. id a at 0 ms schedules it, id
            // b at 100 ms just joins, and at about 500 ms one request carries both.
            if (_scheduled) return;

            EngineConfigurationManager.INSTANCE.getCloudEngineManager().getCloudEngineTaskSchedulingService().schedule(new Runnable() {
                @Override
                public void run() {
                    // Draining under the lock means ids queued after this point start a new batch
                    // instead of being lost.
                    final String [] instances = getInstancesAndResetScheduling();
                    // An empty drain sends no request.
                    if (instances.length == 0) return;
                    
                    _connection.getAsyncConnection().terminateInstancesAsync(new TerminateInstancesRequest(Arrays.asList(instances)), new AsyncHandler<TerminateInstancesRequest, TerminateInstancesResult>() {
                        @Override
                        public void onSuccess(TerminateInstancesRequest request, TerminateInstancesResult result) {
                            // Success is reported through the engine manager's event dispatcher,
                            // since no caller's listener is held by the batch.
                            markTerminatedInstances(result, EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher());
                        }

                        @Override
                        public void onError(Exception exception) {
                            // On failure each still-registered engine gets a failure event; the
                            // ids were already drained, so they are not retried unless queued
                            // again.
                            CloudAccounts.log.out("engine termination request failed: " + StringUtils.printArray(instances), exception);
                            final CloudEngineStateChangeListener engineEventDispatcher = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher();
                            for (String i_id : instances) {
                                AmazonCloudEngineConfiguration cfg = _engines.get(i_id);
                                if (cfg != null)
                                    engineEventDispatcher.engineConfigurationStateChangeFailed(cfg, exception);
                            }
                        }
                    });
                }
            }, 500, TimeUnit.MILLISECONDS);
            
            // Set after scheduling, which is still correct because this method holds the lock the
            // task's reset also needs, so the reset cannot run before this assignment.
            _scheduled = true;
        }

        /**
         * Takes the pending ids and clears the flag in one locked step, so a concurrent
         * terminateInstance either joins this batch or schedules a new one.
         */
        synchronized String[] getInstancesAndResetScheduling() {
            final String [] instances = _pending_instances.toArray(StringUtils.EMPTY_STRING_ARRAY);
            _pending_instances.clear();
            _scheduled = false;
            return instances;
        }
    }
    /**
     * One scheduler per group, so a batch only ever holds ids that passed this group's account
     * check.
     */
    private final TerminateInstancesScheduler _termination_scheduler = new TerminateInstancesScheduler();
}
