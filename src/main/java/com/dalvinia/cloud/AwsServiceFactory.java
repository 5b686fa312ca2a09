package com.dalvinia.cloud;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the {@link Ec2Operations} and {@link S3Operations} of an AWS account and region,
 * performed by the AWS SDK for Java.
 */
public final class AwsServiceFactory
{
    private AwsServiceFactory() {}

    public static Ec2Operations createEc2Operations(String accessKeyId, String secretKey, String region)
    {
        return new SdkEc2Operations(AmazonEC2ClientBuilder.standard()
                .withCredentials(credentials(accessKeyId, secretKey)).withRegion(region).build());
    }

    public static S3Operations createS3Operations(String accessKeyId, String secretKey, String region)
    {
        return new SdkS3Operations(AmazonS3ClientBuilder.standard()
                .withCredentials(credentials(accessKeyId, secretKey)).withRegion(region).build());
    }

    private static AWSStaticCredentialsProvider credentials(String accessKeyId, String secretKey)
    {
        return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretKey));
    }

    private static Map<String, String> toMap(List<Tag> tags)
    {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        if (tags != null)
            for (Tag tag : tags)
                map.put(tag.getKey(), tag.getValue());
        return map;
    }

    private static final class SdkEc2Operations implements Ec2Operations
    {
        SdkEc2Operations(AmazonEC2 ec2)
        {
            _ec2 = ec2;
        }

        @Override
        public List<AmiInfo> describeImages(ImageFilter filter)
        {
            final DescribeImagesRequest request = new DescribeImagesRequest();
            if (!filter.getOwners().isEmpty())
                request.setOwners(filter.getOwners());
            final List<Filter> filters = new ArrayList<Filter>();
            for (Map.Entry<String, List<String>> entry : filter.getFilters().entrySet())
                filters.add(new Filter(entry.getKey(), entry.getValue()));
            request.setFilters(filters);
            final List<AmiInfo> images = new ArrayList<AmiInfo>();
            for (Image image : _ec2.describeImages(request).getImages())
                images.add(new AmiInfo(image.getImageId(), image.getName(), image.getDescription(),
                                       image.getImageLocation(), toMap(image.getTags()),
                                       image.getArchitecture(), Boolean.TRUE.equals(image.getPublic())));
            return images;
        }

        @Override
        public List<Ec2Instance> describeInstances(InstanceFilter filter)
        {
            final DescribeInstancesRequest request = new DescribeInstancesRequest();
            if (!filter.getInstanceIds().isEmpty())
                request.setInstanceIds(filter.getInstanceIds());
            if (!filter.getStates().isEmpty()) {
                final List<String> names = new ArrayList<String>();
                for (Ec2Instance.InstanceState state : filter.getStates())
                    if (state.getAwsName() != null)
                        names.add(state.getAwsName());
                request.setFilters(java.util.Collections.singletonList(new Filter("instance-state-name", names)));
            }
            final List<Ec2Instance> instances = new ArrayList<Ec2Instance>();
            DescribeInstancesResult result;
            do {
                result = _ec2.describeInstances(request);
                for (Reservation reservation : result.getReservations())
                    for (Instance instance : reservation.getInstances())
                        instances.add(toInstance(instance));
                request.setNextToken(result.getNextToken());
            } while (result.getNextToken() != null);
            return instances;
        }

        private static Ec2Instance toInstance(Instance instance)
        {
            return new Ec2Instance(instance.getInstanceId(), instance.getImageId(), instance.getInstanceType(),
                                   Ec2Instance.InstanceState.fromAwsName(instance.getState().getName()),
                                   instance.getPublicIpAddress(), instance.getPublicDnsName(), toMap(instance.getTags()));
        }

        private static RunInstancesRequest toRequest(RunInstancesSpec spec)
        {
            final RunInstancesRequest request = new RunInstancesRequest(spec.getImageId(), spec.getMinCount(), spec.getMaxCount())
                    .withInstanceType(spec.getInstanceType())
                    .withKeyName(spec.getKeyName())
                    .withSubnetId(spec.getSubnetId())
                    .withUserData(spec.getUserData());
            if (!spec.getSecurityGroupIds().isEmpty())
                request.setSecurityGroupIds(spec.getSecurityGroupIds());
            return request;
        }

        @Override
        public RunInstancesResult runInstances(RunInstancesSpec spec)
        {
            final List<Ec2Instance> instances = new ArrayList<Ec2Instance>();
            for (Instance instance : _ec2.runInstances(toRequest(spec)).getReservation().getInstances())
                instances.add(toInstance(instance));
            return new RunInstancesResult(instances);
        }

        @Override
        public DryRunResult validateRunInstances(RunInstancesSpec spec)
        {
            final com.amazonaws.services.ec2.model.DryRunResult<RunInstancesRequest> result = _ec2.dryRun(toRequest(spec));
            return new DryRunResult(result.isSuccessful(), result.getMessage());
        }

        @Override
        public void terminateInstances(List<String> instanceIds)
        {
            _ec2.terminateInstances(new TerminateInstancesRequest(instanceIds));
        }

        @Override
        public void createTags(List<String> resourceIds, Map<String, String> tags)
        {
            final List<Tag> list = new ArrayList<Tag>(tags.size());
            for (Map.Entry<String, String> entry : tags.entrySet())
                list.add(new Tag(entry.getKey(), entry.getValue()));
            _ec2.createTags(new CreateTagsRequest(resourceIds, list));
        }

        @Override
        public List<SecurityGroupInfo> describeSecurityGroups(String groupName, String vpcId)
        {
            final DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest()
                    .withFilters(new Filter("group-name", java.util.Collections.singletonList(groupName)));
            if (vpcId != null)
                request.withFilters(new Filter("vpc-id", java.util.Collections.singletonList(vpcId)));
            final List<SecurityGroupInfo> groups = new ArrayList<SecurityGroupInfo>();
            for (SecurityGroup group : _ec2.describeSecurityGroups(request).getSecurityGroups()) {
                final SecurityGroupInfo info = new SecurityGroupInfo();
                info.setGroupId(group.getGroupId());
                info.setGroupName(group.getGroupName());
                groups.add(info);
            }
            return groups;
        }

        @Override
        public String createSecurityGroup(String groupName, String description, String vpcId)
        {
            return _ec2.createSecurityGroup(new CreateSecurityGroupRequest(groupName, description).withVpcId(vpcId)).getGroupId();
        }

        @Override
        public void authorizeSecurityGroupIngress(String groupId, String protocol, int fromPort, int toPort, String cidrRange)
        {
            final IpPermission permission = new IpPermission().withIpProtocol(protocol).withFromPort(fromPort)
                    .withToPort(toPort).withIpv4Ranges(new IpRange().withCidrIp(cidrRange));
            try {
                _ec2.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(groupId).withIpPermissions(permission));
            } catch (AmazonServiceException e) {
                if (!"InvalidPermission.Duplicate".equals(e.getErrorCode()))
                    throw e;
            }
        }

        private final AmazonEC2 _ec2;
    }

    private static final class SdkS3Operations implements S3Operations
    {
        SdkS3Operations(AmazonS3 s3)
        {
            _s3 = s3;
        }

        /**
         * Entries of the user metadata named like request headers ("x-amz-acl") are sent as
         * those headers; the others as user metadata.
         */
        @Override
        public void putObject(String bucket, String key, Path file, ObjectMetadata metadata)
        {
            final com.amazonaws.services.s3.model.ObjectMetadata meta = new com.amazonaws.services.s3.model.ObjectMetadata();
            if (metadata.getContentLength() >= 0)
                meta.setContentLength(metadata.getContentLength());
            if (metadata.getContentType() != null)
                meta.setContentType(metadata.getContentType());
            for (Map.Entry<String, String> entry : metadata.getUserMetadata().entrySet()) {
                if (entry.getKey().startsWith("x-amz-"))
                    meta.setHeader(entry.getKey(), entry.getValue());
                else
                    meta.addUserMetadata(entry.getKey(), entry.getValue());
            }
            _s3.putObject(new PutObjectRequest(bucket, key, file.toFile()).withMetadata(meta));
        }

        @Override
        public ObjectMetadata getObject(String bucket, String key)
        {
            final com.amazonaws.services.s3.model.ObjectMetadata meta = _s3.getObjectMetadata(bucket, key);
            final ObjectMetadata result = new ObjectMetadata();
            result.setContentLength(meta.getContentLength());
            result.setContentType(meta.getContentType());
            result.setUserMetadata(meta.getUserMetadata());
            return result;
        }

        @Override
        public String generatePresignedUrl(String bucket, String key, Duration validity)
        {
            return _s3.generatePresignedUrl(bucket, key, new Date(System.currentTimeMillis() + validity.toMillis())).toString();
        }

        @Override
        public void shutdown()
        {
            _s3.shutdown();
        }

        private final AmazonS3 _s3;
    }
}
