/*
 * Launches a requested number of load engine instances for one Amazon account and registers each
 * as an engine configuration. call first scans the account's custom image descriptors, then, only
 * if none matches the running software version, the public images of a fixed owner, with
 * considerDescriptor keeping one best image throughout. It then runs a single launch request sized
 * to the engine count and returns the new configurations. The best-image fields are never cleared,
 * so a second call starts from the first call's choice.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudMachineImageDescriptor;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.aldelix.trainer.controller.engines.amazon.AmiDescriptor;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.trainer.controller.engines.amazon.Jec2Factory;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.Version;
import com.xerox.amazonws.ec2.EC2Exception;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.InstanceType;
import com.xerox.amazonws.ec2.Jec2;
import com.xerox.amazonws.ec2.LaunchConfiguration;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

class CloudEngineLauncher implements Callable<List<CloudEngineConfiguration>> {

    public CloudEngineLauncher(AmazonConfiguration account, int engines) {
        _account = account;
        _num_engines = engines;
    }

    private boolean isBestImageFound() {
        // Only an image whose version equals the running software version counts as found;
        // anything else still triggers the public image search.
        return ((_best_image != null) && _best_image.getSoftwareVersion().equals(_optimal_version));
    }

    private void lookForCustomImages() {
        // Check the provided images
        Collection<CloudMachineImageDescriptor> image_descriptors = (ArrayList) CloudMachineImageDescriptor.getImageDescriptors(_account);
        for (CloudMachineImageDescriptor desc : image_descriptors) {
            considerDescriptor(desc, null);
        }
    }

    /**
     * The highest version not above the running one wins, a best above it yields to any lower
     * candidate, and equal versions prefer an image without product codes. Example with running
     * version 5: best 4 loses to 5 but not to 7, best 5 keeps against 4, best 7 yields to 6.
     */
    private void considerDescriptor(CloudMachineImageDescriptor candidate, ImageDescription image_description) {
        // The first descriptor is taken unconditionally, even if its version is above the running
        // one.
        if (_best_image == null) {
            _best_image = candidate;
            _best_image_description = image_description;
            return;
        }

        Version candidate_version = candidate.getSoftwareVersion();
        Version best_version = _best_image.getSoftwareVersion();
        int comparison = candidate_version.compareTo(best_version);
        if (comparison > 0) {
            // Candidate is greater
            if (candidate_version.compareTo(_optimal_version) > 0)
                // Candidate is also greater than the current version
                return;
        }
        else if (comparison == 0) {
            // Prefer images without a product code
            if (hasProductCode(image_description)) {
                // Candidate has an associated product code
                return;
            }

            if (!hasProductCode(_best_image_description)) {
                // Best image does not have a product code either; keep it
                return;
            }
        }
        else if (best_version.compareTo(_optimal_version) <= 0)
            // Best is greater than the candidate and not greater than the current version
            return;

        _best_image = candidate;
        _best_image_description = image_description;
    }

    private static boolean hasProductCode(ImageDescription image_desc) {
        if (image_desc == null)
            return false;
        Collection<String> product_codes = image_desc.getProductCodes();
        return ((product_codes != null) && (!product_codes.isEmpty()));
    }

    private void lookForPublicImages() throws EC2Exception {
        // Only images listed for the single owner literal are examined; those for which
        // checkLoadEngineImage returns null are skipped.
        List<? extends ImageDescription> images = _connection.describeImagesByOwner(Collections.singletonList("928695140553"));
        for (ImageDescription image : images) {
            AmiDescriptor descr = Ec2Controller.checkLoadEngineImage(image, _account);
            if (descr != null)
                considerDescriptor(descr, image);
        }
    }

    private LaunchConfiguration createLaunchConfiguration() {
        // Minimum and maximum counts are both the requested number, so the request asks for
        // exactly that many instances.
        LaunchConfiguration config = new LaunchConfiguration(_best_image.getId(), _num_engines, _num_engines);

        config.setKeyName(_account.getSecurityKey());

        String instance_type_str = _best_image.getInstanceType();
        // MEDIUM_HCPU is used when the descriptor names no instance type.
        InstanceType instance_type = InstanceType.MEDIUM_HCPU;
        if (instance_type_str != null) {
            instance_type = InstanceType.getTypeFromString(instance_type_str);
        }

        config.setInstanceType(instance_type);

        config.setSecurityGroup(Collections.singletonList("WPLoadEngine"));

        return config;
    }

    @Override
    public List<CloudEngineConfiguration> call() throws EC2Exception {
        // First consider customized images, and those suitable for our current version
        lookForCustomImages();
        // Opened after the custom images are checked and before the public search and the launch,
        // both of which use it.
        _connection = Jec2Factory.getConnection(_account);

        if (!isBestImageFound())
            // Choose from among the stock images
            lookForPublicImages();

        if (_best_image == null)
            throw new IllegalStateException("No suitable load engine image was found");

        ReservationDescription reservation = _connection.runInstances(createLaunchConfiguration());
        List<ReservationDescription.Instance> instances = reservation.getInstances();
        List<CloudEngineConfiguration> retval = new ArrayList<CloudEngineConfiguration>(instances.size());
        // Each launched instance is registered with the global engine configuration manager before
        // being returned, in the reservation's order.
        for (ReservationDescription.Instance instance : instances) {
            AmazonCloudEngineConfiguration engine_config = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, _account), instance);
            EngineConfigurationManager.INSTANCE.addConfiguration(engine_config);
            retval.add(engine_config);
        }

        return retval;
    }

    /**
     * Read once at construction; every image version is ranked against it.
     */
    private final Version _optimal_version = SystemProperties.getInstance().getSoftwareVersion();
    private final AmazonConfiguration _account;
    private final int _num_engines;
    private CloudMachineImageDescriptor _best_image;
    private ImageDescription _best_image_description;
    private Jec2 _connection;
}
