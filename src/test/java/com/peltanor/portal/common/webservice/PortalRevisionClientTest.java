package com.peltanor.portal.common.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The revision client sends each call as a JSON MethodCall and reads the answer by the declared
 * return type of the called method.
 */
public class PortalRevisionClientTest
{
    /** Answers every request with the given content and remembers the last request. */
    static class CannedTransport implements RequestTransport
    {
        CannedTransport(String content_type, String content)
        {
            _content_type = content_type;
            _content = content;
        }

        public Response sendRequest(Request request)
        {
            _last = request;
            Response response = new Response();
            response._status = 200;
            response._content_type = _content_type;
            response._content = _content.getBytes();
            return response;
        }

        final String _content_type;
        final String _content;
        Request _last;
    }

    @Test
    public void callIsSentAsMethodCallAndTypedAnswerIsRead() throws Exception
    {
        CannedTransport transport = new CannedTransport("application/json", "[3,4000000000]");
        List<Long> ids = PortalRevisionClient.create(transport).getDatastoreRevisionIdsSince(12L);

        // the elements are Longs as the interface declares, not Integers
        assertEquals(Arrays.asList(3L, 4000000000L), ids);
        assertTrue(ids.get(0) instanceof Long);

        JsonNode call = new ObjectMapper().readTree(transport._last._content);
        assertEquals(MethodCall.TARGET_PORTAL_SERVICE, call.get("_target").asText());
        assertEquals("getDatastoreRevisionIdsSince", call.get("_method_name").asText());
        assertEquals(12L, call.get("_parameters").get(0).get(1).asLong());
    }

    @Test
    public void answersOfOtherKinds() throws Exception
    {
        assertTrue(PortalRevisionClient.create(new CannedTransport("application/json", "true")).login("u", "p"));
        assertArrayEquals(new byte[] {1, 2},
            PortalRevisionClient.create(new CannedTransport("application/json", "\"AQI=\"")).getRevision(5L));

        try
        {
            PortalRevisionClient.create(new CannedTransport("application/message", "{\"message\":\"no such revision\"}")).getRevision(5L);
            fail("a service error must be thrown");
        }
        catch (ClientException e)
        {
            assertEquals("no such revision", e.getMessage());
        }

        try
        {
            PortalRevisionClient.create(new RequestTransport()
            {
                public Response sendRequest(Request request) throws IOException
                {
                    throw new IOException("refused");
                }
            }).isRevisionExists(1L);
            fail("a transport failure must be thrown");
        }
        catch (ClientException e)
        {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void errorStatusWithoutReasonPhraseIsAnError() throws Exception
    {
        // a portal that answers every call with "500" and no reason phrase
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread answering = new Thread(() -> {
            try (Socket socket = server.accept())
            {
                InputStream in = socket.getInputStream();
                String head = "";
                int c;
                while (!head.endsWith("\r\n\r\n") && (c = in.read()) >= 0)
                    head += (char) c;
                int length = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                in.readNBytes(length);
                socket.getOutputStream().write(("HTTP/1.1 500\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            catch (IOException e)
            {
                // the client side reports the failure
            }
        });
        answering.start();
        try
        {
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/portal");
            PortalRevisionClient.create(new JavaHttpTransport(url)).getDatastoreRevisionIdsSince(0L);
            fail("a failed call must be thrown");
        }
        catch (ClientException e)
        {
            // the call failed, as the portal said
        }
        finally
        {
            answering.join(10000);
            server.close();
        }
    }
}
