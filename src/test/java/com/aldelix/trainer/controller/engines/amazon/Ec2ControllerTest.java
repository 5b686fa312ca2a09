package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.trainer.model.TestcaseType;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The load engine security group set up through {@link Ec2Operations}, the recognition of load engine images and
 * the cached installer url check.
 */
public class Ec2ControllerTest {

    /** Records the security group calls; the other EC2 calls are not made by these jobs. */
    private static class RecordingEc2 implements Ec2Operations {
        final List<SecurityGroupInfo> groups = new ArrayList<SecurityGroupInfo>();
        final List<String> calls = new ArrayList<String>();

        public List<SecurityGroupInfo> describeSecurityGroups(String groupName, String vpcId) {
            calls.add("describe " + groupName + " " + vpcId);
            return groups;
        }

        public String createSecurityGroup(String groupName, String description, String vpcId) {
            calls.add("create " + groupName + " " + vpcId);
            return "sg-new";
        }

        public void authorizeSecurityGroupIngress(String groupId, String protocol, int fromPort, int toPort, String cidrRange) {
            calls.add("authorize " + groupId + " " + protocol + " " + fromPort + "-" + toPort + " " + cidrRange);
        }

        public List<AmiInfo> describeImages(ImageFilter filter) { throw new AssertionError(); }
        public List<Ec2Instance> describeInstances(InstanceFilter filter) { throw new AssertionError(); }
        public RunInstancesResult runInstances(RunInstancesSpec spec) { throw new AssertionError(); }
        public DryRunResult validateRunInstances(RunInstancesSpec spec) { throw new AssertionError(); }
        public void terminateInstances(List<String> instanceIds) { throw new AssertionError(); }
        public void createTags(List<String> resourceIds, Map<String, String> tags) { throw new AssertionError(); }
    }

    @Test
    public void missingSecurityGroupIsCreatedInTheVpcWithTheEnginePorts() {
        RecordingEc2 ec2 = new RecordingEc2();
        Ec2Operations.SecurityGroupInfo group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2, "vpc-1");
        assertEquals("sg-new", group.getGroupId());
        assertEquals("WPLoadEngine", group.getGroupName());
        assertEquals(java.util.Arrays.asList(
                "describe WPLoadEngine vpc-1",
                "create WPLoadEngine vpc-1",
                "authorize sg-new tcp 22-22 0.0.0.0/0",
                "authorize sg-new tcp 1099-1100 0.0.0.0/0",
                "authorize sg-new tcp 3389-3389 0.0.0.0/0"), ec2.calls);
    }

    @Test
    public void existingSecurityGroupIsReusedAndGetsTheMissingPorts() {
        RecordingEc2 ec2 = new RecordingEc2();
        Ec2Operations.SecurityGroupInfo existing = new Ec2Operations.SecurityGroupInfo();
        existing.setGroupId("sg-old");
        ec2.groups.add(existing);
        assertSame(existing, Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2, null));
        assertFalse(ec2.calls.toString().contains("create"));
        assertTrue(ec2.calls.contains("authorize sg-old tcp 1099-1100 0.0.0.0/0"));
    }

    @Test
    public void loadEngineImagesAreRecognizedByTheirLocation() {
        AmazonConfiguration account = new AmazonConfiguration("AKIA", "secret", AmazonRegion.AZ_REGION_EU);
        AmazonAMICloudMachineLaunchRecipe recipe = Ec2Controller.imageToLaunchRecipe(new Ec2Operations.AmiInfo(
                "ami-1", "n", "d", "bucket/RealBrowserLoadEngine-6.2.1/image.manifest.xml",
                Collections.<String, String>emptyMap(), "x86_64", true), account);
        assertEquals("ami-1", recipe.getId());
        assertEquals("6.2.1", recipe.getSoftwareVersion().toString());
        assertEquals(TestcaseType.REAL_BROWSER, recipe.getTestcaseType());
        assertEquals("c3.xlarge", recipe.getInstanceType());
        assertTrue(recipe.getPublic());

        assertNull(Ec2Controller.imageToLaunchRecipe(new Ec2Operations.AmiInfo("ami-2", "n", "d",
                "bucket/SomethingElse-1.0/image.manifest.xml", null), account));
        assertNull(Ec2Controller.imageToLaunchRecipe(new Ec2Operations.AmiInfo("ami-3", "n", "d",
                "bucket/LoadEngine-1.x/image.manifest.xml", null), account));
    }

    @Test
    public void theFilterAsksForAvailableEngineImagesOfThePublisher() {
        Ec2Operations.ImageFilter filter = Ec2Controller.createDescribeLoadEngineImagesFilter();
        assertEquals(Collections.singletonList("available"), filter.getFilters().get("state"));
        assertTrue(filter.getFilters().get("manifest-location").contains("*/LoadEngine-*"));
        assertEquals(1, filter.getOwners().size());
    }

    @Test
    public void cachingCheckerKeepsDefiniteAnswersOnly() throws Exception {
        final URL url = new URL("http://example.invalid/x");
        final List<IUrlChecker.CheckResult> answers = new ArrayList<IUrlChecker.CheckResult>(java.util.Arrays.asList(
                IUrlChecker.CheckResult.UNKNOWN, IUrlChecker.CheckResult.MISSING, IUrlChecker.CheckResult.PRESENT));
        CachingUrlChecker checker = new CachingUrlChecker(new IUrlChecker() {
            public URL getUrl() { return url; }
            public CheckResult check() { return answers.remove(0); }
        });
        assertEquals(IUrlChecker.CheckResult.UNKNOWN, checker.check());
        assertEquals(IUrlChecker.CheckResult.MISSING, checker.check());
        assertEquals(IUrlChecker.CheckResult.MISSING, checker.check());
        assertEquals(1, answers.size());
        assertSame(url, checker.getUrl());
    }
}
