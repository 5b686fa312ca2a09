/*
 * Tracks the EC2 instances registered for one account connection in a map keyed by instance id,
 * and keeps their states in step with AWS. addEngine registers configurations, and
 * updateEngineStates asks AWS about exactly those ids, refreshes each configuration and tells the
 * listener when a state changed. discoverActiveEngines instead queries every pending or running
 * instance and hands new configurations to the EngineConfigurationManager, matching each to a
 * known launch recipe by image id or building one from the instance's tags. Termination runs
 * either at once for every registered engine or through an inner scheduler that gathers single
 * requests into one AWS call about 500 ms later.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.trainer.model.TestcaseType;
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
     * Read once at class load; when set, the console traces each poll, each returned instance with
     * its state, and each registration.
     */
    private static final boolean DEBUG_ENGINE_STATES = DebugProperties.getDebugState("AWS.engineStates");
    
    /**
     * Keyed by EC2 instance id; an entry stays here after termination is requested and is only
     * removed when a poll reports the instance terminated.
     */
    final Map<String, AmazonCloudEngineConfiguration> _engines;
    final AmazonConnection _connection;
    
    public AmazonEngineGroup(final AmazonConnection connection) {
        _connection = connection;
        
        // Each single call on this map is synchronized, since the termination task reads it from
        // the scheduling service's thread as well as from callers.
        _engines = Collections.synchronizedMap(new HashMap<String, AmazonCloudEngineConfiguration>());
    }

    @Override
    public Collection<AmazonCloudEngineConfiguration> getEngines() {
        // A live read-only view, so it reflects later adds and removals rather than a snapshot.
        return Collections.unmodifiableCollection(_engines.values());
    }

    @Override
    public void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception {
        
        // Returns without contacting AWS when nothing is registered.
        if(_engines.isEmpty()) {
            if(DEBUG_ENGINE_STATES) {
                System.out.println("AmazonEngineGroup.updateEngineStates() - No engines to update (empty list)");
            }
            return;
        }
        
        // Log which engines we're about to poll
        if(DEBUG_ENGINE_STATES) {
            System.out.println("AmazonEngineGroup.updateEngineStates() - Polling AWS for " 
                + _engines.size() + " engine(s): " + _engines.keySet());
        }
        
        Ec2Operations.InstanceFilter filter = new Ec2Operations.InstanceFilter();
        // The filter gets a copy of the keys, so AWS is asked only about instances registered at
        // this moment.
        filter.setInstanceIds(new ArrayList<String>(_engines.keySet()));

        final Ec2Operations ec2Ops = _connection.getEc2Operations();
        final List<Ec2Operations.Ec2Instance> instances = ec2Ops.describeInstances(filter);
        
        // Log what AWS returned
        if(DEBUG_ENGINE_STATES) {
            System.out.println("AmazonEngineGroup.updateEngineStates() - AWS returned " 
                + instances.size() + " instance(s)");
        }
        
        updateEngineStates(instances, listener);
    }
    
    private void updateEngineStates(
            final List<Ec2Operations.Ec2Instance> instances, 
            final CloudEngineStateChangeListener listener) 
    {
        AmazonCloudEngineConfiguration configuration = null;
        for(final Ec2Operations.Ec2Instance instance : instances) {
            final String id = instance.getInstanceId();
            final Ec2Operations.Ec2Instance.InstanceState newstate = instance.getState();
            final String publicIp = instance.getPublicIpAddress();
            final String publicDns = instance.getPublicDnsName();
            
            // Log every instance we process with its state
            if(DEBUG_ENGINE_STATES) {
                System.out.println("AmazonEngineGroup.updateEngineStates() - Instance " + id 
                    + ": state=" + newstate 
                    + ", publicIP=" + publicIp 
                    + ", publicDNS=" + publicDns);
            }
            
            // A terminated instance is removed here so later polls no longer ask about it; its
            // configuration is still updated and, if the state changed, reported below.
            if(InstanceStateTest.isTerminated(newstate)) {
                configuration = _engines.remove(id);
            } else {
                configuration = _engines.get(id);
            }
                
            // Ids that are not registered, for example one removed by an earlier terminated
            // result, are logged and skipped.
            if(configuration == null) {
                Debug.log.out("AmazonEngineGroup.updateEngineStates - got result for unregistered instance: " + id);
                continue;
            }

            // The old state has to be read before updateFromAbstractionLayer overwrites it, or
            // every comparison below would see no change.
            final Ec2Operations.Ec2Instance.InstanceState oldstate = configuration.getAbstractionLayerState();
            configuration.updateFromAbstractionLayer(instance);
            
            // A null old state always counts as a change, so an engine with no known state gets an
            // event on its first poll; old RUNNING with new RUNNING fires nothing, old PENDING
            // with new RUNNING fires one event.
            if(oldstate != null && Utils.equal(newstate, oldstate)) {
                // No state change - no event is fired for this instance
                if(DEBUG_ENGINE_STATES) {
                    System.out.println("AmazonEngineGroup.updateEngineStates() - State UNCHANGED for " 
                        + id + ": " + oldstate + " (no event fired)");
                }
                continue;
            }
                
            CloudAccounts.log.out("engine " + id + " changed state from " + oldstate + " to " + newstate);
            
            // Log that we're firing the event
            if(DEBUG_ENGINE_STATES) {
                System.out.println("AmazonEngineGroup.updateEngineStates() - State CHANGED for " 
                    + id + ": " + oldstate + " -> " + newstate 
                    + ", firing engineConfigurationStateChanged event");
            }
            
            listener.engineConfigurationStateChanged(configuration);
        }
    }
            
    @Override
    public void terminateAllEngines(final CloudEngineStateChangeListener listener) throws Exception {
        if(_engines.isEmpty()) {
            return;
        }
        // Snapshot of the ids, taken so the AWS call and the marking pass work on the same list.
        final List<String> instanceIds = new ArrayList<String>(_engines.keySet());
        
        CloudAccounts.log.out("Requesting cloud instance shutdown: " + instanceIds);
        final Ec2Operations ec2Ops = _connection.getEc2Operations();
        // If this call throws, the exception leaves the method and no engine is marked.
        ec2Ops.terminateInstances(instanceIds);

        markTerminatedInstances(instanceIds, listener);
    }
    
    /**
     * Marks each listed id that is still registered and notifies the listener once per engine;
     * unknown ids are only logged. Nothing is removed from the map here.
     */
    public void markTerminatedInstances(final List<String> instanceIds, CloudEngineStateChangeListener listener) {
        for(final String id : instanceIds) {
            final AmazonCloudEngineConfiguration engine = _engines.get(id);
            if(engine == null) {
                CloudAccounts.log.out("terminated unexpected instance: " + id);
                continue;
            }
            
            engine.markAsTerminationRequested();
            CloudAccounts.log.out("engine termination request successful: " + id);
            listener.engineConfigurationStateChanged(engine);
        }
    }
    
    @Override
    public void discoverActiveEngines(final EngineConfigurationManager ecm) throws Exception {
        
        // Known launch recipes, keyed by id so each instance's image id can be looked up directly.
        final Map<String, AmazonAMICloudMachineLaunchRecipe> amis = mapAmis(_connection.getCloudLaunchRecipes());
        final Ec2Operations ec2Ops = _connection.getEc2Operations();
        
        final Ec2Operations.InstanceFilter filter = new Ec2Operations.InstanceFilter();

        // Only pending and running instances count as active, so stopped or terminated ones are
        // not rediscovered.
        final List<Ec2Operations.Ec2Instance.InstanceState> states = new ArrayList<Ec2Operations.Ec2Instance.InstanceState>();
        states.add(Ec2Operations.Ec2Instance.InstanceState.PENDING);
        states.add(Ec2Operations.Ec2Instance.InstanceState.RUNNING);
        
        filter.setStates(states);
        
        Debug.log.out("AmazonEngineGroup: querying for active instances");
        final List<Ec2Operations.Ec2Instance> instances = ec2Ops.describeInstances(filter);
        
        addDiscoveredAmis(amis, instances, ecm);
    }
    
    private void addDiscoveredAmis(
            final Map<String, AmazonAMICloudMachineLaunchRecipe> amis, 
            final List<Ec2Operations.Ec2Instance> instances, 
            final EngineConfigurationManager configman) 
    {
        AmazonAMICloudMachineLaunchRecipe ami;
        AmazonCloudEngineConfiguration configuration;
        for(final Ec2Operations.Ec2Instance instance : instances) {
            // A known recipe is reused as is; otherwise one is built from the instance's tags
            // below.
            ami = amis.get(instance.getImageId());
            if(ami == null) {
                ami = new AmazonAMICloudMachineLaunchRecipe(_connection.getAccount().getInternalId());
                // Public unless the instance's Public tag, read next, says otherwise.
                ami.setPublic(true);
                // An instance whose tags cannot be read is skipped and gets no configuration.
                if(!retrieveTagsFromAbstractionLayer(instance, ami)) {
                    continue;
                }
                
                // The built recipe takes its instance type from the running instance.
                ami.setInstanceType(instance.getInstanceType());
            }
                
            configuration = new AmazonCloudEngineConfiguration(
                    new AmazonEngineIdentifier(instance.getInstanceId(), _connection), instance, ami);
            
            // Handed to the manager rather than put into _engines here.
            configman.addConfiguration(configuration);
            CloudAccounts.log.out("found a cloud engine: " + instance.getInstanceId() + ", state=" + instance.getState());
        }
    }
    
    private static Map<String, AmazonAMICloudMachineLaunchRecipe> mapAmis(
            final Collection<AmazonAMICloudMachineLaunchRecipe> amis) 
    {
        // Presized at twice the recipe count so the map does not grow while filling.
        final Map<String, AmazonAMICloudMachineLaunchRecipe> amimap = new HashMap<String, AmazonAMICloudMachineLaunchRecipe>(amis.size() * 2);
        for(final AmazonAMICloudMachineLaunchRecipe ad : amis) {
            amimap.put(ad.getId(), ad);
        }
        return amimap;
    }

    private boolean retrieveTagsFromAbstractionLayer(
            final Ec2Operations.Ec2Instance instance, 
            final AmazonAMICloudMachineLaunchRecipe ami)
    {
        try {
            final Map<String, String> tags = instance.getTags();
            // No tags keeps the defaults: public, with no name or testcase type set.
            if(tags == null || tags.isEmpty()) {
                return true;
            }

            String name = tags.get("Name");
            if(name != null && !name.trim().isEmpty()) {
                ami.setName(name.trim());
            }
            
            final String testcaseType = tags.get("wpi:testcase-type");
            if(testcaseType != null && !testcaseType.trim().isEmpty()) {
                ami.setTestcaseType(new TestcaseType(testcaseType.trim()));
            }
            
            final String publicTag = tags.get("Public");
            if(publicTag != null) {
                // Any value other than "true" in any case makes the recipe private; " TRUE " gives
                // true, "yes" gives false.
                ami.setPublic("true".equalsIgnoreCase(publicTag.trim()));
            }
            
            return true;
        } 
        catch(Exception e) {
            Debug.log.out("Failed to retrieve tags from instance " + instance.getInstanceId(), e);
            return false;
        }
    }

    @Override
    public void addEngine(CloudEngineConfiguration engine) {
        // Engines of another configuration class fail on this cast; those of another account are
        // rejected below.
        final AmazonCloudEngineConfiguration azengine = (AmazonCloudEngineConfiguration)engine;
        if(!_connection.getAccount().equals(azengine.getAccount())) {
            throw new IllegalArgumentException("engine under wrong account");
        }

        // Registering the same instance id again replaces the earlier configuration.
        _engines.put(azengine.getInstanceId(), azengine);
        
        if(DEBUG_ENGINE_STATES) {
            System.out.println("AmazonEngineGroup.addEngine() - Registered engine: " 
                + azengine.getInstanceId() 
                + ", state=" + azengine.getAbstractionLayerState()
                + ", total engines in group: " + _engines.size());
        }
    }

    @Override
    public CloudAccountConfiguration getAccount() {
        return _connection.getAccount();
    }

    @Override
    public void scheduleTermination(CloudEngineConfiguration engine) {
        final AmazonCloudEngineConfiguration azconfig = (AmazonCloudEngineConfiguration)engine;
        if(!getAccount().equals(azconfig.getAccount())) {
            throw new IllegalArgumentException("engine associated to different account");
        }
        
        _termination_scheduler.terminateInstance(azconfig.getInstanceId());
    }
    
    /**
     * Gathers termination requests into one pending set and keeps at most one task scheduled at a
     * time; each method synchronizes on this scheduler object.
     */
    class TerminateInstancesScheduler {

        public synchronized boolean terminateInstance(final String instanceId) {
            // A duplicate id returns false and schedules nothing, since the pending batch already
            // holds it.
            final boolean added = _pending_instances.add(instanceId);
            if(added) {
                ensureScheduled();
            }
            return added;
        }

        private synchronized void ensureScheduled() {
            if(_scheduled) {
                return;
            }
            // The task runs after 500 ms, so requests arriving in that window join the same
            // terminateInstances call.
            EngineConfigurationManager.INSTANCE.getCloudEngineManager().getCloudEngineTaskSchedulingService().schedule(new Runnable() {
                @Override
                public void run() {
                    // Draining and resetting the flag before calling AWS lets requests that arrive
                    // during the call schedule a fresh batch.
                    final String[] instances = getInstancesAndResetScheduling();
                    if(instances.length == 0) {
                        return;
                    }

                    try {
                        final Ec2Operations ec2Ops = _connection.getEc2Operations();
                        ec2Ops.terminateInstances(Arrays.asList(instances));
                        
                        // Marking happens only after the AWS call returns normally.
                        markTerminatedInstances(
                                Arrays.asList(instances), 
                                EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher());
                    } 
                    catch(Exception exception) {
                        CloudAccounts.log.out("engine termination request failed: " + 
                            StringUtils.printArray(instances), exception);
                        
                        CloudEngineStateChangeListener listener = 
                                EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher();
                        
                        // On failure, each id still registered gets a failure event; ids no longer
                        // in the map are passed over.
                        for(String id : instances) {
                            final AmazonCloudEngineConfiguration config = _engines.get(id);
                            if(config != null) {
                                listener.engineConfigurationStateChangeFailed(config, exception);
                            }
                        }
                    }
                }
            }, 500, TimeUnit.MILLISECONDS);
            
            // Set after scheduling; the task's reset call waits on this same monitor until
            // ensureScheduled returns, so it cannot run before this line.
            _scheduled = true;
        }
        
        synchronized String[] getInstancesAndResetScheduling() {
            // The TreeSet yields ids in ascending order without duplicates.
            final String[] results = _pending_instances.toArray(StringUtils.EMPTY_STRING_ARRAY);
            _pending_instances.clear();
            _scheduled = false;
            return results;
        }
        
        private boolean _scheduled = false;
        private final Set<String> _pending_instances = new TreeSet<String>();
    }
    
    final TerminateInstancesScheduler _termination_scheduler = new TerminateInstancesScheduler();
}
