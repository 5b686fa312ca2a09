package com.dalvinia.realbrowsers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.realbrowsers.recording.CdpHttpTransactionConverter;
import com.dalvinia.realbrowsers.recording.ChromeExtensionConnectionMonitor;

import java.nio.charset.StandardCharsets;

/**
 * Handler for HTTP transactions recorded by the browser extension.
 * 
 * This handler receives HTTP request/response transactions as JSON, converts them to the internal HttpTransaction
 * format with CdpHttpTransactionConverter and passes them to the Recorder.
 *
 * Event format: JSON object (see CdpHttpTransactionConverter for full structure), of which this handler reads:
 * - type: "httpTransaction" for an HTTP transaction, or "webSocketWarning" for a WebSocket warning
 * - url: WebSocket URL (for "webSocketWarning" events)
 * - timing.startTime: transaction start timestamp
 * - timing.duration: transaction duration in ms
 */
public class BrowserHttpTransactionHandler implements RealBrowserMessageHandler
{
   /**
    * Process HTTP transaction event from the browser extension.
    * The path parameter is ignored - transaction data is in the request body.
    *
    * @param path ignored
    * @param data JSON-encoded HTTP transaction data from the browser extension
    * @return Response indicating success or failure
    */
   @Override
   public RBIMessageResponse processEvent(String path, String data)
   {
      // Replies starting "OK" mean the event was accepted or deliberately ignored; "FAIL" marks
      // bad input or a processing error.
      Debug.log.out("═══ [HTTP-TXN-HANDLER] processEvent Called ═══");

      // Log event details
      Debug.log.out("[HTTP-TXN] Data length: " + (data != null ? data.length() : 0) + " characters");

      // Validate input
      if (data == null || data.isEmpty())
      {
	 Debug.log.out("[HTTP-TXN] ✗ REJECTED - Empty data");
	 Debug.log.out("BrowserHttpTransactionHandler.processEvent() - received empty data.");
	 return new RBIMessageResponse("FAIL: Empty transaction data received.");
      }

      // Validate event type - only process httpTransaction events
      try
      {
	 ObjectMapper mapper = new ObjectMapper();
	 JsonNode rootNode = mapper.readTree(data);

	 // A missing "type" reads as "", which falls through to the ignored case below.
	 String parsedEventType = rootNode.path("type").asText("");
	 Debug.log.out("[HTTP-TXN] Event type: " + parsedEventType);

	 // Handle WebSocket warnings
	 if ("webSocketWarning".equals(parsedEventType))
	 {
	    // WebSocket warnings are handled before the recording check, so they are reported even
	    // when not recording.
	    String url = rootNode.path("url").asText("unknown");

	    // Log prominent warnings
	    System.out.println("WARNING: Application is using WebSockets (URL: " + url + ")");
	    System.out.println("WARNING: WebSocket traffic is NOT recorded. The test case may be incomplete.");

	    // Also log to debug
	    Debug.log.out("[HTTP-TXN] WebSocket warning - URL: " + url);

	    return new RBIMessageResponse("OK: WebSocket warning logged.");
	 }

	 // Any other event type gets an OK reply, not FAIL.
	 if (!"httpTransaction".equals(parsedEventType))
	 {
	    Debug.log.out("[HTTP-TXN] ✗ REJECTED - Not httpTransaction (got: " + parsedEventType + ")");
	    Debug.log.out("BrowserHttpTransactionHandler.processEvent() - ignoring non-HTTP transaction event: " + parsedEventType);
	    return new RBIMessageResponse("OK: Ignored, not an HTTP transaction event.");
	 }

	 Debug.log.out("[HTTP-TXN] ✓ Event type validated - IS httpTransaction");
      }
      catch (Exception e)
      {
	 // Only input that cannot be parsed as JSON at all lands here.
	 Debug.log.out("[HTTP-TXN] ✗ REJECTED - JSON parse error");
	 Debug.log.out("BrowserHttpTransactionHandler.processEvent() - failed to parse event type: ", e);
	 return new RBIMessageResponse("FAIL: Invalid JSON format.");
      }

      // Check recorder state
      Recorder recorder = Recorder.getInstance();
      // Events other than HTTP transactions have already returned, so only those reach the
      // Recorder.
      boolean isRecording = recorder.getRecording();
      Debug.log.out("[HTTP-TXN] Recorder state - recording: " + isRecording);

      if (!isRecording)
      {
	 Debug.log.out("[HTTP-TXN] ✗ REJECTED - Recorder not in recording state");
	 return new RBIMessageResponse("OK: Ignored, not recording.");
      }

      Debug.log.out("[HTTP-TXN] ✓ Recorder is recording - processing transaction");

      try
      {
	 // Extract timestamp from event data before conversion
	 ObjectMapper mapper = new ObjectMapper();
	 // Parsed a second time because the tree from the type check is scoped to that block.
	 JsonNode rootNode = mapper.readTree(data);
	 // A missing startTime falls back to the current time, stamping the transaction on arrival.
	 long eventTimestamp = rootNode.path("timing").path("startTime").asLong(System.currentTimeMillis());
	 Debug.log.out("[HTTP-TXN] Transaction start timestamp: " + eventTimestamp);
	 // The duration is only logged, never passed on.
	 Debug.log.out("[HTTP-TXN] Transaction duration: " + rootNode.path("timing").path("duration").asLong(0) + " ms");
	 
	 // Convert CDP JSON format to HttpTransaction object
	 Debug.log.out("[HTTP-TXN] Converting CDP JSON to HttpTransaction...");
	 HttpTransaction transaction = CdpHttpTransactionConverter.convert(data);

	 // A null from the converter is answered with FAIL.
	 if (transaction == null)
	 {
	    Debug.log.out("[HTTP-TXN] ✗ CONVERSION FAILED - CdpHttpTransactionConverter returned null");
	    Debug.log.out("BrowserHttpTransactionHandler.processEvent() - failed to convert JSON to HttpTransaction.");
	    return new RBIMessageResponse("FAIL: Transaction data could not be parsed.");
	 }

	 Debug.log.out("[HTTP-TXN] ✓ Conversion successful");
	 Debug.log.out("[HTTP-TXN] Transaction URL: " + (transaction.getRequest() != null ? 
	    transaction.getRequest().getRequestLine().getUrl() : "null"));

	 // Validate that the transaction has a hostname before processing
	 // This prevents creating blank server entries in the test case
	 String hostname = transaction.getRequest().getRecordedHostname();
	 // A blank hostname gets OK rather than FAIL, so the extension does not treat it as an error.
	 if (hostname == null || hostname.trim().isEmpty())
	 {
	    Debug.log.out("[HTTP-TXN] ✗ REJECTED - Transaction has no hostname (would create blank server entry)");
	    return new RBIMessageResponse("OK: Ignored, no valid hostname.");
	 }

	 // Log response details for debugging
	 if (transaction.getResponse() != null)
	 {
	    Debug.log.out("[HTTP-TXN] Response status: " + transaction.getResponse().getStatusLine());
	    MessageBody responseBody = transaction.getResponse().getBody();
	    if (responseBody != null && responseBody.peekBytes() != null)
	    {
	       // The 100-byte cut may split a multi-byte UTF-8 character; it affects only this log
	       // line.
	       byte[] bodyBytes = responseBody.peekBytes();
	       Debug.log.out("[HTTP-TXN] Response body size: " + bodyBytes.length + " bytes");
	       Debug.log.out("[HTTP-TXN] Response body preview (first 100 bytes): " + 
		  new String(bodyBytes, 0, Math.min(100, bodyBytes.length), StandardCharsets.UTF_8));
	    }
	    else
	    {
	       Debug.log.out("[HTTP-TXN] \u26a0\ufe0f WARNING: Response body is NULL!");
	    }
	 }
	 else
	 {
	    Debug.log.out("[HTTP-TXN] \u26a0\ufe0f WARNING: Response object is NULL!");
	 }

	 // Pass to Recorder with the browser-provided timestamp
	 Debug.log.out("[HTTP-TXN] Calling recorder.processBrowserTransaction() with timestamp " + eventTimestamp + "...");
	 // Connection activity below is recorded only after this hand-off succeeds; rejected or failed
	 // events do not count.
	 recorder.processBrowserTransaction(transaction, eventTimestamp);

	 // Record activity for connection monitoring
	 ChromeExtensionConnectionMonitor.getInstance().recordActivity();

	 Debug.log.out("[HTTP-TXN] ✓✓✓ SUCCESS - Transaction processed and added to testcase!");
	 Debug.log.out("═══════════════════════════════════════");
	 return new RBIMessageResponse("OK");
      }
      catch (Exception e)
      {
	 Debug.log.out("[HTTP-TXN] ✗✗✗ EXCEPTION during processing");
	 Debug.log.out("BrowserHttpTransactionHandler.processEvent() - exception processing transaction: ", e);
	 // data is non-null here because empty input returned earlier.
	 Debug.log.out("BrowserHttpTransactionHandler.processEvent() - JSON data length: " + data.length() + " characters");
	 // At most 500 characters of the payload go to the log.
	 Debug.log.out("BrowserHttpTransactionHandler.processEvent() - First 500 chars: " + 
	    (data.length() > 500 ? data.substring(0, 500) : data));
	 Debug.log.out("═══════════════════════════════════════");
	 return new RBIMessageResponse("FAIL: Exception processing transaction: " + e.getMessage());
      }
   }
}
