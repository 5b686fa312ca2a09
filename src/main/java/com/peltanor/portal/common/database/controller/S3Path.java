package com.peltanor.portal.common.database.controller;

import com.peltanor.portal.common.database.OrganizationInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>
 * Utility class to ease construction of paths into S3 buckets.
 * </p>
 * 
 */
public class S3Path
{
    // ===================================
    // Enums
    //
    
    public static enum Bucket
    {
        /**
         * The bucket used for all paths.
         */
        PELTANOR_OTS;
    }
    
    // ===================================
    // Methods
    //
    
    private S3Path(final String path_so_far)
    {
        // Instances are immutable. Every builder step returns a new S3Path, so a shared prefix can
        // be reused safely by several callers.
        _path_so_far = path_so_far;
    }
    
    /**
     * Begins to build a path into the given <i>bucket</i>.
     * 
     * @param bucket
     *            the bucket to work with
     * @return built path
     */
    public static S3Path bucket(final Bucket bucket)
    {
        // The argument is not read. Every path starts empty, and the bucket name comes from
        // getBucketName.
        return new S3Path("");
    }
    
    /**
     * Converts this into a URL. This presently assumes the "https" protocol.
     * 
     * @return <code>non-null</code>; matching URL
     */
    public URL asURL()
    {
        try
        {
            // The path is joined as is, without URL encoding.
            return new URL("https://" + getHostname() + "/" + _path_so_far);
        }
        catch (final MalformedURLException ex)
        {
            // Wrapped as unchecked so builder callers need no throws clause.
            throw new RuntimeException("can't build url for: " + _path_so_far);
        }
    }
    
    /**
     * Converts this to the actual key to be used in S3 operations. The main difference between this and <i>asURL()</i> is that this does not
     * use any of the prefixes present in a URL string.
     * 
     * @return <code>non-null</code>; an S3 <i>key</i>
     */
    public String asS3Key()
    {
        return _path_so_far;
    }
    
    /**
     * Adds an "org" element to the path.
     * 
     * @param orgId
     *            <code>non-null</code>; the org ID appearing subsequent to the "org" path element.
     * @return built path
     * @see #testConfig(String)
     */
    public S3Path org(final String orgId)
    {
        // Only an empty path may take an org element, so org must come first and a second org call
        // throws. For example, org("42") gives "org/42".
        if (!"".equals(_path_so_far))
        {
            throw new IllegalArgumentException("org must be first path element: " + _path_so_far);
        }
        
        return append(String.format("org/%s", orgId));
    }
    
    /**
     * Adds the org element to the path, deriving the org ID from the given <i>testConfiguration</i>.
     * 
     * @param testConfiguration
     *            <code>non-null</code>
     * @return built path
     * @see #org(String)
     * @see #testConfig(HeadlessControllerTestConfiguration)
     */
    public S3Path org(final HeadlessControllerTestConfiguration testConfiguration)
    {
        return org(testConfiguration.getOrgId());
    }
    
    /**
     * Adds a "test config" element to the path. The previous path element must be an <i>org</i> element; an exception will be raised
     * otherwise.
     * 
     * @param testConfig
     *            <code>non-null</code>; the ID for the test config being worked with
     * @return built path
     * @see #org(String)
     */
    public S3Path testConfig(final String testConfig)
    {
        // matches needs the whole path to be "org/" followed by one or more digits. So "org/42" is
        // accepted and gives "org/42/testconfig/7", while a non-numeric org id or any element
        // already appended, such as "org/42/results", throws.
        if (!_path_so_far.matches("org/\\d++"))
        {
            throw new IllegalArgumentException("test config must come immediately after org: " + _path_so_far);
        }
        
        return append(String.format("testconfig/%s", testConfig));
    }
    
    /**
     * Adds a "test config" element to the path, deriving the appropriate ID from the given <i>testConfig</i>.
     * 
     * @param testConfig
     *            <code>non-null</code>
     * @return built path
     */
    public S3Path testConfig(final HeadlessControllerTestConfiguration testConfig)
    {
        return testConfig(testConfig.getTestConfigId());
    }
    
    /**
     * Constructs the path to the org and test config ID directories.
     * 
     * @param testConfiguration
     *            <code>non-null</code>; the test configuration which determines the org and test config IDs to use
     * @return <code>non-null</code>; path to org and test config directory
     * @see #org(HeadlessControllerTestConfiguration)
     * @see #testConfig(HeadlessControllerTestConfiguration)
     */
    public static S3Path orgAndTestConfig(final HeadlessControllerTestConfiguration testConfiguration)
    {
        // The order matters: testConfig checks that the org element is the only one so far.
        return bucket(Bucket.PELTANOR_OTS).org(testConfiguration).testConfig(testConfiguration);
    }
    
    /**
     * Constructs a path to an org directory in the <b>default</b> bucket.
     * 
     * @param organizationInfo
     *            <code>non-null</code>
     * @return built path
     */
    public static S3Path org(final OrganizationInfo organizationInfo)
    {
        // Reads the public id field directly and formats it in decimal.
        return bucket(Bucket.PELTANOR_OTS).org(Long.toString(organizationInfo._id));
    }
    
    /**
     * Constructs a path into the <i>repository</i> referenced by the given <i>testConfig</i>.
     * 
     * @param testConfig
     *            <code>non-null</code>
     * @return built path
     * @see #orgAndTestConfig(HeadlessControllerTestConfiguration)
     */
    public static S3Path toSourceRepository(final HeadlessControllerTestConfiguration testConfig)
    {
        // The repository sits directly under the org and not under a test config, for example
        // "org/42/Demo6Example.wpt".
        return bucket(Bucket.PELTANOR_OTS).org(testConfig).append(testConfig.getRepositoryName());
    }
    
    /**
     * Constructs a path to a hypothetical source repository in the org and with the given <i>repositoryName</i>.
     * 
     * @param orgId
     *            <code>non-null</code>
     * @param repositoryName
     *            <code>non-null</code>
     */
    public static S3Path toSourceRepository(final String orgId, final String repositoryName)
    {
        return bucket(Bucket.PELTANOR_OTS).org(orgId).append(repositoryName);
    }
    
    /**
     * Creates a qualified path to the given <i>file</i> in the appropriate directory managed by the 
     * <i>testConfig</i>.
     * 
     * @param testConfig
     *            <code>non-null</code>
     * @param file
     *            <code>non-null</code>; presumably a <i>.wpt</i>,
     *            <i>.nmon</i>, or one of the other files residing in the test config directory
     * @return <code>non-null</code>; the path into the bucket for the <i>file</i>
     */
    public static S3Path toResultsRepository(final HeadlessControllerTestConfiguration testConfig,
        final File file)
    {
        // For example, "org/42/testconfig/7/results/run.wpt".
        return orgAndTestConfig(testConfig).results().append(file);
    }
    
    /**
     * Creates a qualified path to the given <i>file</i> in the appropriate directory managed by the
     * <i>organizationInfo</i>.
     * 
     * @param organizationInfo
     *            <code>non-null</code>
     * @param file
     *            <code>non-null</code>; presumably a <i>.wpt</i>,
     *            <i>.nmon</i>, or one of the other files residing in the test config directory
     * @return <code>non-null</code>; the path into the bucket for the <i>file</i>
     */
    public static S3Path toResultsRepository(final OrganizationInfo organizationInfo,
        final File file)
    {
        return org(organizationInfo).results().append(file);
    }
    
    /**
     * Creates a qualified path to the report residing in the directory managed by the 
     * <i>testConfig</i> and where <i>wptFile</i> would appear. The name of the report is derived from 
     * <i>wptFile</i>.
     * 
     * @param testConfig
     *            <code>non-null</code>
     * @param wptFile
     *            <code>non-null</code>; presumably the <i>.wpt</i>
     *            corresponding to the report, the basename of which will be used as the
     *            directory name for the report tree
     * @return <code>non-null</code>; the path into the bucket for the <i>file</i>
     */
    public static S3Path toReportDirectory(final HeadlessControllerTestConfiguration testConfig,
        final File wptFile)
    {
        // The name must contain ".wpt", or indexOf returns -1 and substring throws. Everything
        // from the first ".wpt" on is cut, so "run.wpt" gives ".../results/run" and "a.wpt.zip"
        // gives ".../results/a".
        return orgAndTestConfig(testConfig).results().append(
            wptFile.getName().substring(0, wptFile.getName().indexOf(".wpt")));
    }
    
    /**
     * Creates a qualified path to the report residing in the directory managed by the
     * <i>organizationInfo</i> and where <i>wptFile</i> would appear. The name of the report is derived from
     * <i>wptFile</i>.
     * 
     * @param organizationInfo
     *            <code>non-null</code>
     * @param wptFile
     *            <code>non-null</code>; presumably the <i>.wpt</i>
     *            corresponding to the report, the basename of which will be used as the
     *            directory name for the report tree
     * @return <code>non-null</code>; the path into the bucket for the <i>file</i>
     */
    public static S3Path toReportDirectory(final OrganizationInfo organizationInfo,
        final File wptFile)
    {
        return org(organizationInfo).results().append(
            wptFile.getName().substring(0, wptFile.getName().indexOf(".wpt")));
    }
    
    /**
     * Appends a <i>results</i> directory element to the path.
     * 
     * @return <code>non-null</code>; newly-appended path object
     * @see #append(String)
     */
    public S3Path results()
    {
        return append("results");
    }
    
    /**
     * Extends the path by delegating to <i>append(String)</i> using the file's name.
     * 
     * @param file
     *            <code>non-null</code>
     * @return built path
     * @see #append(String)
     * @throws NullPointerException
     *             if <i>file</i> is <code>null</code>
     */
    public S3Path append(final File file)
    {
        // Only the file name is used; any directory part of the file is dropped.
        return append(file.getName());
    }
    
    /**
     * Extends the path being constructed by introducing a new path component immediately after it.
     * 
     * @param nextPathElement
     *            <code>non-null, non-empty</code>
     * @return built path
     */
    public S3Path append(final String nextPathElement)
    {
        // This avoids a leading slash on the first element. Appending "" to an empty path leaves
        // it empty, so org is still allowed. Slashes inside an element are kept and add extra
        // levels.
        if ("".equals(_path_so_far))
        {
            return new S3Path(nextPathElement);
        }
        
        return new S3Path(_path_so_far + "/" + nextPathElement);
    }
    
    /**
     * Retrieves the name of the bucket to use at this time.
     * 
     * @return <code>non-null, non-empty</code>
     * @see #getHostname()
     */
    public String getBucketName()
    {
        return "peltanor-ots";
    }
    
    /**
     * Generates a host name consisting of the bucket's name plus the static string ".s3.amazonaws.com".
     * 
     * @return <code>non-null, non-empty</code>
     * @see #getBucketName()
     */
    public String getHostname()
    {
        // The bucket name is the first label of the host name.
        return getBucketName() + ".s3.amazonaws.com";
    }
    
    /**
     * Retrieves the final element of the path.
     * 
     * @return the last path element
     */
    public String last()
    {
        // split drops trailing empty strings. "org/42/results" gives "results", and an empty path
        // gives "".
        final String[] elements = _path_so_far.split("/");
        return elements[elements.length - 1];
    }
    
    @Override
    public String toString()
    {
        // Used for display; asS3Key returns the bare path without this prefix.
        return "s3://" + getBucketName() + "/" + _path_so_far;
    }
    
    // ===================================
    // Members
    //
    
    private final String _path_so_far;
}
