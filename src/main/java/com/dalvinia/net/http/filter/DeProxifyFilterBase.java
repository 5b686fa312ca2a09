package com.dalvinia.net.http.filter;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.RequestLine;

public abstract class DeProxifyFilterBase extends BaseFilter
	{
	public DeProxifyFilterBase()
		{
		super();
		}



	public static int getProxyAdditionLength(RequestLine request_line, int start_index)
		{
		byte[] start_line = request_line.peekBytes();

		// An index of -1 means the caller has not located the URL, so it is taken as the byte
		// after the first space.
		if (start_index == -1)
			{
			start_index = ByteArrayUtils.findChar((byte) 32, start_line, 0, start_line.length - 1);
			if (start_index == -1)
				{
				Debug.log.out("DeProxifyFilterBase.getProxyAdditionLength() - unable to locate 1st space in start-line");
				return 0;
				}
			++start_index;
			}

		// locate start of host-name

		int index;

		if (ByteArrayUtils.equals(start_line, start_index, "http://".length(), "http://"))
			{
			index = start_index + "http://".length();
			}
		else if (ByteArrayUtils.equals(start_line, start_index, "https://".length(), "https://"))
			{
			index = start_index + "https://".length();
			}
		else
			{
			// A URL without one of the two schemes has no prefix to strip, so the result is 0.
			return 0;
			}

		// locate end of host-name...

		int host_length = getProxyHostLength(request_line, index);
		if (host_length == -1)
			{
			Debug.log.out("DeProxifyFilterBase.getProxyAdditionLength() - unable to locate end of hostname");
			return 0;
			}

		return (index + host_length) - start_index;
		}



	public static int getProxyHostStart(RequestLine request_line, int start_index)
		{
		byte[] start_line = request_line.peekBytes();

		if (ByteArrayUtils.equals(start_line, start_index, "http://".length(), "http://"))
			{
			return start_index + "http://".length();
			}
		else if (ByteArrayUtils.equals(start_line, start_index, "https://".length(), "https://"))
			{
			return start_index + "https://".length();
			}
		return -1;
		}



	public static int getProxyHostLength(RequestLine request_line, int start_index)
		{
		byte[] start_line = request_line.peekBytes();

		// host-name ends at the first slash
		int end_index = ByteArrayUtils.findChar((byte) 47, start_line, start_index, start_line.length - start_index);
		// When no slash follows the host, its end cannot be found, and getProxyAdditionLength
		// turns this into 0.
		if (end_index == -1)
			{
			return -1;
			}

		return end_index - start_index;
		}



	public CharSequence getDescription()
		{
		return TextFactory.getText(getClass().getName());
		}



	//
	// --------------------------------------------------------------
	//



	static final long serialVersionUID = -323881436956051911L;
	}
