package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import com.aldelix.trainer.controller.engines.amazon.IUrlChecker.CheckResult;

import org.json.JSONObject;

/** This makes a lot of assumptions about the structure of supported AMI's and the format of the data files to load */
public class UserDataEngines {
	public static final String HTTP_TINY = "http-engine-tiny";
	public static final String HTTP_MEDIUM = "http-engine-medium";
	public static final String HTTP_HIGH_CPU = "http-engine-high-cpu";
	public static final String HTTP_HIGH_MEMORY = "http-engine-high-memory";
	private static final String PUBLIC_DISTRIBUTION_HOSTNAME = "downloads.vendor.example";
	
	// Must be initialized before the URL tester below
	private static final URL GLOBAL_LINUX_INSTALLER_URL;
	static {
		try {
			// The file name includes the software version read at class load, so each version
			// looks for its own installer.
			GLOBAL_LINUX_INSTALLER_URL = new URL("https", PUBLIC_DISTRIBUTION_HOSTNAME, "/release/" + getInstallerFileName());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);	// trap immediately if assumptions changed
		}
	}
	/**
	 * Lives as long as the class, so once the public installer is found PRESENT or MISSING it is
	 * not checked again until restart.
	 */
	private static final UrlChecker GLOBAL_LINUX_INSTALLER_URL_TESTER = new UrlChecker(GLOBAL_LINUX_INSTALLER_URL);
	
	private static final String S3_DISTRIBUTION_BUCKET = "sample-builds-bucket";
	private static final AmazonRegion S3_DISTRIBUTION_BUCKET_REGION = AmazonRegion.AZ_REGION_US;
	
	
	private UserDataEngines() {
		// Prevent instantiation
	}

	
	/**
	 * A null prefix returns null rather than a file.
	 */
	public static File getUserDataConfigurationFile(String prefix) {
		if (prefix == null)
			return null;
		return new File(SystemProperties.getConfigFile("ec2-user-data"), prefix);
	}
	
	/**
	 * Reads "<instance>.json". It expects the keys name, instance-type, testcase-type and
	 * user-data, and an "amis" object keyed by region name. A missing key or region ends as a
	 * RuntimeException.
	 */
	public static AmazonAMICloudMachineLaunchRecipe getUserDataEngine(String instance, AmazonConfiguration config) {
		try {
			JSONObject json = new JSONObject(FileUtilities.loadTextFile(getUserDataConfigurationFile(instance + ".json")));
			AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(config.getInternalId());
			recipe.setName(json.getString("name"));
			recipe.setInstanceType(json.getString("instance-type"));
			recipe.setId(json.getJSONObject("amis").getString(config.getRegion().getAWSRegionIdentifier().getName()));
			recipe.setTestcaseType(new TestcaseType(json.getString("testcase-type")));
			// user-data names a template file in the same configuration directory.
			recipe.setUserData(getUserDataConfigurationFile(json.getString("user-data")));
			return recipe;
		} catch (java.io.IOException e) {
			Debug.log.out("Failed to load user data engine launch recipes - ", e);
			throw new RuntimeException("Problem with disk access, probably whie loading EC2 user data configuration - ", e);
		} catch (org.json.JSONException e) {
			throw new RuntimeException("Invalid syntax in user data configuration file - ", e);
		}
	}
	
	/**
	 * Replaces every occurrence of the placeholder and encodes the result as UTF-8. It throws
	 * NoSuchElementException when no installer location can be chosen.
	 */
	public static byte[] getUserDataFor(AmazonAMICloudMachineLaunchRecipe recipe, AmazonConnection connection) throws IOException {
		/*
		 * Substitutes the location of the installer into the user data template.
		 */
		final String temp = "$INSTALLER_URL";

		URL c = findInstallerUrl(connection.getAccount());
		
		return FileUtilities.loadTextFile(recipe.getUserData()).replace(temp, c.toExternalForm()).getBytes("utf-8");
	}
	
	/**
	 * Builds the list in a fixed order: medium, tiny, high-cpu, high-memory. A failure loading any
	 * one recipe aborts the whole list.
	 */
	public static List<AmazonAMICloudMachineLaunchRecipe> getUserDataEngines(AmazonConfiguration config) {
		ArrayList<AmazonAMICloudMachineLaunchRecipe> instances = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
		instances.add(getUserDataEngine(HTTP_MEDIUM, config));
		instances.add(getUserDataEngine(HTTP_TINY, config));
		instances.add(getUserDataEngine(HTTP_HIGH_CPU, config));
		instances.add(getUserDataEngine(HTTP_HIGH_MEMORY, config));
		return instances;
	}

	/**
	 * Order of preference: public release PRESENT, then development build PRESENT, then public
	 * release UNKNOWN. If the public release is MISSING and the development build is not PRESENT,
	 * this throws.
	 */
	private static URL findInstallerUrl(AmazonConfiguration config) throws NoSuchElementException {
		/*
		 * Check the public release first, then resort to the development build.
		 */
		{
			CheckResult result = GLOBAL_LINUX_INSTALLER_URL_TESTER.check();
			if (result == CheckResult.PRESENT)
				return GLOBAL_LINUX_INSTALLER_URL;
			
			/*
			 * A public release of unknown state is only used if the development build is not found.
			 */
			LinkedList<URL> not_present = new LinkedList<URL>();
			if (result == CheckResult.UNKNOWN)
				not_present.add(GLOBAL_LINUX_INSTALLER_URL);
			
			try {
				// A RuntimeException from the S3 check is logged and treated the same as a missing
				// development build.
				IUrlChecker check = new S3UrlChecker(config, S3_DISTRIBUTION_BUCKET, S3_DISTRIBUTION_BUCKET_REGION, "development/" + getInstallerFileName());
				result = check.check();
				switch (result) {
				case PRESENT :
					URL u = check.getUrl();
					return u;
				case MISSING :
					break;
				case UNKNOWN :
					break;
				}
			} catch (RuntimeException e) {
				Debug.log.out("UserDataEngines.findInstallerUrl() - error testing for development build:", e);
			}
			
			if (not_present.isEmpty())
				throw new NoSuchElementException("No available remote Load Engine installers for this version of Sample Load Studio");
			return not_present.getFirst();
		}
	}

	private static String getInstallerFileName() {
		return "wploadengine-x64_" + SystemProperties.getInstance().getSoftwareVersion().toString() + ".tar.gz";
	}
}
