/*
 * Builds HTTP responses that a proxy returns itself for a fixed set of diagnostic URLs, each
 * paired with its URL in a UrlIntercept. The URLs and page sources come from SystemProperties.
 * Each getter creates its intercept on its first call and caches it in a static field. If anything
 * in that step throws, the getter caches a placeholder page carrying the error message instead.
 * getAllBrowserIntercepts gathers all nine and, when an alternate website host is configured, also
 * adds a copy of each whose URL names the main host. Response bodies pass through the
 * assembleResponse overloads, which go from file to bytes or from text to bytes and then to one
 * fixed set of headers; a missing file gets a built-in image response, and a read error gets an
 * HTML error page.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which defines all of the diagnostic URLs we respond to.
 */
public abstract class BrowserLaunchIntercept
{
    /**
     * Each field stays null until its getter is first called and is reused afterwards, including
     * when it holds a placeholder.
     */
    private static UrlIntercept BROWSER_SPLASH_INTERCEPT;
    private static UrlIntercept BROWSER_RENDER_TEST_INTERCEPT;
    private static UrlIntercept BROWSER_SECURE_SPLASH_INTERCEPT;
    private static UrlIntercept EMBEDDED_BROWSER_INIT_INTERCEPT;
    private static UrlIntercept COMMON_JAVASCRIPT_INTERCEPT;
    private static UrlIntercept SECURE_COMMON_JAVASCRIPT_INTERCEPT;
    private static UrlIntercept LOCALHOST_INTERCEPT;
    private static UrlIntercept LOOPBACK_INTERCEPT;
    private static UrlIntercept LOCALHOST_FAIL_GIF;

    public static UrlIntercept getBrowserSplashIntercept()
    {
        // The catch covers failures in SystemProperties lookups as well as in building the
        // response, so a bad setting gives a placeholder rather than an exception.
        if ( BROWSER_SPLASH_INTERCEPT == null )
            {try{BROWSER_SPLASH_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticPageURL(), assembleResponse( SystemProperties.getInstance().getProxySuccessPage() ), Integer.MAX_VALUE );} catch(Exception e){BROWSER_SPLASH_INTERCEPT=createDefaultIntercept("browser_splash",e);}}
        return BROWSER_SPLASH_INTERCEPT;
    }

    public static UrlIntercept getBrowserRenderTestIntercept()
    {
        // The render-test URL is answered with the same proxy success page as the splash URL.
        if ( BROWSER_RENDER_TEST_INTERCEPT == null )
            {try{BROWSER_RENDER_TEST_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticRenderTestURL(), assembleResponse( SystemProperties.getInstance().getProxySuccessPage() ), Integer.MAX_VALUE );} catch(Exception e){BROWSER_RENDER_TEST_INTERCEPT=createDefaultIntercept("browser_render_test",e);}}
        return BROWSER_RENDER_TEST_INTERCEPT;
    }

    public static UrlIntercept getBrowserSecureSplashIntercept()
    {
        // The secure splash uses the SSL success page instead of the plain one.
        if ( BROWSER_SECURE_SPLASH_INTERCEPT == null )
            {try{BROWSER_SECURE_SPLASH_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticPageSecureURL(), assembleResponse( SystemProperties.getInstance().getSslProxySuccessPage() ), Integer.MAX_VALUE );} catch(Exception e){BROWSER_SECURE_SPLASH_INTERCEPT=createDefaultIntercept("browser_secure_splash",e);}}
        return BROWSER_SECURE_SPLASH_INTERCEPT;
    }

    public static UrlIntercept getEmbeddedBrowserInitIntercept()
    {
        if ( EMBEDDED_BROWSER_INIT_INTERCEPT== null )
            {try{EMBEDDED_BROWSER_INIT_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getEmbeddedBrowserInitPageURL(), assembleResponse( SystemProperties.getInstance().getEmbeddedBrowserInitPage() ), Integer.MAX_VALUE );} catch(Exception e){EMBEDDED_BROWSER_INIT_INTERCEPT=createDefaultIntercept("embedded_browser_init",e);}}
        return EMBEDDED_BROWSER_INIT_INTERCEPT;
    }

    public static UrlIntercept getCommonJavascriptIntercept()
    {
        // The body is generated rather than read as-is: assembleCommonJavascript puts a hostname()
        // function in front of the common script.
        if ( COMMON_JAVASCRIPT_INTERCEPT == null )
            {try{COMMON_JAVASCRIPT_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticJSCommonURL(), assembleCommonJavascript(), Integer.MAX_VALUE );} catch(Exception e){COMMON_JAVASCRIPT_INTERCEPT=createDefaultIntercept("common_javascript",e);}}
        return COMMON_JAVASCRIPT_INTERCEPT;
    }

    public static UrlIntercept getSecureCommonJavascriptIntercept()
    {
        // This builds its own copy of the script, so the local host name is looked up again for
        // it.
        if ( SECURE_COMMON_JAVASCRIPT_INTERCEPT == null )
            {try{SECURE_COMMON_JAVASCRIPT_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticJSCommonSecureURL(), assembleCommonJavascript(), Integer.MAX_VALUE );} catch(Exception e){SECURE_COMMON_JAVASCRIPT_INTERCEPT=createDefaultIntercept("secure_common_javascript",e);}}
        return SECURE_COMMON_JAVASCRIPT_INTERCEPT;
    }


    public static UrlIntercept getLocalhostIntercept()
    {
        // The localhost and loopback URLs are answered with the same success image.
        if ( LOCALHOST_INTERCEPT == null )
            {try{LOCALHOST_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticLocalhostURL(), assembleResponse( SystemProperties.getInstance().getLocalhostSuccessGif() ), Integer.MAX_VALUE );} catch(Exception e){LOCALHOST_INTERCEPT=createDefaultIntercept("localhost",e);}}
        return LOCALHOST_INTERCEPT;
    }

    public static UrlIntercept getLoopbackIntercept()
    {
        if ( LOOPBACK_INTERCEPT == null )
            {try{LOOPBACK_INTERCEPT = new UrlIntercept( SystemProperties.getInstance().getDiagnosticLoopbackURL(), assembleResponse( SystemProperties.getInstance().getLocalhostSuccessGif() ), Integer.MAX_VALUE );} catch(Exception e){LOOPBACK_INTERCEPT=createDefaultIntercept("loopback",e);}}
        return LOOPBACK_INTERCEPT;
    }

    public static UrlIntercept getLocalhostFailGif()
    {
        if ( LOCALHOST_FAIL_GIF == null )
            {try{LOCALHOST_FAIL_GIF = new UrlIntercept( SystemProperties.getInstance().getDiagnosticLocalhostFailURL(), assembleResponse( SystemProperties.getInstance().getLocalhostFailGif() ), Integer.MAX_VALUE );} catch(Exception e){LOCALHOST_FAIL_GIF=createDefaultIntercept("localhost_fail",e);}}
        return LOCALHOST_FAIL_GIF;
    }

    /**
     * Create a default intercept when initialization fails.
     * 
     * @param name the name of the intercept
     * @param error the exception that caused the failure
     * @return a default UrlIntercept whose page shows the error message
     */
    private static UrlIntercept createDefaultIntercept( String name, Exception error )
    {
        String defaultUrl = "http://localhost:9999/default_" + name;
        String defaultContent = "<html><body>" +
            "<p>Default intercept for " + name + "</p>" +
            "<p>Initialization error: " + error.getMessage() + "</p>" +
            "</body></html>";
        // getBytes() uses the platform default charset.
        HttpResponse defaultResponse = HttpResponseFactory.createOkBody( defaultContent.getBytes() );
        return new UrlIntercept( defaultUrl, defaultResponse, Integer.MAX_VALUE );
    }

    /**
     * Get all of the browser intercepts we know about, including copies for the alternate website host.
     */
    public static List<UrlIntercept> getAllBrowserIntercepts()
    {
        // A new list is made on each call, but the intercepts in it are the cached instances.
        List<UrlIntercept> intercepts = new ArrayList<UrlIntercept>();
        addBrowserIntercept( getBrowserSplashIntercept(), intercepts );
        addBrowserIntercept( getBrowserRenderTestIntercept(), intercepts );
        addBrowserIntercept( getBrowserSecureSplashIntercept(), intercepts );
        addBrowserIntercept( getEmbeddedBrowserInitIntercept(), intercepts );
        addBrowserIntercept( getCommonJavascriptIntercept(), intercepts );
        addBrowserIntercept( getSecureCommonJavascriptIntercept(), intercepts );
        addBrowserIntercept( getLocalhostIntercept(), intercepts );
        addBrowserIntercept( getLoopbackIntercept(), intercepts );
        addBrowserIntercept( getLocalhostFailGif(), intercepts );
        return intercepts;
    }


    private static void addBrowserIntercept( UrlIntercept intercept, List<? super UrlIntercept> results )
    {
        // The original intercept is always added first; the alternate-host copy, if any, follows
        // it directly.
        results.add( intercept );
        SystemProperties props = SystemProperties.getInstance();
        String diaghost = props.getWebsiteHost();
        String althost = props.getAlternateWebsiteHost();
        // No copy is made when there is no alternate host or when it equals the main host.
        if ( ( althost == null ) || ( althost.equals( diaghost ) ) )
            return;

        String url = intercept.getUrl();
        String difftest = "://" + diaghost;
        int diagstart = url.indexOf( difftest );
        if ( diagstart < 0 )
            return;

        StringBuilder alturl = new StringBuilder( url );
        alturl.replace( diagstart, diagstart + difftest.length(), "://" + althost );
        // The copy shares the original's response object.
        results.add( new UrlIntercept( alturl.toString(), intercept.getResponseOnIntercept(), Integer.MAX_VALUE ) );
    }

    private static HttpResponse assembleCommonJavascript()
    {
        try
        {
            String hostname_snippet;
            // getLocalHost can throw UnknownHostException, a subclass of IOException, so it
            // reaches the same catch as a failed script read.
            InetAddress host = InetAddress.getLocalHost();
            // This defines a JavaScript hostname() function that returns the local machine name
            // and is placed ahead of the common script file's text.
            hostname_snippet = "function hostname() { return \"" + host.getHostName() + "\"; }\n";

            return assembleResponse( hostname_snippet +
                FileUtilities.loadTextFile( SystemProperties.getInstance().getCommonJavascript() ) );
        }
        catch ( IOException e )
        {
            // Any failure replaces the whole script with the HTML error page from unable.
            return unable( e );
        }
    }

    private static HttpResponse assembleResponse( String text )
    {
        // Text is encoded with the platform default charset before the byte overload builds the
        // response.
        return assembleResponse( text.getBytes() );
    }

    /**
     * Assemble an HTTP response for a resource file with proper error handling.
     * If the file is null or does not exist, returns a default transparent GIF response
     * instead of failing. This ensures the proxy continues to function even if
     * resource files are missing.
     * 
     * @param f the resource file to load
     * @return an HttpResponse (either the file content or a default response)
     */
    private static HttpResponse assembleResponse( File f )
    {
        // A null or missing file gets the same built-in image response whatever resource was asked
        // for, and each case is logged with a warning.
        if ( f == null )
        {
            Debug.log.out( "WARNING: BrowserLaunchIntercept.assembleResponse() received null file - returning default response" );
            return createDefaultResourceResponse();
        }
        
        if ( !f.exists() )
        {
            Debug.log.out( "WARNING: Resource file not found: " + f.getAbsolutePath() + " - returning default response" );
            return createDefaultResourceResponse();
        }
        
        try
        {
            // The file is read whole as bytes and passed to the byte overload, so its content is
            // sent unchanged.
            return assembleResponse( FileUtilities.loadFile( f ) );
        }
        catch ( IOException e )
        {
            Debug.log.out( "ERROR: Failed to load resource file: " + f.getAbsolutePath(), e );
            return unable( e );
        }
    }

    private static HttpResponse assembleResponse( byte[] bytes )
    {
        // Every response built this way has status 200 and the version from
        // getVersionForInterceptResponses. Its headers are Proxy-Agent, Cache-Control no-cache and
        // Connection close, with no Content-Type.
        return new HttpResponse( StatusLine.createStatusLine( getVersionForInterceptResponses(), "200", "OK" ),
            new HeaderSet( new Header[]
                {
                    new Header( HeaderID.PROXY_AGENT, "Web Performance Analyzer" ),
                    new Header( HeaderID.CACHE_CONTROL, "no-cache" ),
                    new Header( HeaderID.CONNECTION, "close" ),
                        } ),
            new MessageBody( bytes )
            );
    }

    private static HttpResponse unable( IOException e )
    {
        // This also returns a 200 response, not an error status. Its HTML body includes the
        // exception's toString text and serves both file-load and script-assembly failures.
        return HttpResponseFactory.createOkBody( ( "<html><body>" +
            "<p>Recording Established.</p>" +
            "<p>Error loading recording splash screen:" +
            e +
            "</p>" +
            "</body></html>" ).getBytes() );
    }

    /**
     * Create a default transparent GIF response for cases when resource files
     * are not found or cannot be loaded. This provides a safe fallback that
     * prevents proxy failure while gracefully handling missing resources.
     * 
     * @return an HttpResponse containing a minimal transparent 1x1 GIF
     */
    private static HttpResponse createDefaultResourceResponse()
    {
        // Minimal 1x1 transparent GIF (43 bytes)
        // GIF89a header + logical screen descriptor + graphic control + transparent pixel
        byte[] transparentGif = new byte[]
        {
            // GIF89a signature
            (byte) 0x47, (byte) 0x49, (byte) 0x46, (byte) 0x38, (byte) 0x39, (byte) 0x61,
            // Logical screen width: 1, height: 1
            (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x00,
            // Packed fields, background color, pixel aspect ratio
            (byte) 0x80, (byte) 0x00, (byte) 0x00,
            // Global color table (2 colors: white, black)
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            // Graphic control extension
            (byte) 0x21, (byte) 0xF9, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            // Image descriptor
            (byte) 0x2C, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00,
            // Minimum code size
            (byte) 0x02,
            // Image data
            (byte) 0x02, (byte) 0x44, (byte) 0x01, (byte) 0x00,
            // Terminator
            (byte) 0x3B
        };
        
        // This uses the same status and headers as assembleResponse(byte[]), with an image/gif
        // Content-Type added.
        return new HttpResponse( 
            StatusLine.createStatusLine( getVersionForInterceptResponses(), "200", "OK" ),
            new HeaderSet( new Header[]
                {
                    new Header( HeaderID.PROXY_AGENT, "Web Performance Analyzer" ),
                    new Header( HeaderID.CONTENT_TYPE, "image/gif" ),
                    new Header( HeaderID.CACHE_CONTROL, "no-cache" ),
                    new Header( HeaderID.CONNECTION, "close" ),
                } ),
            new MessageBody( transparentGif )
        );
    }

    /**
     * @return the version to use for the responses to intercepts.
     */
    public static HttpVersion getVersionForInterceptResponses()
    {
        // This is the single source of the version for every response built here, including the
        // placeholder image.
        return HttpVersion.V10;
    }
}
