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

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  User data is culled from one JSON file per engine type.
 *  This helper finds and loads those files.
 *
 */
public class UserDataEngines {

    public static final String  HTTP_TINY = "http-engine-tiny";

    public static final String  HTTP_MEDIUM = "http-engine-medium";

    public static final String  HTTP_HIGH_CPU = "http-engine-high-cpu";

    public static final String  HTTP_HIGH_CPU_C4 = "http-engine-high-cpu-c4";

    public static final String  HTTP_HIGH_MEMORY = "http-engine-high-memory";

    public static final String  REALBROWSER_MEDIUM = "realbrowser-engine-medium";

    /**
     * Release checks go by HTTPS to this host, with no account credentials.
     */
    private static final String  PUBLIC_DISTRIBUTION_HOSTNAME = "peltanor-distribution.s3.amazonaws.com";

    //cached checker for the released installer, cleared by resetCachedResults()
    private static IUrlChecker  GLOBAL_LINUX_INSTALLER_URL_TESTER = null;

    /**
     * Development builds are checked in this bucket through S3 with the account's credentials.
     */
    private static final String  S3_DISTRIBUTION_BUCKET = "peltanor-distribution";
    private static final AmazonRegion  S3_DISTRIBUTION_BUCKET_REGION = AmazonRegion.AZ_REGION_US;

    private UserDataEngines () {
        //not instantiable
    }


    /**
     *  Return a handle to an Amazon's user data file within the user data configuration directory.
     *
     *  @param  filename    file name within the user data configuration directory (if null, then null is returned)
     *  @return handle to resource
     */
    public static  File  getUserDataConfigurationFile(String  filename) {
        if( filename == null ) { return null; }
        // Only this file's name is used later: getUserDataFor() loads a classpath resource of that
        // name, not this file.
        return  new File( SystemProperties.getConfigFile("ec2-user-data"),  filename );
    }


    /**
     *  Receive an engine type (see static members) and produce a new configuration object
     *  for the same, or null if there is no AMI for the account's region.  It is up to the
     *  calling user to successfully register this configuration with an account.
     *
     */
    public static AmazonAMICloudMachineLaunchRecipe  getUserDataEngine(
        String          key,
        AmazonConfiguration  account
    )
    {
        try {
            // The key becomes the resource name, e.g. "http-engine-tiny" gives
            // "/config/ec2-user-data/http-engine-tiny.json".
            String  configResource = "/config/ec2-user-data/" + key + ".json";
            JSONObject  config = new JSONObject(
                FileUtilities.loadTextResource( UserDataEngines.class, configResource )
            );

            AmazonAMICloudMachineLaunchRecipe  result = new AmazonAMICloudMachineLaunchRecipe(
                account.getInternalId()
            );
            result.setName(  config.getString("name") );
            result.setInstanceType(  config.getString("instance-type")  );

	        // A missing "amis" object or a missing entry for the region returns null; any other
	        // missing field throws below.
	        try {
                result.setId(  config.getJSONObject("amis").getString(  account.getRegion().getAWSRegionIdentifier() )  );
            }
            catch (JSONException exception) {
                // this means we don't have an AMI for this region
                return null;
            }
            result.setTestcaseType(  new TestcaseType(
                                         config.getString("testcase-type")
                                     )  );

            result.setUserData(  getUserDataConfigurationFile(config.getString("user-data"))  );

            return  result;
        }
        catch (IOException  e) {
            Debug.log.out(  "Failed to load user data engine launch recipes - ", e  );
            // I/O failures are wrapped unchecked, so a caller building the full list stops at the
            // first bad file.
            throw  new RuntimeException(  "Problem with disk access, probably whie loading EC2 user data configuration - ", e  );
        }
        catch(JSONException  je) {
            throw  new RuntimeException(  "Invalid syntax in user data configuration file - ", je  );
        }
    }


    /**
     *  Serve up a ready-to-use application stack user data specification for the supplied Amazon config,
     *  with the installer URL filled in.
     *
     */
    public static byte[]  getUserDataFor (
        AmazonAMICloudMachineLaunchRecipe  ami,
        AmazonConnection                   connection
    )
    throws IOException
    {
        // This runs the installer checks on every call and throws NoSuchElementException when no
        // installer is found.
        URL installer_url = findInstallerUrl( connection.getAccount() );

        File  userDataFile = ami.getUserData();
        // Only the file name is kept, and it is resolved from the classpath.
        String  userDataResource = "/config/ec2-user-data/" + userDataFile.getName();

        String  result = FileUtilities.loadTextResource( UserDataEngines.class, userDataResource );
        // Every occurrence of the placeholder is replaced as literal text, not as a pattern.
        result = result.replace(  "$INSTALLER_URL",  installer_url.toExternalForm()  );

        return  result.getBytes( "utf-8" );
    }//end getUserDataFor()


    /**
     *  Prepare a list of all known user data engine configurations as applicable
     *  to the specified Amazon account.
     *
     */
    public static List<AmazonAMICloudMachineLaunchRecipe>  getUserDataEngines (AmazonConfiguration  _account) {
        ArrayList<AmazonAMICloudMachineLaunchRecipe>  result = new ArrayList<>();

        // This order sets the order of the returned list; types with no AMI for the region are
        // left out.
        String[]  instance_sizes = {
            UserDataEngines.HTTP_MEDIUM,
            UserDataEngines.HTTP_TINY,
            UserDataEngines.HTTP_HIGH_CPU,
            UserDataEngines.HTTP_HIGH_CPU_C4,
            UserDataEngines.HTTP_HIGH_MEMORY,
            UserDataEngines.REALBROWSER_MEDIUM
        };

        for(String  size : instance_sizes) {
            AmazonAMICloudMachineLaunchRecipe  engine = getUserDataEngine( size, _account );

	        if (engine != null) {
	            result.add( engine );
            }
        }

        return  result;
    }//end getUserDataEngines()


    /**
     *  This class caches some results that could change over time.
     *  This clears those cached results.
     */
    public static synchronized void  resetCachedResults() {
        // The next findInstallerUrl() then builds a fresh checker, so the release check runs
        // again.
        GLOBAL_LINUX_INSTALLER_URL_TESTER = null;
    }


    /**
     *  Look for an installer first at publicly available distribution site,
     *  then in local dev bucket.
     */
    private static URL  findInstallerUrl (AmazonConfiguration  config)
    throws NoSuchElementException
    {
        IUrlChecker  release_checker = getGlobalLinuxReleasedInstallerTester();
        IUrlChecker.CheckResult  release_check = release_checker.check();
        if( release_check == IUrlChecker.CheckResult.PRESENT ) {
            return  release_checker.getUrl();
        }

        //hang onto this in case it's the only thing we can return
        LinkedList<URL>  possible_urls = new LinkedList<>();
        // An UNKNOWN release result is kept as a fallback, and MISSING is not; a present
        // development build still wins over it.
        if( release_check == IUrlChecker.CheckResult.UNKNOWN ) {
            possible_urls.add(  release_checker.getUrl()  );
        }

        //try s3 development upload area
        try {
            IUrlChecker  dev_checker = new S3UrlChecker(
                config,
                S3_DISTRIBUTION_BUCKET,
                S3_DISTRIBUTION_BUCKET_REGION,
                "development/" + getInstallerFileName()
            );

            IUrlChecker.CheckResult  dev_check = dev_checker.check();
            // An UNKNOWN development result is never added as a fallback; only the release URL can
            // be.
            switch( dev_check ) {
                case PRESENT :
                    return  dev_checker.getUrl();

                case MISSING :
                    //no handling required
                    break;

                default :
                    //no handling required
            }

        }
        catch( RuntimeException  re ) {
            Debug.log.out(  "UserDataEngines.findInstallerUrl() - error testing for development build:", re );
        }

        // This point is reached only when the release check said MISSING and no development build
        // was found.
        if( possible_urls.isEmpty() == true ) {
            throw  new NoSuchElementException(
                          "No available remote Load Engine installers for version " + SystemProperties.getInstance().getSoftwareVersion() +
                          " (looking for " + getInstallerFileName() + ")"
                      );
        }
        return  possible_urls.getFirst();
    }//end findInstallerUrl()


    private static String  getInstallerFileName () {
        // For software version X this gives "wploadengine-x64_X.tar.gz".
        return  "wploadengine-x64_" + SystemProperties.getInstance().getSoftwareVersion().toString() + ".tar.gz";
    }


    /**
     *  Lazily creates the cached checker for the released installer.
     */
    private static synchronized IUrlChecker  getGlobalLinuxReleasedInstallerTester() {
        // Synchronized so only one checker is created; its URL keeps the version current at
        // creation until resetCachedResults().
        if( GLOBAL_LINUX_INSTALLER_URL_TESTER == null ) {
            try {
                URL  url = new URL(
                    "https",
                    PUBLIC_DISTRIBUTION_HOSTNAME,
                    "/release/" + getInstallerFileName()
                );
                GLOBAL_LINUX_INSTALLER_URL_TESTER = new CachingUrlChecker(  new UrlChecker( url )  );
            }
            catch( MalformedURLException  mue ) {
                throw  new RuntimeException( mue );
            }
        }

        return  GLOBAL_LINUX_INSTALLER_URL_TESTER;
    }//end getGlobalLinuxReleasedInstallerTester()

}//end  com.aldelix.trainer.controller.engines.amazon.UserDataEngines
