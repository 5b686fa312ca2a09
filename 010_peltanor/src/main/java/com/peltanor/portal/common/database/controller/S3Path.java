package com.peltanor.portal.common.database.controller;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class S3Path
{

    public enum Bucket
    {
        PELTANOR_OTS
    }

    private final String _path_so_far;

    private S3Path( String s )
    {
        _path_so_far = s;
    }

    public static S3Path bucket( Bucket bucket )
    {
        // Starts with an empty path whatever bucket is passed; org checks for this empty path.
        return new S3Path( "" );
    }

    public URL asURL()
    {
        try
        {
            return new URL( "https://" + getHostname() + "/" + _path_so_far );
        }
        catch ( MalformedURLException e )
        {
            throw new RuntimeException( "can't build url for: " + _path_so_far );
        }
    }

    public String asS3Key()
    {
        return _path_so_far;
    }

    public S3Path org( final String orgId )
    {
        if ( !"".equals( _path_so_far ) )
        {
            throw new IllegalArgumentException( "org must be first path element: " + _path_so_far );
        }
        return append( String.format( "org/%s", orgId ) );
    }

    public S3Path testConfig( final String testConfigId )
    {
        // The whole path must be org/ followed by digits, so a non-numeric org id, or any extra
        // element, makes this throw.
        if ( !_path_so_far.matches( "org/\\d++" ) )
        {
            throw new IllegalArgumentException( "test config must come immediately after org: " + _path_so_far );
        }
        return append( String.format( "testconfig/%s", testConfigId ) );
    }

    public static S3Path orgAndTestConfig( HeadlessControllerTestConfiguration configuration )
    {
        return bucket( Bucket.PELTANOR_OTS ).org( configuration.getOrgId() ).testConfig( configuration.getTestConfigId() );
    }

    public static S3Path toSourceRepository( HeadlessControllerTestConfiguration configuration )
    {
        return orgAndTestConfig( configuration ).append( configuration.getRepositoryName() );
    }

    public static S3Path toResultsRepository( HeadlessControllerTestConfiguration configuration, final File reportZip )
    {
        return orgAndTestConfig( configuration ).results().append( reportZip );
    }

    public static S3Path toReportDirectory( HeadlessControllerTestConfiguration configuration, final File reportZip )
    {
        // Cuts the file name at the first ".wpt", so "run1.wpt.zip" gives "run1". A name without
        // ".wpt" makes indexOf return -1 and substring throw.
        return orgAndTestConfig( configuration ).results().append( reportZip.getName().substring( 0, reportZip.getName().indexOf( ".wpt" ) ) );
    }

    public S3Path results()
    {
        return append( "results" );
    }

    public S3Path append( final File reportZip )
    {
        return append( reportZip.getName() );
    }

    public S3Path append( String string )
    {
        // An empty path takes the element as it is, so keys never start with a slash.
        if ( "".equals( _path_so_far ) )
        {
            return new S3Path( string );
        }
        return new S3Path( _path_so_far + "/" + string );
    }

    public String getBucketName()
    {
        return "example-results";
    }

    public String getHostname()
    {
        return getBucketName() + ".s3.amazonaws.com";
    }

    public String last()
    {
        // split drops trailing empty strings, so "a/b/" gives "b"; an empty path gives the single
        // element "".
        String[] ss = _path_so_far.split( "/" );
        return ss[ ss.length - 1 ];
    }

    @Override
    public String toString()
    {
        return "s3://" + getBucketName() + "/" + _path_so_far;
    }

}
