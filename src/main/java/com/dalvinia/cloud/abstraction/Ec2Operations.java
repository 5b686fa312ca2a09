package com.dalvinia.cloud.abstraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EC2 calls the program makes to run cloud load engines, independent of the AWS SDK that
 * performs them. Failures are thrown as unchecked exceptions; see {@link AwsExceptionUtils}.
 */
public interface Ec2Operations
{
    /** @return the machine images that match the filter */
    List<AmiInfo> describeImages(ImageFilter filter);

    /** @return the instances that match the filter */
    List<Ec2Instance> describeInstances(InstanceFilter filter);

    /** Starts instances as specified. */
    RunInstancesResult runInstances(RunInstancesSpec spec);

    /** Asks EC2 whether the launch would be allowed, without starting anything (a dry run). */
    DryRunResult validateRunInstances(RunInstancesSpec spec);

    void terminateInstances(List<String> instanceIds);

    /** Adds the tags to each of the instances. */
    void createTags(List<String> resourceIds, Map<String, String> tags);

    /** @return the security groups of the name, within the VPC when one is given */
    List<SecurityGroupInfo> describeSecurityGroups(String groupName, String vpcId);

    /** Creates a security group, within the VPC when one is given. @return the id of the new group */
    String createSecurityGroup(String groupName, String description, String vpcId);

    /** Opens the port range of the protocol to the CIDR range; a permission the group already has is left as it is. */
    void authorizeSecurityGroupIngress(String groupId, String protocol, int fromPort, int toPort, String cidrRange);

    /** Selects machine images by owner and by named filters, such as "state" = "available". */
    class ImageFilter
    {
        public void setOwners(List<String> owners) { _owners = owners; }
        public List<String> getOwners() { return _owners; }

        public void addFilter(String name, List<String> values) { _filters.put(name, values); }
        public Map<String, List<String>> getFilters() { return _filters; }

        private List<String> _owners = Collections.emptyList();
        private final Map<String, List<String>> _filters = new LinkedHashMap<String, List<String>>();
    }

    /** A machine image. */
    class AmiInfo
    {
        public AmiInfo(String imageId, String name, String description, String location, Map<String, String> tags)
        {
            this(imageId, name, description, location, tags, null, false);
        }

        public AmiInfo(String imageId, String name, String description, String location, Map<String, String> tags,
                       String architecture, boolean isPublic)
        {
            _architecture = architecture;
            _public = isPublic;
            _image_id = imageId;
            _name = name;
            _description = description;
            _location = location;
            _tags = tags;
        }

        public String getImageId() { return _image_id; }
        public String getName() { return _name; }
        public String getDescription() { return _description; }
        /** @return the manifest location of the image */
        public String getLocation() { return _location; }
        public Map<String, String> getTags() { return _tags; }
        /** @return the architecture of the image, such as "x86_64" */
        public String getArchitecture() { return _architecture; }
        public boolean isPublic() { return _public; }

        private final String _architecture;
        private final boolean _public;
        private final String _image_id;
        private final String _name;
        private final String _description;
        private final String _location;
        private final Map<String, String> _tags;
    }

    /** Selects instances by id and by state; an empty list selects all. */
    class InstanceFilter
    {
        public void setInstanceIds(List<String> ids) { _instance_ids = ids; }
        public List<String> getInstanceIds() { return _instance_ids; }

        public void setStates(List<Ec2Instance.InstanceState> states) { _states = states; }
        public List<Ec2Instance.InstanceState> getStates() { return _states; }

        private List<String> _instance_ids = Collections.emptyList();
        private List<Ec2Instance.InstanceState> _states = Collections.emptyList();
    }

    /** An instance as last described by EC2. */
    class Ec2Instance
    {
        /** The states of an instance; TERMINATING is the program's own mark for a requested termination. */
        public enum InstanceState
        {
            PENDING("pending"), RUNNING("running"), SHUTTING_DOWN("shutting-down"), TERMINATED("terminated"),
            STOPPING("stopping"), STOPPED("stopped"), TERMINATING(null);

            InstanceState(String awsName) { _aws_name = awsName; }

            /** @return the name EC2 gives the state, or null for TERMINATING */
            public String getAwsName() { return _aws_name; }

            /** @return the state EC2 names so */
            public static InstanceState fromAwsName(String name)
            {
                for (InstanceState state : values())
                    if (state._aws_name != null && state._aws_name.equals(name))
                        return state;
                throw new IllegalArgumentException("Unknown instance state " + name);
            }

            private final String _aws_name;
        }

        public Ec2Instance(String instanceId, String imageId, String instanceType, InstanceState state,
                           String publicIpAddress, String publicDnsName, Map<String, String> tags)
        {
            _instance_id = instanceId;
            _image_id = imageId;
            _instance_type = instanceType;
            _state = state;
            _public_ip_address = publicIpAddress;
            _public_dns_name = publicDnsName;
            _tags = tags;
        }

        public String getInstanceId() { return _instance_id; }
        public String getImageId() { return _image_id; }
        public String getInstanceType() { return _instance_type; }
        public InstanceState getState() { return _state; }
        public String getPublicIpAddress() { return _public_ip_address; }
        public String getPublicDnsName() { return _public_dns_name; }
        public Map<String, String> getTags() { return _tags; }

        @Override
        public String toString() { return _instance_id + " (" + _state + ")"; }

        private final String _instance_id;
        private final String _image_id;
        private final String _instance_type;
        private final InstanceState _state;
        private final String _public_ip_address;
        private final String _public_dns_name;
        private final Map<String, String> _tags;
    }

    /** A security group, known at least by its id. */
    class SecurityGroupInfo
    {
        public void setGroupId(String id) { _group_id = id; }
        public String getGroupId() { return _group_id; }

        public void setGroupName(String name) { _group_name = name; }
        public String getGroupName() { return _group_name; }

        private String _group_id;
        private String _group_name;
    }

    /** What to launch: image, type, count range, key, network and user data (Base64). */
    class RunInstancesSpec
    {
        public void setImageId(String id) { _image_id = id; }
        public String getImageId() { return _image_id; }
        public void setInstanceType(String type) { _instance_type = type; }
        public String getInstanceType() { return _instance_type; }
        public void setMinCount(int count) { _min_count = count; }
        public int getMinCount() { return _min_count; }
        public void setMaxCount(int count) { _max_count = count; }
        public int getMaxCount() { return _max_count; }
        public void setKeyName(String name) { _key_name = name; }
        public String getKeyName() { return _key_name; }
        public void setSubnetId(String id) { _subnet_id = id; }
        public String getSubnetId() { return _subnet_id; }
        public void setSecurityGroupIds(List<String> ids) { _security_group_ids = new ArrayList<String>(ids); }
        public List<String> getSecurityGroupIds() { return _security_group_ids; }
        public void setUserData(String base64) { _user_data = base64; }
        public String getUserData() { return _user_data; }

        private String _image_id;
        private String _instance_type;
        private int _min_count = 1;
        private int _max_count = 1;
        private String _key_name;
        private String _subnet_id;
        private List<String> _security_group_ids = Collections.emptyList();
        private String _user_data;
    }

    /** The instances a launch started. */
    class RunInstancesResult
    {
        public RunInstancesResult(List<Ec2Instance> instances) { _instances = instances; }

        public List<Ec2Instance> getInstances() { return _instances; }

        private final List<Ec2Instance> _instances;
    }

    /** The answer to a dry run: allowed, or the reason it is not. */
    class DryRunResult
    {
        public DryRunResult(boolean successful, String message)
        {
            _successful = successful;
            _message = message;
        }

        public boolean isSuccessful() { return _successful; }
        public String getMessage() { return _message; }

        private final boolean _successful;
        private final String _message;
    }
}
