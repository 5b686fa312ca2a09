package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.Version;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.InstanceType;
import com.xerox.amazonws.ec2.LaunchConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ec2Controller
{
	public Ec2Controller(AmazonConfiguration account)
	{
		_account = account;
	}
	
	/** Fetch image information from Amazon */
	public void describeImage(Ec2ActionListener listener, AmiDescriptor image)
	{
		new Thread(new DescribeImage(this, listener, image)).start();
	}
	
	/** Fetch list of images from Amazon  */
	public void queryImages(Ec2ActionListener listener)
	{
		new Thread(new QueryImages(this, listener)).start();
	}
	
	/** Query Amazon for a list of security groups */
	public void queryGroups(Ec2ActionListener listener)
	{
		new Thread(new QuerySecurityGroups(this, listener)).start();
	}
	
	/** Query Amazon for a list of security keys */
	public void queryKeys(Ec2ActionListener listener)
	{
		new Thread(new QuerySecurityKeys(this, listener)).start();
	}

	/**
	 * Tells Amazon to create a new set of load engine instances based on the amount specified by engine configuration 
	 */
	public void launchEngines(LaunchConfiguration engine, Ec2ActionListener listener)
	{
	CloudAccounts.log.out("Requesting creation of " + engine.getMinCount() + " engines");
		new Thread(new StartEngines(engine, this, listener)).start();
	}

	/**
	 * Tells EC2 to stop the instance
	 * @param engine to stop
	 */
	public void stopInstance(AmazonEngineIdentifier engine, Ec2ActionListener listener)
	{
		CloudAccounts.log.out("Requesting termination of engine " + engine.getInstanceId());
		new Thread(new StopEngine(this, engine, listener)).start();
	}
	
	/**
	 * Create a WeLoad security group
	 */
	public void createSecurityGroup(Ec2ActionListener listener, String group_name)
	{
		CloudAccounts.log.out("Creating security group " + group_name);
		new Thread(new CreateSecurityGroup(this, listener, group_name)).start();
	}
	
	/**
	 * Checks if a given image is a correct one. That is, it is based on the correct type of image
	 * (64-bit images only when enabled in the system properties) and it carries a numeric version. 
	 */
	public static AmiDescriptor checkLoadEngineImage(ImageDescription description, AmazonConfiguration account)
	{
		String name = description.getImageLocation();
		Matcher m = LOAD_ENGINE_AMI_SOURCE_PATTERN.matcher(name);
		if (!m.find())
			return null;

		AmiDescriptor new_image = new AmiDescriptor(account.getAccountId());
		new_image.setName(m.group(GROUP_INDEX_NAME));
		new_image.setId(description.getImageId());
		
		/* Try and parse the version */
		Version version = new Version(m.group(GROUP_INDEX_VERSION));
		if (!version.isAllNumeric())
			return null;
		
		new_image.setSoftwareVersion(version);

		boolean is64bit = "x86_64".equals(description.getArchitecture());
		if (is64bit)
			if (!SystemProperties.getInstance().getShow64bitAmazonImages())
				return null;
			else
				new_image.setInstanceType(InstanceType.LARGE.getTypeId());
		else
			new_image.setInstanceType(InstanceType.MEDIUM_HCPU.getTypeId());
		
		return new_image;
	}
	
	private static final Pattern LOAD_ENGINE_AMI_SOURCE_PATTERN = Pattern.compile("/((?:Private-)?LoadEngine-(?:x64-)?((?:\\d+\\.)+\\d+))"); /* Two groups */
	private static final int GROUP_INDEX_NAME = 1;
	private static final int GROUP_INDEX_VERSION = 2;
	
	protected AmazonConfiguration _account;
}
