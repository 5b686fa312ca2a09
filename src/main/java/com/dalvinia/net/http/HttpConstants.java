package com.dalvinia.net.http;

import com.aldelix.util.TextFactory;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Besides the literals, the _-prefixed detail messages are fetched through TextFactory once, when
 * this class is initialized, and keep that value afterwards.
 */
public class HttpConstants {

  public static final int DEFAULT_PORT = 80;

  public static final int DEFAULT_SSL_PORT = 443;

  public static final String HTTP_PROTOCOL = "http";

  public static final String HTTP_PROTOCOL_FULL = HTTP_PROTOCOL + "://";

  public static final String HTTPS_PROTOCOL = "https";

  public static final String HTTPS_PROTOCOL_FULL = HTTPS_PROTOCOL + "://";

  public static final String CLOSE = "close";

  /** The line terminator of HTTP start-lines and headers. */
  public static final byte[] CRLF = { (byte) '\r', (byte) '\n' };

  /**
   * Separates segments in a URL path.
   */
  public static final byte URL_PATH_SEPARATOR = (byte) '/';

  /**
   * Delimits variables within a URL path segment.
   */
  public static final byte URL_PATH_SEGMENT_VARIABLE_DELIMITER = ';';

  /**
   * Separates the URL from the query fields.
   */
  public static final byte URL_QUERY_SEPARATOR = (byte) '?';

  /**
   * Separates query fields from each other.
   */
  public static final byte URL_QUERY_SEGMENT_SEPARATOR = (byte) '&';

  /**
   * Separates two fields of a submitted form.
   */
  public static final byte FORM_FIELD_SEPARATOR = (byte) '&';

  /*
   * HTTP status codes. HTTP status can be <i>informational</i> (1xx),
   * <i>successful</i> (2xx), <i>redirection</i> (3xx),
   * <i>error</i> in the <i>client</i> case (4xx), or <i>error</i> in
   * the <i>server</i> case (5xx).
   */

  /**
   * Special "status code" or sorts. This is used to identify network errors.
   */
  public static final int STATUS_NETWORK_ERROR = 0;

  /**
   * The value of the 100 (continue) status code in HTTP specification.
   */
  public static final int STATUS_CONTINUE = 100;

  /**
   * The value of the 200 (success) status code in HTTP specification.
   */
  public static final int STATUS_SUCCESS = 200;

  /**
   * The value of the 202 (accepted) status code in HTTP specification.
   */
  public static final int STATUS_ACCEPTED = 202;

  /**
   * The value of the 204 (No Content) status code in HTTP specification.
   */
  public static final int STATUS_NO_CONTENT = 204;

  /**
   * The value of the 304 (Not Modified) status code in HTTP specification.
   */
  public static final int STATUS_NOT_MODIFIED = 304;

  /**
   * The value of the 401 (Unauthorized) status code in HTTP specification.
   */
  public static final int STATUS_UNAUTHORIZED = 401;

  /**
   * The value of the 400 (bad request) status code in HTTP specification.
   */
  public static final int STATUS_BADREQUEST = 400;

  /**
   * Represents the class of informational status codes.
   */
  public static final int STATUS_GROUP_INFORMATIONAL = 100;

  /**
   * Represents the class of successful status codes.
   */
  public static final int STATUS_GROUP_SUCCESS = 200;

  /**
   * Represents the class of redirection status codes.
   */
  public static final int STATUS_GROUP_REDIRECTION = 300;

  /**
   * Represents the class of client error status codes.
   */
  public static final int STATUS_GROUP_CLIENT_ERROR = 400;

  /**
   * Represents the class of server error status codes.
   */
  public static final int STATUS_GROUP_SERVER_ERROR = 500;

  /**
   * INFO_CONTINUE, is the value 100 (Continue) status code in HTTP specification.
   */
  public static final int INFO_CONTINUE = 100;

  /**
   * INFO_SWITCHING_PROTOCOLS, is the value 101 (Switching Protocols) status code in HTTP specification.
   */
  public static final int INFO_SWITCHING_PROTOCOLS = 101;

  /**
   * SUCCESS_OK, is the value 200 (OK) status code in HTTP specification.
   */
  public static final int SUCCESS_OK = 200;

  /**
   * SUCCESS_CREATED, is the value 201 (Created) status code in HTTP specification.
   */
  public static final int SUCCESS_CREATED = 201;

  /**
   * SUCCESS_ACCEPTED, is the value 202 (Accepted) status code in HTTP specification.
   */
  public static final int SUCCESS_ACCEPTED = 202;

  /**
   * SUCCESS_NON_AUTH_INFO, is the value 203 (Non-Authoritative Information) status code in HTTP specification.
   */
  public static final int SUCCESS_NON_AUTH_INFO = 203;

  /**
   * SUCCESS_NO_CONTENT, is the value 204 (No Content) status code in HTTP specification.
   */
  public static final int SUCCESS_NO_CONTENT = 204;

  /**
   * SUCCESS_RESET_CONTENT, is the value 205 (Reset Content) status code in HTTP specification.
   */
  public static final int SUCCESS_RESET_CONTENT = 205;

  /**
   * SUCCESS_PARTIAL_CONTENT, is the value 206 (Partial Content) status code in HTTP specification.
   */
  public static final int SUCCESS_PARTIAL_CONTENT = 206;

  /**
   * REDIR_MULT_CHOICE, is the value 300 (Multiple Choices) status code in HTTP specification.
   */
  public static final int REDIR_MULT_CHOICE = 300;

  /**
   * REDIR_MOVED_PERM, is the value 301 (Moved Permanently) status code in HTTP specification.
   */
  public static final int REDIR_MOVED_PERM = 301;

  /**
   * REDIR_FOUND, is the value 302 (Found) status code in HTTP specification.
   */
  public static final int REDIR_FOUND = 302;

  /**
   * REDIR_SEE_OTHER, is the value 303 (See Other) status code in HTTP specification.
   */
  public static final int REDIR_SEE_OTHER = 303;

  /**
   * REDIR_NOT_MODIFIED, is the value 304 (Not Modified) status code in HTTP specification.
   */
  public static final int REDIR_NOT_MODIFIED = 304;

  /**
   * REDIR_USE_PROXY, is the value 305 (Use Proxy) status code in HTTP specification.
   */
  public static final int REDIR_USE_PROXY = 305;

  /**
   * REDIR_MOVED_TEMP, is the value 307 (Temporary Redirect) status code in HTTP specification.
   */
  public static final int REDIR_MOVED_TEMP = 307;

  /**
   * CLIENT_BAD_REQUEST, is the value 400 (Bad Request) status code in HTTP specification.
   */
  public static final int CLIENT_BAD_REQUEST = 400;

  /**
   * CLIENT_UNAUTH, is the value 401 (Unauthorized) status code in HTTP specification.
   */
  public static final int CLIENT_UNAUTH = 401;

  /**
   * CLIENT_PAYMENT_REQ, is the value 402 (Payment Required) status code in HTTP specification.
   */
  public static final int CLIENT_PAYMENT_REQ = 402;

  /**
   * CLIENT_FORBIDDEN, is the value 403 (Forbidden) status code in HTTP specification.
   */
  public static final int CLIENT_FORBIDDEN = 403;

  /**
   * CLIENT_NOT_FOUND, is the value 404 (Not Found) status code in HTTP specification.
   */
  public static final int CLIENT_NOT_FOUND = 404;

  /**
   * CLIENT_METHOD_NOT_ALLOWED, is the value 405 (Method Not Allowed) status code in HTTP specification.
   */
  public static final int CLIENT_METHOD_NOT_ALLOWED = 405;

  /**
   * CLIENT_NOT_ACCEPTABLE, is the value 406 (Not Acceptable) status code in HTTP specification.
   */
  public static final int CLIENT_NOT_ACCEPTABLE = 406;

  /**
   * CLIENT_PROXY_AUTH_REQ, is the value 407 (Proxy Authentication Required) status code in HTTP specification.
   */
  public static final int CLIENT_PROXY_AUTH_REQ = 407;

  /**
   * CLIENT_REQ_TIMEOUT, is the value 408 (Request Timeout) status code in HTTP specification.
   */
  public static final int CLIENT_REQ_TIMEOUT = 408;

  /**
   * CLIENT_CONFLICT, is the value 409 (Conflict) status code in HTTP specification.
   */
  public static final int CLIENT_CONFLICT = 409;

  /**
   * CLIENT_GONE, is the value 410 (Gone) status code in HTTP specification.
   */
  public static final int CLIENT_GONE = 410;

  /**
   * CLIENT_LENGTH_REQ, is the value 411 (Length Required) status code in HTTP specification.
   */
  public static final int CLIENT_LENGTH_REQ = 411;

  /**
   * CLIENT_PRECON_FAILED, is the value 412 (Precondition Failed) status code in HTTP specification.
   */
  public static final int CLIENT_PRECON_FAILED = 412;

  /**
   * CLIENT_REQ_TOO_LARGE, is the value 413 (Request Entity Too Large) status code in HTTP specification.
   */
  public static final int CLIENT_REQ_TOO_LARGE = 413;

  /**
   * CLIENT_REQ_URL_LONG, is the value 414 (Request-URI Too Long) status code in HTTP specification.
   */
  public static final int CLIENT_REQ_URL_LONG = 414;

  /**
   * CLIENT_UNSUP_MEDIA_TYPE, is the value 415 (Unsupported Media Type) status code in HTTP specification.
   */
  public static final int CLIENT_UNSUP_MEDIA_TYPE = 415;

  /**
   * CLIENT_REQ_RANGE, is the value 416 (Requested Range Not Satisfiable) status code in HTTP specification.
   */
  public static final int CLIENT_REQ_RANGE = 416;

  /**
   * CLIENT_EXPECTATION_FAILED, is the value 417 (Expectation Failed) status code in HTTP specification.
   */
  public static final int CLIENT_EXPECTATION_FAILED = 417;

  /**
   * SERVER_INTERNAL_ERROR, is the value 500 (Internal Server Error) status code in HTTP specification.
   */
  public static final int SERVER_INTERNAL_ERROR = 500;

  /**
   * SERVER_NOT_IMPLEMENTED, is the value 501 (Not Implemented) status code in HTTP specification.
   */
  public static final int SERVER_NOT_IMPLEMENTED = 501;

  /**
   * SERVER_BAD_GATEWAY, is the value 502 (Bad Gateway) status code in HTTP specification.
   */
  public static final int SERVER_BAD_GATEWAY = 502;

  /**
   * SERVER_SERVICE_UNAVAIL, is the value 503 (Service Unavailable) status code in HTTP specification.
   */
  public static final int SERVER_SERVICE_UNAVAIL = 503;

  /**
   * SERVER_GATEWAY_TIMEOUT, is the value 504 (Gateway Timeout) status code in HTTP specification.
   */
  public static final int SERVER_GATEWAY_TIMEOUT = 504;

  /**
   * SERVER_HTTP_VER_NOT_SUP, is the value 505 (HTTP Version Not Supported) status code in HTTP specification.
   */
  public static final int SERVER_HTTP_VER_NOT_SUP = 505;

  /**
   * _INFO_CONTINUE, is the detail message for the 100 (Continue) status code in HTTP specification.
   */
  public static final String _INFO_CONTINUE = TextFactory.getText("HttpConstants.continue");

  /**
   * _INFO_SWITCHING_PROTOCOLS, is the detail message for the 101 (Switching Protocols) status code in HTTP specification.
   */
  public static final String _INFO_SWITCHING_PROTOCOLS = TextFactory.getText("HttpConstants.switchprot");

  /**
   * _SUCCESS_OK, is the detail message for the 200 (OK) status code in HTTP specification.
   */
  public static final String _SUCCESS_OK = TextFactory.getText("HttpConstants.ok");

  /**
   * _SUCCESS_CREATED, is the detail message for the 201 (Created) status code in HTTP specification.
   */
  public static final String _SUCCESS_CREATED = TextFactory.getText("HttpConstants.created");

  /**
   * _SUCCESS_ACCEPTED, is the detail message for the 202 (Accepted) status code in HTTP specification.
   */
  public static final String _SUCCESS_ACCEPTED = TextFactory.getText("HttpConstants.accepted");

  /**
   * _SUCCESS_NON_AUTH_INFO, is the detail message for the 203 (Non-Authoritative Information) status code in HTTP specification.
   */
  public static final String _SUCCESS_NON_AUTH_INFO = TextFactory.getText("HttpConstants.nonauth.info");

  /**
   * _SUCCESS_NO_CONTENT, is the detail message for the 204 (No Content) status code in HTTP specification.
   */
  public static final String _SUCCESS_NO_CONTENT = TextFactory.getText("HttpConstants.no.content");

  /**
   * _SUCCESS_RESET_CONTENT, is the detail message for the 205 (Reset Content) status code in HTTP specification.
   */
  public static final String _SUCCESS_RESET_CONTENT = TextFactory.getText("HttpConstants.reset.content");

  /**
   * _SUCCESS_PARTIAL_CONTENT, is the detail message for the 206 (Partial Content) status code in HTTP specification.
   */
  public static final String _SUCCESS_PARTIAL_CONTENT = TextFactory.getText("HttpConstants.partial.content");

  /**
   * _REDIR_MULT_CHOICE, is the detail message for the 300 (Multiple Choices) status code in HTTP specification.
   */
  public static final String _REDIR_MULT_CHOICE = TextFactory.getText("HttpConstants.multiple.choice");

  /**
   * _REDIR_MOVED_PERM, is the detail message for the 301 (Moved Permanently) status code in HTTP specification.
   */
  public static final String _REDIR_MOVED_PERM = TextFactory.getText("HttpConstants.moved.perm");

  /**
   * _REDIR_FOUND, is the detail message for the 302 (Found) status code in HTTP specification.
   */
  public static final String _REDIR_FOUND = TextFactory.getText("HttpConstants.found");

  /**
   * _REDIR_SEE_OTHER, is the detail message for the 303 (See Other) status code in HTTP specification.
   */
  public static final String _REDIR_SEE_OTHER = TextFactory.getText("HttpConstants.see.other");

  /**
   * _REDIR_NOT_MODIFIED, is the detail message for the 304 (Not Modified) status code in HTTP specification.
   */
  public static final String _REDIR_NOT_MODIFIED = TextFactory.getText("HttpConstants.not.modified");

  /**
   * _REDIR_USE_PROXY, is the detail message for the 305 (Use Proxy) status code in HTTP specification.
   */
  public static final String _REDIR_USE_PROXY = TextFactory.getText("HttpConstants.use.proxy");

  /**
   * _REDIR_MOVED_TEMP, is the detail message for the 307 (Temporary Redirect) status code in HTTP specification.
   */
  public static final String _REDIR_MOVED_TEMP = TextFactory.getText("HttpConstants.moved.temp");

  /**
   * _CLIENT_BAD_REQUEST, is the detail message for the 400 (Bad Request) status code in HTTP specification.
   */
  public static final String _CLIENT_BAD_REQUEST = TextFactory.getText("HttpConstants.bad.request");

  /**
   * _CLIENT_UNAUTH, is the detail message for the 401 (Unauthorized) status code in HTTP specification.
   */
  public static final String _CLIENT_UNAUTH = TextFactory.getText("HttpConstants.unauth");

  /**
   * _CLIENT_PAYMENT_REQ, is the detail message for the 402 (Payment Required) status code in HTTP specification.
   */
  public static final String _CLIENT_PAYMENT_REQ = TextFactory.getText("HttpConstants.payment.required");

  /**
   * _CLIENT_FORBIDDEN, is the detail message for the 403 (Forbidden) status code in HTTP specification.
   */
  public static final String _CLIENT_FORBIDDEN = TextFactory.getText("HttpConstants.forbidden");

  /**
   * _CLIENT_NOT_FOUND, is the detail message for the 404 (Not Found) status code in HTTP specification.
   */
  public static final String _CLIENT_NOT_FOUND = TextFactory.getText("HttpConstants.not.found");

  /**
   * _CLIENT_METHOD_NOT_ALLOWED, is the detail message for the 405 (Method Not Allowed) status code in HTTP specification.
   */
  public static final String _CLIENT_METHOD_NOT_ALLOWED = TextFactory.getText("HttpConstants.method.not.allowed");

  /**
   * _CLIENT_NOT_ACCEPTABLE, is the detail message for the 406 (Not Acceptable) status code in HTTP specification.
   */
  public static final String _CLIENT_NOT_ACCEPTABLE = TextFactory.getText("HttpConstants.not.acceptable");

  /**
   * _CLIENT_PROXY_AUTH_REQ, is the detail message for the 407 (Proxy Authentication Required) status code in HTTP specification.
   */
  public static final String _CLIENT_PROXY_AUTH_REQ = TextFactory.getText("HttpConstants.proxy.auth.req");

  /**
   * _CLIENT_REQ_TIMEOUT, is the detail message for the 408 (Request Timeout) status code in HTTP specification.
   */
  public static final String _CLIENT_REQ_TIMEOUT = TextFactory.getText("HttpConstants.req.timeout");

  /**
   * _CLIENT_CONFLICT, is the detail message for the 409 (Conflict) status code in HTTP specification.
   */
  public static final String _CLIENT_CONFLICT = TextFactory.getText("HttpConstants.conflict");

  /**
   * _CLIENT_GONE, is the detail message for the 410 (Gone) status code in HTTP specification.
   */
  public static final String _CLIENT_GONE = TextFactory.getText("HttpConstants.gone");

  /**
   * _CLIENT_LENGTH_REQ, is the detail message for the 411 (Length Required) status code in HTTP specification.
   */
  public static final String _CLIENT_LENGTH_REQ = TextFactory.getText("HttpConstants.length.req");

  /**
   * _CLIENT_PRECON_FAILED, is the detail message for the 412 (Precondition Failed) status code in HTTP specification.
   */
  public static final String _CLIENT_PRECON_FAILED = TextFactory.getText("HttpConstants.precon.fail");

  /**
   * _CLIENT_REQ_TOO_LARGE, is the detail message for the 413 (Request Entity Too Large) status code in HTTP specification.
   */
  public static final String _CLIENT_REQ_TOO_LARGE = TextFactory.getText("HttpConstants.req.large");

  /**
   * _CLIENT_REQ_URL_LONG, is the detail message for the 414 (Request-URI Too Long) status code in HTTP specification.
   */
  public static final String _CLIENT_REQ_URL_LONG = TextFactory.getText("HttpConstants.url.long");

  /**
   * _CLIENT_UNSUP_MEDIA_TYPE, is the detail message for the 415 (Unsupported Media Type) status code in HTTP specification.
   */
  public static final String _CLIENT_UNSUP_MEDIA_TYPE = TextFactory.getText("HttpConstants.unsup.media");

  /**
   * _CLIENT_REQ_RANGE, is the detail message for the 416 (Requested Range Not Satisfiable) status code in HTTP specification.
   */
  public static final String _CLIENT_REQ_RANGE = TextFactory.getText("HttpConstants.req.range");

  /**
   * _CLIENT_EXPECTATION_FAILED, is the detail message for the 417 (Expectation Failed) status code in HTTP specification.
   */
  public static final String _CLIENT_EXPECTATION_FAILED = TextFactory.getText("HttpConstants.expec.fail");

  /**
   * _SERVER_INTERNAL_ERROR, is the detail message for the 500 (Internal Server Error) status code in HTTP specification.
   */
  public static final String _SERVER_INTERNAL_ERROR = TextFactory.getText("HttpConstants.error");

  /**
   * _SERVER_NOT_IMPLEMENTED, is the detail message for the 501 (Not Implemented) status code in HTTP specification.
   */
  public static final String _SERVER_NOT_IMPLEMENTED = TextFactory.getText("HttpConstants.not.implemented");

  /**
   * _SERVER_BAD_GATEWAY, is the detail message for the 502 (Bad Gateway) status code in HTTP specification.
   */
  public static final String _SERVER_BAD_GATEWAY = TextFactory.getText("HttpConstants.bad.gateway");

  /**
   * _SERVER_SERVICE_UNAVAIL, is the detail message for the 503 (Service Unavailable) status code in HTTP specification.
   */
  public static final String _SERVER_SERVICE_UNAVAIL = TextFactory.getText("HttpConstants.serv.unavail");

  /**
   * _SERVER_GATEWAY_TIMEOUT, is the detail message for the 504 (Gateway Timeout) status code in HTTP specification.
   */
  public static final String _SERVER_GATEWAY_TIMEOUT = TextFactory.getText("HttpConstants.gateway.timeout");

  /**
   * _SERVER_HTTP_VER_NOT_SUP, is the detail message for the 505 (HTTP Version Not Supported) status code in HTTP specification.
   */
  public static final String _SERVER_HTTP_VER_NOT_SUP = TextFactory.getText("HttpConstants.http.not.sup");

  /**
   * Separates a header name from its value.
   */
  public static final byte HEADER_SEPARATOR = ':';

  /**
   * The preferred string separating a header name from its value.
   */
  public static final String HEADER_SEPARATOR_PREFERRED_STRING = ": ";

  /**
   * The preferred bytes separating a header name from its value.
   */
  public static final byte[] HEADER_SEPARATOR_PREFERRED_BYTES = HEADER_SEPARATOR_PREFERRED_STRING.getBytes();

  /** Char separating host and port in URLs and in HTTP "Host:" Header. */
  public static final char HOST_PORT_SEPARATOR_CHAR = ':';

  /**
   * This is a transfer coding, not a content coding like the gzip and deflate values below.
   */
  public static final String ENCODING_TRANSFER_CHUNKED_STRING = "chunked";

  /**
   * getBytes() with no argument uses the platform default charset. These literals are ASCII, so
   * the bytes are the same under any ASCII-compatible default, and the same holds for every
   * *_BYTES field here.
   */
  public static final byte[] ENCODING_TRANSFER_CHUNKED_BYTES = ENCODING_TRANSFER_CHUNKED_STRING.getBytes();

  public static final String ENCODING_CONTENT_GZIP_STRING = "gzip";

  public static final byte[] ENCODING_CONTENT_GZIP_BYTES = ENCODING_CONTENT_GZIP_STRING.getBytes();

  /**
   * HTTP treats x-gzip as equivalent to gzip, so both spellings are kept.
   */
  public static final String ENCODING_CONTENT_XGZIP_STRING = "x-gzip";

  public static final byte[] ENCODING_CONTENT_XGZIP_BYTES = ENCODING_CONTENT_XGZIP_STRING.getBytes();

  public static final String ENCODING_CONTENT_DEFLATE_STRING = "deflate";

  public static final byte[] ENCODING_CONTENT_DEFLATE_BYTES = ENCODING_CONTENT_DEFLATE_STRING.getBytes();

  public static Charset getDefaultHeaderCharset() {
    // The charset is looked up on every call. UTF-8 is required on every Java platform, so this
    // does not throw. The name is declared further down, but as a compile-time constant it is
    // available regardless of field order.
    return Charset.forName(DEFAULT_HEADER_CHARSET_ENCODING);
  }

  /**
   * true gives 443 and false gives 80.
   */
  public static int getDefaultPort(boolean isSSL) {
    int pre_defined_port = 0;
    if (isSSL) {
      pre_defined_port = DEFAULT_SSL_PORT;
    }
    else {
      pre_defined_port = DEFAULT_PORT;
    }
    return pre_defined_port;
  }

  /**
   * Any colon after the first character is taken to mean a port is already present. For example,
   * 'example.com' with is_https true gives 'example.com:443', while 'example.com:8080' is returned
   * unchanged. A null host throws NullPointerException.
   */
  public static String makeHostPortExplicit(String host, boolean is_https) {
    if (host.indexOf(HOST_PORT_SEPARATOR_CHAR) > 0) {
      return host;
    }
    int port = HttpConstants.getDefaultPort(is_https);
    return host + HttpConstants.HOST_PORT_SEPARATOR_CHAR + port;
  }

  /**
   * Same value as CLOSE.
   */
  public static final String CONNECTION_CLOSE_STRING = HttpConstants.CLOSE;

  public static final byte[] CONNECTION_CLOSE_BYTES = CONNECTION_CLOSE_STRING.getBytes();

  public static final String NO_CACHE = "no-cache";

  /**
   * Only a prefix of a media type, not a complete one.
   */
  public static final String CONTENT_TYPE_TEXT_ANY_STRING = "text/";

  public static final String CONTENT_TYPE_HTML_STRING = "text/html";

  public static final byte[] CONTENT_TYPE_HTML_BYTES = CONTENT_TYPE_HTML_STRING.getBytes();

  public static final String CONTENT_TYPE_JPEG_STRING = "image/jpeg";

  public static final byte[] CONTENT_TYPE_JPEG_BYTES = CONTENT_TYPE_JPEG_STRING.getBytes();

  public static final String CONTENT_TYPE_GIF_STRING = "image/gif";

  public static final byte[] CONTENT_TYPE_GIF_BYTES = CONTENT_TYPE_GIF_STRING.getBytes();

  public static final String CONTENT_TYPE_JSON = "application/json";

  public static final byte[] CONTENT_TYPE_JSON_BYTES = CONTENT_TYPE_JSON.getBytes();

  public static final String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";

  /**
   * Only a prefix covering every multipart subtype, not a complete media type.
   */
  public static final String CONTENT_TYPE_MULTIPART = "multipart/";

  public static final String CONTENT_TYPE_MULTIPART_FORM = "multipart/form-data";

  public static final String CONTENT_TYPE_MULTIPART_RELATED = "multipart/related";

  public static final String MIME_APPLICATION_OCTET = "application/octet-stream";

  public static final String MIME_TEXT_XML = "text/xml";

  public static final String MIME_TEXT_PLAIN = "text/plain";

  /**
   * Matching is case-sensitive. Matched against a whole value, anything with 'json' after at least
   * one character matches, e.g. 'application/json' or 'application/hal+json', but a bare 'json'
   * does not. The three script types match only exactly.
   */
  public static final Pattern CONTENT_TYPES_JSON = Pattern.compile(".+?json.*?|application/x-javascript|text/javascript|text/x-javascript");

  /**
   * Recognizes most XML sorts of XML MIME types.
   */
  public static final Pattern CONTENT_TYPES_XML = Pattern.compile("text/xml|application/xml|application/\\w+\\+xml");

  /** The default charset encoding for HTTP headers when the charset is unknown. */
  public static final String DEFAULT_HEADER_CHARSET_ENCODING = "UTF-8";
}
