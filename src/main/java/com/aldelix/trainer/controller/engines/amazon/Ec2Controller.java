package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.AccountAttribute;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesRequest;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper around the EC2 client object that exposes *async* methods. This allows the caller to abstract away the connection and request dispatching and monitoring.
 * The methods are non-blocking, meaning that they will always return immediately. Once the SDK gets around to actually processing the request, the results are delivered to the
 * specified handler class.
 */
public class Ec2Controller {

    /**
     * Create an instance of the controller for a specific AWS account.
     * 
     * @param account Account to which this controller will connect and work with.
     */
    public Ec2Controller(AmazonConfiguration account) {
        _account = account;
    }

    // ==== describe image section ====

    public static interface DescribeImageHandler {

        void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe image_id, Image image);
        void describeImageFailed(AmazonAMICloudMachineLaunchRecipe image_id, Exception error);

    }

    /**
     * Look up an image resource by its ID.
     * 
     * @param image_id ID of the image that we are search for in the EC2 cloud.
     * @param handler Handler that will deliver the outcome/results of the describe command or errors.
     * @return A reference that can be used to cancel the request should the need arise.
     */
    public Future<?> describeImage(final AmazonAMICloudMachineLaunchRecipe image_id, final DescribeImageHandler handler) {

        if (handler == null) {
            throw new NullPointerException("handler");
        }

        return describeImage(image_id, new AsyncHandler<DescribeImagesRequest, DescribeImagesResult>() {

            @Override
            public void onError(Exception error) {

                handler.describeImageFailed(image_id, error);
            }

            @Override
            public void onSuccess(DescribeImagesRequest request, DescribeImagesResult result) {

                List<Image> images = result.getImages();
                if (images.size() != 1) {
                    handler.describeImageFailed(image_id, new IllegalStateException("Received result for " + images.size() + " images"));
                    return;
                }

                Image image = images.get(0);
                handler.describeImageSuccessful(image_id, image);
            }
        });
    }

    /**
     * Helper that issues the describe request for a single image and reports the raw SDK results to the given handler.
     */
    private Future<DescribeImagesResult> describeImage(
                    AmazonAMICloudMachineLaunchRecipe image_id,
                    AsyncHandler<DescribeImagesRequest, DescribeImagesResult> handler) {

        DescribeImagesRequest request = new DescribeImagesRequest();
        request.setImageIds(Collections.singleton(image_id.getId()));

        return getAsyncClient(true).describeImagesAsync(request, handler);

    }

    private AmazonEC2Async getAsyncClient(boolean fail_fast) {

        return Ec2ClientFactory.getAsyncClient(_account, fail_fast);
    }

    // ===== describe load engine images ===== 

    public static interface DescribeLoadEngineImagesHandler {

        /**
         * Event triggered when this call is successful -- it will contain an array with all of the *load engine* images that were located, if any.
         */
        void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> descriptors);

        /**
         * Event triggered if this call fails -- will contain the exception that was thrown during the remote call.
         */
        void describeLoadEngineImagesFailed(Exception error);
    }

    /**
     * Overloaded version of {@link #createDescribeLoadEngineImagesRequest(Collection)} that will include all of the default load engine testcase types.
     */
    public static DescribeImagesRequest createDescribeLoadEngineImagesRequest() {

        return createDescribeLoadEngineImagesRequest(Arrays.asList(TestcaseType.getDefaultTypes()));
    }

    /**
     * Create describe images request object, that will request all Load Engine images of the publishing account that match the given testcase types and that are currently available.
     * 
     * @param types Load engine AMIs to be included in the result set -- if this collection is empty, then no location filter is applied.
     */
    public static DescribeImagesRequest createDescribeLoadEngineImagesRequest(Collection<TestcaseType> types) {

        DescribeImagesRequest request = new DescribeImagesRequest().withOwners("LOAD_ENGINE_OWNER_ACCOUNT_ID");

        List<Filter> filters = new ArrayList<Filter>(2);

        filters.add(new Filter("state", Collections.singletonList("available")));

        if (!types.isEmpty()) {
            List<String> possible_locations = new ArrayList<String>(3);
            if (types.contains(TestcaseType.REAL_BROWSER)) {
                possible_locations.add("*/RealBrowserLoadEngine-*");
            }
            if (types.contains(TestcaseType.HTTP)) {
                possible_locations.add("*/Private-LoadEngine-*");
                possible_locations.add("*/LoadEngine-*");
            }

            filters.add(new Filter("manifest-location", possible_locations));
        }

        request.setFilters(filters);

        return request;
    }

    /**
     * The {@link Ec2Operations} form of {@link #createDescribeLoadEngineImagesRequest()}: the available load engine images of the
     * publishing account, of all of the default load engine testcase types.
     */
    public static Ec2Operations.ImageFilter createDescribeLoadEngineImagesFilter() {

        DescribeImagesRequest request = createDescribeLoadEngineImagesRequest();
        Ec2Operations.ImageFilter filter = new Ec2Operations.ImageFilter();
        filter.setOwners(request.getOwners());
        for (Filter f : request.getFilters()) {
            filter.addFilter(f.getName(), f.getValues());
        }
        return filter;
    }

    /**
     * Locate all Load Engine images matching the request -- filtering can be used at call time to request only a subset of available images.
     * 
     * @param request Request object to be issued for this operation.
     * @param handler Event handler that will be called with the results of this call.
     * @return Future object that can be used to cancel or try to abort this remote call.
     */
    public Future<?> describeLoadEngineImages(DescribeImagesRequest request, final DescribeLoadEngineImagesHandler handler) {

        if (handler == null) {
            throw new NullPointerException("handler");
        }

        return getAsyncClient(true).describeImagesAsync(request, new AsyncHandler<DescribeImagesRequest, DescribeImagesResult>() {

            @Override
            public void onError(Exception error) {

                handler.describeLoadEngineImagesFailed(error);
            }

            @Override
            public void onSuccess(DescribeImagesRequest request, DescribeImagesResult result) {

                List<Image> images = result.getImages();
                List<AmazonAMICloudMachineLaunchRecipe> descriptors = new ArrayList<AmazonAMICloudMachineLaunchRecipe>(images.size());

                for (Image image : images) {
                    AmazonAMICloudMachineLaunchRecipe ami = imageToLaunchRecipe(image, _account);
                    if (ami == null) continue;

                    descriptors.add(ami);
                }

                handler.describeLoadEngineImagesSuccessfull(descriptors);
            }
        });
    }

    /**
     * Take image resource description from the cloud and create a standard descriptor object to represent the image.
     * 
     * @param image Actual image as it was returned from the cloud server.
     * @param account Amazon account that this image resource was found in.
     * @return Descriptor object representing the image, or null if the image is not a recognized load engine image.
     */
    public static AmazonAMICloudMachineLaunchRecipe imageToLaunchRecipe(Image image, AmazonConfiguration account) {

        return imageToLaunchRecipe(new Ec2Operations.AmiInfo(image.getImageId(), image.getName(), image.getDescription(),
                        image.getImageLocation(), null, image.getArchitecture(), Boolean.TRUE.equals(image.isPublic())), account);
    }

    /**
     * Take image resource description from the cloud and create a standard descriptor object to represent the image.
     * 
     * @param image Image as it was described by {@link Ec2Operations}.
     * @param account Amazon account that this image resource was found in.
     * @return Descriptor object representing the image, or null if the image is not a recognized load engine image.
     */
    public static AmazonAMICloudMachineLaunchRecipe imageToLaunchRecipe(Ec2Operations.AmiInfo image, AmazonConfiguration account) {

        String location = image.getLocation();

        Matcher matcher = LOAD_ENGINE_AMI_SOURCE_PATTERN.matcher(location);
        if (!matcher.find()) {
            // this is not a load engine that we know how to tell the basic info from...
            return null;
        }

        AmazonAMICloudMachineLaunchRecipe descriptor = new AmazonAMICloudMachineLaunchRecipe(account.getAccountId());

        // name is the first capture group
        descriptor.setName(matcher.group(GROUP_INDEX_NAME));

        // image id comes directly from the describe object
        descriptor.setId(image.getImageId());

        // version is captured by the third group -- only make this descriptor available if we actually recognized the version
        Version version = new Version(matcher.group(GROUP_INDEX_VERSION));
        if (!version.isAllNumeric()) {
            // version component of the name is not valid, so ignore the image...
            return null;
        }
        descriptor.setSoftwareVersion(version);

        // a missing public flag is treated as not public
        descriptor.setPublic(image.isPublic());

        // use the reported architecture to tell 32 and 64 bit images apart
        String arch = image.getArchitecture();

        // determine cloud machine requirements and testcase type based on the image
        if (matcher.group(GROUP_INDEX_REAL_BROWSER) != null) {
            descriptor.setInstanceType(InstanceType.C3Xlarge.toString());
            descriptor.setTestcaseType(TestcaseType.REAL_BROWSER);
        } else if ("x86_64".equals(arch)) {
            if (!SystemProperties.getInstance().getShow64bitAmazonImages()) {
                return null;
            }
            descriptor.setInstanceType(InstanceType.M1Large.toString());
            descriptor.setTestcaseType(TestcaseType.HTTP);
        } else {
            descriptor.setInstanceType(InstanceType.C1Medium.toString());
            descriptor.setTestcaseType(TestcaseType.HTTP);
        }

        return descriptor;
    }

    // ==== RunInstances section ====    

    public static interface RunInstancesHandler {

        /**
         * Called during successfull request submission. This only indicates that the request was sucessfully submitted and that it was *accepted*.
         * NOTE: The load engine may or may not reach a 'running' state - monitoring of the instance as it starts up is up to the caller.
         */
        void runInstancesSuccessfull(RunInstancesRequest instance_request, Reservation reservation);

        /**
         * Called if the request submission fails.
         */
        void runInstancesFailed(RunInstancesRequest instance_request, Exception error);

    }
    
    // ==== describe keys section ===

    public static interface DescribeKeysHandler {

        void describeKeysSucceeded(List<KeyPairInfo> keys);
        void describeKeysFailed(Exception error);

    }

    /**
     * Discover the key pairs that this Amazon account has registered with Amazon.
     * 
     * @param handler Event/callback handler that will be called with the outcome.
     * @return Future object that can be used to cancel or try to abort this remote call.
     */
    public Future<?> describeKeys(final DescribeKeysHandler handler) {

        if (handler == null) {
            throw new NullPointerException("handler");
        }

        DescribeKeyPairsRequest request = new DescribeKeyPairsRequest();
        return getAsyncClient(true).describeKeyPairsAsync(request, new AsyncHandler<DescribeKeyPairsRequest, DescribeKeyPairsResult>() {

            @Override
            public void onError(Exception error) {

                handler.describeKeysFailed(error);
            }

            @Override
            public void onSuccess(DescribeKeyPairsRequest request, DescribeKeyPairsResult result) {

                handler.describeKeysSucceeded(result.getKeyPairs());

            }
        });
    }

    // ==== query security groups section ===

    public static interface DescribeSecurityGroupsHandler {

        void querySecurityGroupsSucceeded(List<SecurityGroup> groups);
        void querySecurityGroupsFailed(Exception ex);

    }

    /**
     * Enumerate all of the security groups that are available to the account.
     * 
     * @param handler Event handler that will receive the complete set of available security groups when the call succeeds.
     * @return Future object that can be used to cancel or try to abort this remote call.
     */
    public Future<?> describeSecurityGroups(final DescribeSecurityGroupsHandler handler) {

        if (handler == null) {
            throw new NullPointerException("handler");
        }

        final DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest();
        return getAsyncClient(true).describeSecurityGroupsAsync(request, new AsyncHandler<DescribeSecurityGroupsRequest, DescribeSecurityGroupsResult>() {

            public void onError(Exception error) {

                handler.querySecurityGroupsFailed(error);
            }

            public void onSuccess(DescribeSecurityGroupsRequest request, DescribeSecurityGroupsResult result) {

                List<SecurityGroup> groups = result.getSecurityGroups();
                handler.querySecurityGroupsSucceeded(groups);

            }
        });

    }

    // ===== create load engine security group section ====

    /**
     * Interface exposing a set of notifications from the process responsible for creating the load engine security group.
     */
    public interface InitializeSecurityGroupHandler {

        /**
         * This will be called to signal that the security group exists or was successfully created.
         */
        void securityGroupInitializationSuccessfull(String group_name, String group_id);

        /**
         * Notification for a failure of the lookup or creation calls.
         */
        void securityGroupInitializationFailed(Exception creation_error);
    }

    /**
     * Create a security group and configure it to be open enough to allow connectivity from the internet. This
     * method will first inspect the cloud to confirm whether the security group does not already exist.
     * 
     * @param handler Handler that will receive the group name and id, or the error.
     * @return Future object that can be used to cancel or try to abort the lookup call.
     */
    public Future<?> createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler) {

        return manageLoadEngineSecurityGroup(new LoadEngineSecurityGroupHandler() {

            @Override
            public void securityGroupFound(AmazonEC2Async client, SecurityGroup group) {

                handler.securityGroupInitializationSuccessfull(group.getGroupName(), group.getGroupId());
            }

            @Override
            public void noSecurityGroupFound(AmazonEC2Async client) {

                String group_id;

                try {

                    CreateSecurityGroupRequest create_request = new CreateSecurityGroupRequest("WPLoadEngine",
                                    TextFactory.getText("CloudAccounts.amazon.security_group_description"));

                    CreateSecurityGroupResult create_result = client.createSecurityGroup(create_request);

                    group_id = create_result.getGroupId();

                    client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                                    .withGroupId(group_id)
                                    .withIpPermissions(getDefaultSecurityGroupPermissions()));

                    CloudAccounts.log.out("Created security group WPLoadEngine in region " + _account.getRegion());
                } catch (Exception ex) {
                    handler.securityGroupInitializationFailed(ex);
                    return;
                }

                handler.securityGroupInitializationSuccessfull("WPLoadEngine", group_id);
            }

            @Override
            public void onError(Exception error) {

                handler.securityGroupInitializationFailed(error);
            }

        });
    }

    private interface LoadEngineSecurityGroupHandler {

        void securityGroupFound(AmazonEC2Async client, SecurityGroup group);

        void noSecurityGroupFound(AmazonEC2Async client);

        void onError(Exception error);
    }

    private Future<?> manageLoadEngineSecurityGroup(final LoadEngineSecurityGroupHandler handler) {

        final AmazonEC2Async client = getAsyncClient(true);

        return client.describeSecurityGroupsAsync(
                        new DescribeSecurityGroupsRequest().withGroupNames("WPLoadEngine"),
                        new AsyncHandler<DescribeSecurityGroupsRequest, DescribeSecurityGroupsResult>() {

                            @Override
                            public void onSuccess(DescribeSecurityGroupsRequest request, DescribeSecurityGroupsResult result) {

                                List<SecurityGroup> groups = result.getSecurityGroups();

                                if (groups.isEmpty()) {
                                    handler.noSecurityGroupFound(client);
                                } else {
                                    handler.securityGroupFound(client, groups.get(0));
                                }

                            }

                            public void onError(Exception error) {

                                if (error instanceof AmazonServiceException && "InvalidGroup.NotFound".equals(((AmazonServiceException) error).getErrorCode())) {
                                    handler.noSecurityGroupFound(client);
                                } else {
                                    handler.onError(error);
                                }

                            }

                        });

    }

    public static SecurityGroup configureLoadEngineSecurityGroupSynchronously(AmazonEC2 client) {

        try {

            final DescribeSecurityGroupsResult result = client.describeSecurityGroups(new DescribeSecurityGroupsRequest().withGroupNames("WPLoadEngine"));
            List<SecurityGroup> groups = result.getSecurityGroups();

            if (groups.isEmpty()) {

                return createDefaultLoadEngineSecurityGroup(client);

            } else {
                SecurityGroup group = groups.get(0);

                // make sure the existing group has all of the default permissions
                authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions(client, group);

                return group;
            }

        } catch (AmazonServiceException ase) {

            if ("InvalidGroup.NotFound".equals(ase.getErrorCode())) {
                return createDefaultLoadEngineSecurityGroup(client);
            }

            throw ase;
        }
    }

    /**
     * Finds the load engine security group of the VPC (or of the account's default network when the VPC id is null),
     * creating it if there is none, and makes sure it has all of the default permissions.
     */
    public static Ec2Operations.SecurityGroupInfo configureLoadEngineSecurityGroupSynchronously(Ec2Operations ec2, String vpc_id) {

        String group_name = "WPLoadEngine";
        List<Ec2Operations.SecurityGroupInfo> groups = ec2.describeSecurityGroups(group_name, vpc_id);
        Ec2Operations.SecurityGroupInfo group;
        if (groups.isEmpty()) {
            group = new Ec2Operations.SecurityGroupInfo();
            group.setGroupName(group_name);
            group.setGroupId(ec2.createSecurityGroup(group_name, TextFactory.getText("CloudAccounts.amazon.security_group_description"), vpc_id));
            CloudAccounts.log.out("Created new security group " + group_name);
        } else {
            group = groups.get(0);
        }
        // permissions the group already has are left as they are
        for (IpPermission permission : getDefaultSecurityGroupPermissions()) {
            ec2.authorizeSecurityGroupIngress(group.getGroupId(), permission.getIpProtocol(), permission.getFromPort(),
                            permission.getToPort(), permission.getIpRanges().get(0));
        }
        return group;
    }

    /**
     * Adds any of the default permissions that the existing group does not have yet.
     */
    private static void authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions(AmazonEC2 client, SecurityGroup group) {

        // compare what we have to what we want and create the difference
        List<IpPermission> required_permissions = new ArrayList<IpPermission>(getDefaultSecurityGroupPermissions());
        required_permissions.removeAll(group.getIpPermissions());

        // see if there are any permissions to authorize                 
        if (!required_permissions.isEmpty()) {

            // call to allow the missing permissions 
            client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                            .withGroupId(group.getGroupId())
                            .withIpPermissions(required_permissions));

            CloudAccounts.log.out("Configured security group " + group.getGroupName() + " with new permissions: " + required_permissions);
        }
    }

    /**
     * This will create the default load engine security group immediately and return the corresponding information related to the created group.
     */
    private static SecurityGroup createDefaultLoadEngineSecurityGroup(AmazonEC2 client) {

        String group_name = "WPLoadEngine";
        CreateSecurityGroupRequest create_request = new CreateSecurityGroupRequest(group_name,
                        TextFactory.getText("CloudAccounts.amazon.security_group_description"));

        CreateSecurityGroupResult create_result = client.createSecurityGroup(create_request);

        String group_id = create_result.getGroupId();

        client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                        .withGroupId(group_id)
                        .withIpPermissions(getDefaultSecurityGroupPermissions()));

        CloudAccounts.log.out("Created new security group " + group_name);

        return new SecurityGroup().withGroupName(group_name).withGroupId(group_id);
    }

    static List<IpPermission> getDefaultSecurityGroupPermissions() {

        IpPermission perm_ssh = createIpPermission("tcp", 22, 22, "0.0.0.0/0");
        IpPermission perm_engine = createIpPermission("tcp", 1099, 1100, "0.0.0.0/0");
        IpPermission perm_rdp = createIpPermission("tcp", 3389, 3389, "0.0.0.0/0");

        return Arrays.asList(perm_ssh, perm_engine, perm_rdp);
    }

    private static IpPermission createIpPermission(String protocol, int fromport, int toport, String ipranges) {

        return new IpPermission().withIpProtocol(protocol).withFromPort(fromport).withToPort(toport).withIpRanges(ipranges);
    }

    // ==== describe single attribute =====

    public static interface DescribeSingleAttributeHandler {

        void describeAttributeSucceeded(AccountAttribute attribute);

        void describeAttributeFailed(Exception error);

    }

    /**
     * Query the account for its maximum allowable instances.
     * 
     * @param handler The appropriate method of the handler is called when the request completes.
     */
    public void getAccountMaxInstances(final DescribeSingleAttributeHandler handler) {

        DescribeAccountAttributesRequest request = new DescribeAccountAttributesRequest();
        request.setAttributeNames(Collections.singleton("max-instances"));

        getAsyncClient(true).describeAccountAttributesAsync(request, new AsyncHandler<DescribeAccountAttributesRequest, DescribeAccountAttributesResult>() {

            @Override
            public void onError(Exception error) {

                handler.describeAttributeFailed(error);
            }

            @Override
            public void onSuccess(DescribeAccountAttributesRequest request, DescribeAccountAttributesResult result) {

                List<AccountAttribute> attribs = result.getAccountAttributes();

                if (attribs.size() != 1) {
                    // this API is designed to return an array, but since we asked for one, we should get one back
                    handler.describeAttributeFailed(new Exception("Unexpected result size: " + attribs.size()));
                    return;
                }

                AccountAttribute attrib = attribs.get(0);
                handler.describeAttributeSucceeded(attrib);

            }
        });
    }

    // ==== requests reported to an Ec2ActionListener, each run on its own thread ====

    /** Fetch image information from Amazon */
    public void describeImage(Ec2ActionListener listener, AmiDescriptor image) {
        new Thread(new DescribeImage(this, listener, image)).start();
    }

    /** Fetch the list of load engine images from Amazon */
    public void queryImages(Ec2ActionListener listener) {
        new Thread(new QueryImages(this, listener)).start();
    }

    /** Query Amazon for the list of security groups */
    public void queryGroups(Ec2ActionListener listener) {
        new Thread(new QuerySecurityGroups(this, listener)).start();
    }

    /** Query Amazon for the list of key pairs */
    public void queryKeys(Ec2ActionListener listener) {
        new Thread(new QuerySecurityKeys(this, listener)).start();
    }

    /** Starts as many load engine instances as the launch configuration asks for */
    public void launchEngines(com.xerox.amazonws.ec2.LaunchConfiguration engine, Ec2ActionListener listener) {
        CloudAccounts.log.out("Requesting creation of " + engine.getMinCount() + " engines");
        new Thread(new StartEngines(engine, this, listener)).start();
    }

    /** Creates the load engine security group */
    public void createSecurityGroup(Ec2ActionListener listener, String group_name) {
        CloudAccounts.log.out("Creating security group " + group_name);
        new Thread(new CreateSecurityGroup(this, listener, group_name)).start();
    }

    /**
     * @return the descriptor of the load engine image, or null if the image is no load engine, its version is not
     * numeric, or it is a 64-bit image and the system properties do not show those
     */
    public static AmiDescriptor checkLoadEngineImage(com.xerox.amazonws.ec2.ImageDescription description, AmazonConfiguration account) {
        Matcher m = LOAD_ENGINE_AMI_SOURCE_PATTERN.matcher(description.getImageLocation());
        if (!m.find())
            return null;
        AmiDescriptor new_image = new AmiDescriptor(account.getAccountId());
        new_image.setName(m.group(GROUP_INDEX_NAME));
        new_image.setId(description.getImageId());
        Version version = new Version(m.group(GROUP_INDEX_VERSION));
        if (!version.isAllNumeric())
            return null;
        new_image.setSoftwareVersion(version);
        if ("x86_64".equals(description.getArchitecture())) {
            if (!SystemProperties.getInstance().getShow64bitAmazonImages())
                return null;
            new_image.setInstanceType(com.xerox.amazonws.ec2.InstanceType.LARGE.getTypeId());
        } else
            new_image.setInstanceType(com.xerox.amazonws.ec2.InstanceType.MEDIUM_HCPU.getTypeId());
        return new_image;
    }

    private static final Pattern LOAD_ENGINE_AMI_SOURCE_PATTERN = Pattern.compile("/((?:Private-)?(RealBrowser)?LoadEngine-(?:x64-)?((?:\\d+\\.)+\\d+))");
    private static final int GROUP_INDEX_NAME = 1;
    private static final int GROUP_INDEX_REAL_BROWSER = 2;
    private static final int GROUP_INDEX_VERSION = 3;

    protected final AmazonConfiguration _account;

}
