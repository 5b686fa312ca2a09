package com.dalvinia.plugin.wpicore.resource;

import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.eclipse.core.runtime.IPath;

public class HttpMessageStorage
extends BufferedTextElementStorage
{
    private final BaseMessage _message;

    private final String _name;

    public HttpMessageStorage(final HttpUrl url, final BaseMessage message) {
        this(suggestName(url, message), message);
    }

    private HttpMessageStorage(final String /*@Nullable*/ name, final BaseMessage message) {
      if (name == null | message == null)
            throw new NullPointerException();

        _name = name;
        _message = message;
    }

    public String getCharset() {
        return _message.getSpecifiedTextCharsetName();
    }

    /*@Nullable*/
    public ByteArrayBuffer getFullContent() {
        return _message.getContent();
    }

    @Override
    protected ByteBuffer getBuffer()
    {
        final ByteArrayBuffer buf = getFullContent();
        // Null when the message has no content; otherwise a read-only view of the first
        // getDataLength() bytes of peekByteArray().
        return (buf == null ? null : ByteBuffer.wrap(buf.peekByteArray(), 0, buf.getDataLength()).asReadOnlyBuffer());
    }

    @Override
    public InputStream getContents() {
        return getLimitedInput(Integer.MAX_VALUE);
    }

    @Override
    public InputStream getLimitedInput(final int maxSize) {
        return ByteArrayBufferBlock.getInputStream(getFullContent(), 0, maxSize);
    }

    public String getTextContent() {
        return _message.getTextContent();
    }

    public IPath getFullPath() {
        return null; // unsupported
    }

    /**
     * @return The storage name; the name is used for naming purposes
     * only.
     */
    public String getName() {
        return _name;
    }

    /**
     * @return true, always.
     */
    public boolean isReadOnly() {
        return true;
    }

    public BaseMessage getMessage() {
        return _message;
    }

    /**
     * @param message The message to extract the name from.
     * @return The suggested name extension, or null if there is none.
     *
     * @noreference This method is not intended to be referenced by clients.
     */
    /*@Nullable*/
    public static String suggestNameExtension( final HttpMessage message) {
        String name = null;

        final HeaderValueAttributesMap contentType =
            message.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);

        if (contentType != null) {
            final String contentTypeValue = contentType.getBaseValue();
            if (contentTypeValue.startsWith("text/")) {
                // Drops "text/", e.g. "text/html" gives "html"; the test is case-sensitive, and a
                // value like "text/a/b" is rejected below.
                name = contentTypeValue.substring(5);

                // in case bad header...
                if (name.indexOf('/') >= 0) {
                    name = null;
                }
            }
        }

        return name;
    }

    /**
     * Makes a better suggestion than {@link #suggestNameExtension(HttpMessage)} and
     * {@link HttpUrl#getLastPathSegment()}.
     *
     * @param url the Request URL to suggest from
     * @param message the message to extract the information from.
     * @return the suggested HTTP message name.
     *
     * @noreference This method is not intended to be referenced by clients.
     */
    /*@NonNull*/
    public static String suggestName(
            /*@NonNull*/ final HttpUrl url,
            /*@NonNull*/ final HttpMessage message
            ) {
        // Example: a GET request for index.html with type text/html becomes "GET index", then "GET
        // index.html"; a response keeps "index.html" since it already ends with ".html".
        String lastSegment = url.getLastPathSegment();
        // Without a last segment the name starts empty, giving "GET " for a GET request.
        if (lastSegment == null)
            lastSegment = "";

        final StringBuilder name = new StringBuilder(lastSegment);
        removeTrailingSlashes(name);

        if (message instanceof /*@NonNull*/ HttpRequest) {
            int extensionPos;

            // Strips every extension, also removing slashes left at the end after each cut, e.g.
            // "a.tar.gz" becomes "a"; a dot before the last slash is not an extension.
            while ((extensionPos = name.lastIndexOf(".")) > name.lastIndexOf("/") && extensionPos >= 0) {
                name.setLength(extensionPos);
                removeTrailingSlashes(name);
            }

            // The space goes in first so that the method, inserted next at index 0, ends up before
            // it.
            name.insert(0, ' ');
            name.insert(0, ((HttpRequest)message).getRequestLine().getMethod());
        }

        String extension = suggestNameExtension(message);

        if (extension != null) {
            extension = '.' + extension;
        }

        String nameStr = name.toString();

        if (extension != null && !nameStr.endsWith(extension)) {
            name.append(extension);
            nameStr = name.toString();
        }

        return nameStr;
    }

    private static void removeTrailingSlashes( final StringBuilder name ) {
        int i;
        // Deletes only trailing slashes, e.g. "a//" becomes "a"; an empty builder is left
        // unchanged.
        for (i = name.length(); i-- > 0;) {
            if (name.charAt(i) != '/')
                break; // for
            name.deleteCharAt(i);
        }
    }
}
