package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;

public class HttpResponse extends BaseMessage {

    public HttpResponse(StatusLine statusLine) {
        super(statusLine);
    }

    public HttpResponse(StatusLine statusLine, HeaderSet headers, MessageBody body) {
        super(statusLine, headers, body);
    }

    public StatusLine getStatusLine() {
        return (StatusLine) getStartLine();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A null body stays null in the clone. The status line, headers and body are each cloned,
        // not shared.
        MessageBody bodyClone = null;
        if (_body != null) {
            bodyClone = (MessageBody) _body.clone();
        }
        HttpResponse copy = new HttpResponse((StatusLine) getStatusLine().clone(), (HeaderSet) _headers.clone(), bodyClone);
        copy._content_length = _content_length;
        return copy;
    }

    /**
     * @return the explicitly set content length, or the super impl's value when none has been set.
     */
    @Override
    public int getContentLength() {
        // -1 means no length was set here, so the value from BaseMessage is used. Calling
        // setContentLength(-1) switches back to that value.
        if (_content_length >= 0)
            return _content_length;

        return super.getContentLength();
    }

    public void setContentLength(int contentLength) {
        _content_length = contentLength;
    }

    @Override
    public CookieJar getCookies() {
        // Returns null rather than an empty jar when there is no Set-Cookie header. The Host value
        // passed along may itself be null.
        String cookieHeader = getHeaders().getHeaderValueByID(HeaderID.SET_COOKIE);
        if (cookieHeader == null)
            return null;

        CookieJar jar = new CookieJar();
        jar.parseCookieHeader(cookieHeader, getHeaders().getHeaderValueByID(HeaderID.HOST));

        return jar;
    }

    /**
     * @return true if this response is terminated by the connection closing
     * rather than by the normal framing mechanisms
     */
    public boolean isTerminatedByClose() {
        // a 302 is always treated as terminated by close
        if (getStatusLine().getStatusCode() == HttpConstants.REDIR_FOUND)
        {
            return true;
        }

        // no content, or framed by transfer-encoding or content-length: only a "Connection: close" ends it
        if (getBody() == null && getContent() == null
                || getHeaders().findHeaderByID(HeaderID.TRANSFER_ENCODING) != -1
                || getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) != -1) {
            String connectionHeader = getHeaders().getHeaderValueByID(HeaderID.CONNECTION);
            if (connectionHeader == null)
                return false;

            if (connectionHeader.equalsIgnoreCase("close"))
                return true;

            return false;
        }

        // content without any framing header runs until the connection closes
        return true;
    }

    private int _content_length = -1;

    static final long serialVersionUID = -8076050504511937964L;

}
