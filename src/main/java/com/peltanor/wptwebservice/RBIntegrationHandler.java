/*
 * Passes every request whose path starts with /rbi/ to the RealBrowserIntegration singleton,
 * sending the request body as a string, and writes back the bytes of the returned message. CORS
 * headers answer browser preflights, no-cache headers are added to each reply, and a null result
 * becomes a small JSON body saying recording is off. Detailed request logging is on only when the
 * RBI.debug property is set.
 */
package com.peltanor.wptwebservice;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RBIntegrationHandler extends AbstractHandler
{
    /**
     * Read once when the class loads, so changing the property later has no effect on a running
     * handler.
     */
    private static final boolean DEBUG_RBI = DebugProperties.getDebugState("RBI.debug");

    public RBIntegrationHandler()
    {
        super();
    }
    
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Other paths are left unhandled, so the next handler can answer them.
        if(target.startsWith("/rbi/"))
        {
            ByteArrayBuffer input_content;
            RBIMessageResponse result;
            byte[] content;

            // The body is read before the OPTIONS check, so preflight requests are read in full
            // too.
            input_content = StreamUtils.readFully(baseRequest.getInputStream());

            if (DEBUG_RBI) {
                Debug.log.out("═══ [RBI-JETTY] POST Request Received ═══");
                Debug.log.out("[RBI] Path: " + target);
                Debug.log.out("[RBI] Content-Type: " + baseRequest.getContentType());
                Debug.log.out("[RBI] Content-Length: " + baseRequest.getContentLength());
                Debug.log.out("[RBI] Character Encoding: " + baseRequest.getCharacterEncoding());

                int bodyLen = input_content != null ? input_content.getDataLength() : 0;
                Debug.log.out("[RBI] Body Length: " + (input_content != null ? bodyLen : "null") + " bytes");

                if (input_content != null && input_content.getDataLength() > 0) {
                    String bodyPreview = input_content.toString();
                    Debug.log.out("[RBI] Body Preview (first 200 chars): " +
                        bodyPreview.substring(0, Math.min(200, bodyPreview.length())));

                    // Check for Host header in the JSON body
                    if (bodyPreview.contains("\"headers\"")) {
                        // This is a plain text search of the preview, not a JSON parse. An index
                        // of 0 counts as not found, and only the first occurrence is shown.
                        int hostIndex = bodyPreview.indexOf("\"Host\"");
                        if (hostIndex > 0) {
                            String hostSnippet = bodyPreview.substring(hostIndex, Math.min(hostIndex + 100, bodyPreview.length()));
                            Debug.log.out("[RBI] Host header snippet: " + hostSnippet);
                        } else {
                            Debug.log.out("[RBI] *** WARNING: No 'Host' header found in JSON ***");
                        }
                    }
                } else {
                    Debug.log.out("[RBI] *** BODY IS EMPTY OR NULL ***");
                }
                Debug.log.out("═══════════════════════════════════════");
            }

            // Add CORS headers to allow requests from browser extensions and web pages
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
            response.setHeader("Access-Control-Allow-Headers", "Content-Type");

            // Handle OPTIONS preflight requests
            if("OPTIONS".equalsIgnoreCase(baseRequest.getMethod())) {
                response.setStatus(HttpServletResponse.SC_OK);
                baseRequest.setHandled(true);
                return;
            }

            // Pass the event to the real browser integration
            result = RealBrowserIntegration.getInstance().handleEvent(target, input_content.toString());

            response.setHeader("Expires", Long.toString(System.currentTimeMillis()));
            response.setHeader(HeaderID.CACHE_CONTROL.toString(), "no-cache");
            response.setHeader(HeaderID.PRAGMA.toString(), "no-cache");

            // Handle null result (e.g., when recording is stopped)
            if (result == null) {
                // A null result still gets a 200 with the body {"recording":false}, and the length
                // is set from the encoded bytes.
                response.setContentType("application/json");
                response.setStatus(HttpServletResponse.SC_OK);
                byte[] emptyResponse = "{\"recording\":false}".getBytes();
                response.setContentLength(emptyResponse.length);
                response.getOutputStream().write(emptyResponse);
                baseRequest.setHandled(true);
                return;
            }

            response.setContentType(result.getContentType());
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The whole message is buffered first so Content-Length is known. If writing
                // fails, the status becomes 500 and the body is empty.
                result.writeContent(baos);

                content = baos.toByteArray();
            }
            catch(Exception ex)
            {
                Debug.log.out("RBIntegrationHandler.handle()", ex);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                content = new byte[0];
            }

            response.setContentLength(content.length);

            try
            {
                // A failure while sending is only logged; the request is still marked handled
                // below.
                response.getOutputStream().write(content);
            }
            catch(Exception ex)
            {
                Debug.log.out("RBIntegrationHandler.handle()", ex);
            }
            
            baseRequest.setHandled(true);
        }
    }

}
