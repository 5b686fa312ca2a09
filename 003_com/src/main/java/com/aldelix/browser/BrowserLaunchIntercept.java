/*
 * Builds fixed HTTP responses for a set of diagnostic and embedded-browser URLs and exposes each
 * one as a proxy URL intercept. Each intercept is created once, in a static field, when the class
 * loads. It pairs a URL read from SystemProperties with a canned response made from a file or from
 * text. getAllBrowserIntercepts gathers them, and addBrowserIntercept also adds a copy under the
 * alternate website host when one is configured. Load failures never throw; they become an HTML
 * error page that is served in place of the content.
 */
package com.aldelix.browser;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.UrlIntercept;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members. SystemProperties is read during class initialization, so the values it
 * holds at that moment fix every intercept's URL and body for the life of the class.
 */
public abstract class BrowserLaunchIntercept {
    /* Url interceptions for loading each of our embedded page. */
    public static final UrlIntercept BROWSER_SPLASH_INTERCEPT = new UrlIntercept(
               SystemProperties.getInstance().getDiagnosticPageURL(),
               assembleResponse(SystemProperties.getInstance().getProxySuccessPage()),
               Integer.MAX_VALUE);

    public static final UrlIntercept BROWSER_SECURE_SPLASH_INTERCEPT = new UrlIntercept(
               SystemProperties.getInstance().getDiagnosticPageSecureURL(),
               assembleResponse(SystemProperties.getInstance().getSslProxySuccessPage()),
               Integer.MAX_VALUE);

    public static final UrlIntercept EMBEDDED_BROWSER_INIT_INTERCEPT = new UrlIntercept(
                   SystemProperties.getInstance().getEmbeddedBrowserInitPageURL(),
                   assembleResponse(SystemProperties.getInstance().getEmbeddedBrowserInitPage()),
                   Integer.MAX_VALUE);

    /**
     * assembleCommonJavascript runs once for this field and again for the secure one below, so the
     * script file is read twice and each copy gets its own response object.
     */
    public static final UrlIntercept COMMON_JAVASCRIPT_INTERCEPT = new UrlIntercept(
               SystemProperties.getInstance().getDiagnosticJSCommonURL(),
               assembleCommonJavascript(),
               Integer.MAX_VALUE);

    public static final UrlIntercept SECURE_COMMON_JAVASCRIPT_INTERCEPT = new UrlIntercept(
               SystemProperties.getInstance().getDiagnosticJSCommonSecureURL(),
               assembleCommonJavascript(),
               Integer.MAX_VALUE);

    public static final UrlIntercept LOCALHOST_INTERCEPT = new UrlIntercept(
                   SystemProperties.getInstance().getDiagnosticLocalhostURL(),
                   assembleResponse(SystemProperties.getInstance().getLocalhostSuccessGif()),
                   Integer.MAX_VALUE);

    /**
     * Uses the same success GIF file as LOCALHOST_INTERCEPT, but assembleResponse loads it again
     * into a separate response.
     */
    public static final UrlIntercept LOOPBACK_INTERCEPT = new UrlIntercept(
                   SystemProperties.getInstance().getDiagnosticLoopbackURL(),
                   assembleResponse(SystemProperties.getInstance().getLocalhostSuccessGif()),
                   Integer.MAX_VALUE);

    public static final UrlIntercept LOCALHOST_FAIL_GIF = new UrlIntercept(
                   SystemProperties.getInstance().getDiagnosticLocalhostFailURL(),
                   assembleResponse(SystemProperties.getInstance().getLocalhostFailGif()),
                   Integer.MAX_VALUE);

    /**
     * Returns a list of all browser url intercepts, including copies for the alternate hostname if one is set.
     */
    public static List<UrlIntercept> getAllBrowserIntercepts() {
    	List<UrlIntercept> intercepts = new ArrayList<UrlIntercept>();
    	
        // The list order follows these calls, and each alternate-host copy comes right after its
        // original.
        addBrowserIntercept(BROWSER_SPLASH_INTERCEPT, intercepts);
        addBrowserIntercept(BROWSER_SECURE_SPLASH_INTERCEPT, intercepts);
        addBrowserIntercept(EMBEDDED_BROWSER_INIT_INTERCEPT, intercepts);
        addBrowserIntercept(COMMON_JAVASCRIPT_INTERCEPT, intercepts);
        addBrowserIntercept(SECURE_COMMON_JAVASCRIPT_INTERCEPT, intercepts);
        addBrowserIntercept(LOCALHOST_INTERCEPT, intercepts);
        addBrowserIntercept(LOOPBACK_INTERCEPT, intercepts);
        addBrowserIntercept(LOCALHOST_FAIL_GIF, intercepts);
        
        return intercepts;
    }

    /**
     * Adds the intercept to the list and also a new intercept with an alternate hostname, if needed.
     */
    private static void addBrowserIntercept(UrlIntercept intercept, List<? super UrlIntercept> list) {
    	list.add(intercept);
    	
    	SystemProperties systemProps = SystemProperties.getInstance();
		String hostname = systemProps.getWebsiteHost();
		String alternateHostname = systemProps.getAlternateWebsiteHost();
    	// A missing alternate host, or one equal to the main host, would only duplicate the
    	// original intercept, so nothing more is added.
    	if (alternateHostname == null || alternateHostname.equals(hostname)) {
    		// No distinct alternate hostname, no extra intercept needed
    		return;
    	}
    	
    	String urlAsString = intercept.getUrl();
    	String pattern = "://" + hostname;
    	int offset = urlAsString.indexOf(pattern);
    	if (offset < 0) {
    		// If the URL does not start with the main host, only the original intercept is kept.
    		return; // Just in case we cant find the exact pattern
    	}
    	StringBuilder alternateUrlAsString = new StringBuilder(urlAsString);
    	alternateUrlAsString.replace(offset, offset + pattern.length(), "://" + alternateHostname);

		// Keep the same response object, we only have to change the URL.
		// Response objects may be shared across Intercepts
		UrlIntercept alternateIntercept = new UrlIntercept(alternateUrlAsString.toString(),
				intercept.getResponseOnIntercept(), Integer.MAX_VALUE);
		// The copy reuses the original's response object and also uses Integer.MAX_VALUE.
		list.add(alternateIntercept);
    }
    
    private static HttpResponse assembleCommonJavascript() {
        try {
			// getLocalHost can throw UnknownHostException, which is an IOException and is caught
			// below.
			InetAddress mcAddress = InetAddress.getLocalHost();
			// Prepends a JavaScript function that returns this machine's host name, resolved once
			// at class load, to the common script. For host "box1" the body begins with: function
			// hostname() { return "box1"; }
			String hostnameJavaScript = "function hostname() { return \"" + mcAddress.getHostName() + "\"; }" + "\n";
        	return assembleResponse(hostnameJavaScript + 
        							FileUtilities.loadTextFile(SystemProperties.getInstance().getCommonJavascript()));
		}
		catch (IOException e) {
			return unable(e);
		}
	}

    private static HttpResponse assembleResponse(String body) {
        // getBytes() with no argument encodes the text in the platform default charset.
        return assembleResponse(body.getBytes());
    }

    private static HttpResponse assembleResponse(File file) {
        try {
			return assembleResponse(FileUtilities.loadFile(file));
		}
		catch (IOException e) {
			return unable(e);
		}
    }

    private static HttpResponse assembleResponse(byte[] body) {
        // Every canned response is HTTP/1.0 200 OK with Proxy-Agent and Connection: close headers,
        // and no other headers are set here.
        return new HttpResponse(StatusLine.createStatusLine(HttpVersion.V10, "200", "OK"),
                                new HeaderSet(new Header[] { 
										                		new Header(HeaderID.PROXY_AGENT, "Web Performance Analyzer"),
										                		new Header(HeaderID.CONNECTION, "close") }),
                        new MessageBody(body));
    }
    
    private static HttpResponse unable(IOException e) {
    	// The error page embeds the exception's toString text, so the cause shows in the browser
    	// instead of the missing content.
    	byte[] body = ("<html><body><p>Recording Established.</p><p>Error loading recording splash screen:" +
    			e + "</p></body></html>").getBytes();
    	return HttpResponseFactory.createOkBody(body);
    }
}
