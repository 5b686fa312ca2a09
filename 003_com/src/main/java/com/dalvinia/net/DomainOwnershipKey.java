package com.dalvinia.net;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;

import java.net.HttpURLConnection;

public class DomainOwnershipKey {
    
    public DomainOwnershipKey(String domain_name, String code, boolean ssl)
    {
        _code = code;
        _domain_name = domain_name;
        _ssl = ssl;
    }
    
    public DomainOwnershipKey createSubDomainKey(String subdomain_name)
    {
        // The domain name itself passes, and so does any name ending in "." and the domain name.
        if(!subdomain_name.equals(getDomainName()) && !subdomain_name.endsWith("."+getDomainName()))
            throw new IllegalArgumentException(subdomain_name+" is not a subdomain of "+getDomainName());
        
        return new DomainOwnershipKey(subdomain_name, _code, _ssl);
    }
    
    /**
     * For code "abc" the file name is "peltanor_abc.html".
     */
    public String getFilename()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("peltanor");
        builder.append('_');
        builder.append(_code);
        builder.append(".html");

        return builder.toString();
    }


    public String getVerifyAddress()
    {
        StringBuilder builder = new StringBuilder();
        if(_ssl)
            builder.append("https://");
        else
            builder.append("http://");
        builder.append(_domain_name);

        builder.append('/');

        builder.append(getFilename());
        return builder.toString();
    }

    /**
     * Returns an HttpRequest that is initialized for checking the location of
     * the associated ownership verification file in the associated domain.
     *
     * The primary purpose of this HttpRequest is for insuring the ownership of
     * a domain.
     *
     * @return an HttpRequest initialized to check for the existance of the
     *         associated ownership verification file.
     */
    public HttpRequest getVerificationRequest()
    {
        return HttpRequestFactory.createGET(getVerifyAddress(), false);
    }
    
    public HttpRequest getVerificationRequest(boolean allowNonSsl)
    {
        // The flag passed is true only when the caller allows non-SSL and this domain does not
        // require SSL.
        return HttpRequestFactory.createGET(getVerifyAddress(), allowNonSsl & !_ssl);
    }

    public byte[] getFileContents()
    {
        // The file body is the file name in the platform charset. Because the file name contains
        // the code, the content check in checkVerificationResponse succeeds.
        return getFilename().getBytes();
    }

    public boolean isSSLRequired()
    {
        return _ssl;
    }

    /**
     * @param response The response to evaluate as a domain ownership verify response.
     * @return null if a verification request can not be made with the given request,
     * TRUE if the target appears to host a verification file, or FALSE if a valid
     * verification request was returned but NOT ownership information.
     */
    public Boolean checkVerificationResponse(HttpResponse response)
    {
        // 404 gives FALSE, and 200 gives TRUE only if the page contains the code. Every other
        // status returns null.
        if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
        {
            return Boolean.FALSE;
        }
        else if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
        {
            final Object content = response.getContent();
            if(content.toString().contains(_code))
            {
                return Boolean.TRUE;
            }
            else
            {
                // Didn't find the code in the page.
                return Boolean.FALSE;
            }
        }

        return null;
    }
    
    public String getDomainName()
    {
        return _domain_name;
    }

    private final String _code;
    private final boolean _ssl;
    private final String _domain_name;
}
