package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

/**
 * Common handling for HTTP cookie actions
 *
 */
public abstract class AbstractCookieExtractor extends BaseExtractor
{
    private static final long serialVersionUID = 4234715771892087439L;

    // ========================================================================

    /**
     * Attempt to resolve the domain logically based on the actual host
     * name used when sending the request.
     * <p/>
     * If no transaction is available or the host name could not be
     * resolved, the host from the request's Host header is used.
     *
     * @param request HTTP request
     * @param assembler Context for parameter replacement
     *
     * @return the domain string name to search for
     */

    protected static String getDomainString(HttpRequest request, DataSourceAssembler assembler) {
        

        // Prefer the host actually used for the request, rebuilt from the URL source with replaced
        // values. The Host header is only the fallback.
        if (assembler != null) {
            HttpTransaction txn = assembler.getTransaction();
            if (txn != null) {
                try {
                    String url = HttpUrlFieldParser.getValueAsString( txn.getRequestDataSource().getUrlSource(),
                                                                      HttpUrlFieldParser.UrlField.HostPort, assembler );
                    return HostHeaderParser.getHost( url );
                }
                catch (OutOfDataError oode) {
                    Debug.log.out( "CookieExtractor - unable to resolve hostname used when sending request: " + request.getFullURL(txn.isSecure()),
                                   oode );
                }
            }
        }

        return request.getHeaders().getHost();
    }


    /**
     * Byte form of getDomainString; both must resolve the host the same way. getBytes uses the
     * platform default charset.
     */
    protected static byte[] getDomain(HttpRequest request, DataSourceAssembler assembler) {
        

        if (assembler != null) {
            HttpTransaction txn = assembler.getTransaction();
            if (txn != null) {
                try {
                    String url = HttpUrlFieldParser.getValueAsString( txn.getRequestDataSource().getUrlSource(),
                                                                      HttpUrlFieldParser.UrlField.HostPort, assembler );
                    return HostHeaderParser.getHost( url ).getBytes();
                }
                catch (OutOfDataError oode) {
                    Debug.log.out( "CookieExtractor - unable to resolve hostname used when sending request: " + request.getFullURL(txn.isSecure()),
                                   oode );
                }
            }
        }

        return request.getHeaders().getHostBytes();
    }


    @Override
    public boolean isRequired(){ return false; }

    @Override
    public boolean requiresContent(){ return false; }

    /**
     * With no variable name, getUserVariableNames reports no user variables for cookie actions.
     */
    @Override
    public String getVariableName(){ return null; }
}
