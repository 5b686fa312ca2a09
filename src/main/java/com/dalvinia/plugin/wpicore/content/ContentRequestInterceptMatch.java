/*
 * Abstract request/response pair with a secure flag. Equality requires the same concrete class,
 * the same flag, and equal request and response as judged by Utils.equal.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.Utils;

public abstract class ContentRequestInterceptMatch {
    
    public abstract boolean isSecure();
    public abstract HttpRequest getRequest();
    public abstract HttpResponse getResponse();
    
    @Override
    public int hashCode() {
        // The hash XORs the class hash with the request and response hashes. The secure flag is
        // left out, which still gives equal objects equal hashes.
        return (this.getClass().hashCode()
                ^ Utils.lookupHash(getRequest())
                ^ Utils.lookupHash(getResponse()));
    }
    
    @Override
    public boolean equals(Object obj) {
        // Subclasses never compare equal to each other, even with identical request and response.
        if (obj == null || obj.getClass() != this.getClass()) return false;
        ContentRequestInterceptMatch that = (ContentRequestInterceptMatch) obj;
        return (this.isSecure() == that.isSecure()
                && Utils.equal(this.getRequest(), that.getRequest())
                && Utils.equal(this.getResponse(), that.getResponse()));
    }
}
