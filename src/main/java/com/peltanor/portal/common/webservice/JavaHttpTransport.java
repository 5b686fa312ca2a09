package com.peltanor.portal.common.webservice;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/******************************************************************************
This class is a request transport for making calls through Java's URLConnection
class.

*******************************************************************************/

public class JavaHttpTransport implements RequestTransport
{
	static SSLContext CONTEXT; 

	// not thread safe - if multiple client calls are made from different threads,
	// it's possible that we'll get one client's session and use that for another client
	// that having it's own session would be better
	private String _session_id = null;
	private URL _url;
	
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";

    static
	{
    	try
    	{
    		CONTEXT = SSLContext.getInstance("SSL");
    		CONTEXT.init(null, null, new SecureRandom()); 
    	}
    	catch (Exception e)
    	{
    		Debug.log.out("JavaHttpTransport.static intializer()", e);
    	}
	}

	public JavaHttpTransport(URL url)
	{
		_url = url;
	}

	@Override
	public Response sendRequest(Request req) throws IOException
	{
		req._url = _url.toString();

		HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
		if ((req._url.startsWith("https")) && (CONTEXT != null))
		{
			HttpsURLConnection https_connection = (HttpsURLConnection) connection;
			https_connection.setSSLSocketFactory(CONTEXT.getSocketFactory());
		}
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", req._content_type);
		connection.setRequestProperty("Content-Length", Integer.toString(req._content.length));
		if (_session_id != null)
		{
			connection.setRequestProperty("Cookie", SESSION_COOKIE_NAME + "=" + _session_id);
		}
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		// Send data
		OutputStream out = connection.getOutputStream();
		out.write(req._content);
		out.flush();
		out.close();

		// receive reply
		Response resp = new Response();
		resp._status = connection.getResponseCode();

		// pull out the session id
		int i = 1;
		while (true)
		{
			String header_key = connection.getHeaderFieldKey(i);
			if (header_key == null)
				break;
			if (header_key.equals("Set-Cookie"))
			{
				String cookie = connection.getHeaderField(i);
				if (cookie != null && cookie.startsWith(SESSION_COOKIE_NAME))
				{
					// next token is '='
					int session_end = cookie.indexOf(';', SESSION_COOKIE_NAME.length() + 1);
					if (session_end < 0)
						session_end = cookie.length();
					_session_id = cookie.substring(SESSION_COOKIE_NAME.length() + 1, session_end);
					break;
				}
			}
			i++;
		}

		// read the response
		if (resp._status == HttpURLConnection.HTTP_OK)
		{
			resp._content_type = connection.getContentType();
			resp._content = readFully(connection.getInputStream());
		}
		else
		{
			resp._content_type = connection.getContentType();
			String message = connection.getResponseMessage();
			// without a reason phrase the status stands in for it: empty content would read as a call
			// that returned no value
			resp._content = (message != null ? message : "HTTP " + resp._status).getBytes();
		}

		return resp;
	}

    /**
     * Reads the input stream fully, returning a byte array containing all
     * of the data.
     */
    public static byte[] readFully(InputStream in) throws IOException
    {
        byte[] ret = new byte[in.available()];
        int offset = 0;
        while (true)
        {
            int n = in.read(ret, offset, ret.length-offset);
            if (n < 0)
                break;
            offset += n;
            if (n == 0 && offset == ret.length)
            {
                // grow array
                byte[] newret = new byte[Math.max(Math.max(ret.length, in.available()), 1)+ret.length];
                System.arraycopy(ret, 0, newret, 0, offset);
                ret = newret;
            }
        }

        if (offset != ret.length)
            ret = Arrays.copyOf(ret, offset);

        return ret;
    }
}
