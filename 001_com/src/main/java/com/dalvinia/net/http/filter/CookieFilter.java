/*
 * Rewrites the Cookie request header from the user's cookie jar at playback. mapFilter finds the
 * recorded Cookie header and stores the whole header line as the target, together with a prefix
 * range (header name up to the value) and a postfix range (end of the value to end of the line).
 * resolveFilter has the jar write the cookie header and appends the recorded postfix only when the
 * jar wrote something, so otherwise the result is empty.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

public class CookieFilter
    extends BaseFilter
    implements Serializable
{

    //--------------------------------------------------------------------------
    // Iterator Methods
    //--------------------------------------------------------------------------


    /**
     * get source offset/length into passed bytes
     */
    @Override 
    public FilterTarget mapFilter (HttpMessage message)
    {
        HeaderSetMap map = message.getHeaders().getMap();
        int i = map.findHeaderIndex (HeaderID.COOKIE);
        // When the message has no Cookie header, no target is produced for it.
        if (i == -1)
            return null;

        CookieFilterTarget target = new CookieFilterTarget();
        // Unlike a value-only filter, the target spans the entire header line, from its start
        // index for the full header length.
        target._offset = map.getHeaderStartIndex (i);
        target._length = map.getHeaderLength (i);
        target._prefix_start  = map.getHeaderNameIndex (i);
        // Example: "Cookie: a=1\r\n" starting at 100 with the value at 108, value length 3 and
        // header length 13 gives prefix length 8, postfix start 111 and postfix length 100+13-111
        // = 2, the CRLF.
        target._prefix_length = map.getHeaderValueIndex (i) - map.getHeaderStartIndex (i);
        target._postfix_start = map.getHeaderValueIndex (i) + map.getHeaderValueLength (i);
        target._postfix_length = map.getHeaderStartIndex (i) + map.getHeaderLength (i) - target._postfix_start;

        target._filter = this;
        return target;
    }


    /**
     * get replacement bytes
     */
    @Override 
    public byte[] resolveFilter (HttpMessage message,
                                 UserState user,
                                 NetworkContext network,
                                 FilterMap map,
                                 FilterDataBuffer buffer,
                                 FilterTarget target)
    {
        ByteArrayBuffer data = new ByteArrayBuffer();
        // The cast relies on the target having come from this class's mapFilter, which always
        // builds a CookieFilterTarget.
        CookieFilterTarget cookie_target = (CookieFilterTarget) target;
        // The jar receives the request host, the deproxified URL and the secure flag to pick
        // cookies, and copies the prefix from the recorded header bytes.
        boolean bytes_written =
            user.getCookieJar().writeCookieHeader
          (data,
           message.getHeaders().peekBytes(),
           cookie_target._prefix_start,
           cookie_target._prefix_length,
           message.getHeaders().getHost(),
           ((RequestLine)message.getStartLine()).getDeproxifiedUrlString(),
           isSecure());
        if (bytes_written)
        {
            // The postfix is appended only when it is non-empty, so a header with nothing after
            // its value adds no bytes.
            if (cookie_target._postfix_length > 0)
            {
                data.addBytes (message.getHeaders().peekBytes(),
                               cookie_target._postfix_start,
                               cookie_target._postfix_length);
            }
        }
        byte[] result = data.getByteArrayCopy();
        if (_debug_show_filtration)
        {
            Debug.log.out ("CookieFilter.resolveFilter() - writing cookies: " + new String (result));
        }
        return (result);
    } //resolveFilter


    /**
     * get description
     */
    public CharSequence getDescription()
    {
       return TextFactory.getText("CookieFilter.description");
    }


    /**
     * @return false because this filter does not require any datasets.
     */
	@Override 
	public boolean isUsing (DataSet set)
	{
		return false;
	}


    /**
    * @return 50
    */
   @Override 
   public int getPriority()
   {
       // The fixed priority of 50 ignores any priority a caller might want, since there is no
       // constructor argument for it.
       return 50;
   }

   /**
    * @return 1
    */
   @Override 
   public int getMessageSegment()
   {
       return (1);
   }


   @Override
   public String toString()
   {
       // This overrides BaseFilter's toString, which would give the fully qualified class name.
       return ("CookieFilter");
   }

   /**
    * Hook method that lets subclasses declare themselves secure,
    * which is passed on when the cookie header is written.
    */
   protected boolean isSecure()
   {
	   // The base class reports non-secure; subclasses can return true, and that value goes to the
	   // cookie jar.
	   return(false);
   }

    //--------------------------------------------------------------------------
    // Serializable Interface
    //--------------------------------------------------------------------------

    static final long serialVersionUID = -1182199025081736582L;

} // class CookieFilter
