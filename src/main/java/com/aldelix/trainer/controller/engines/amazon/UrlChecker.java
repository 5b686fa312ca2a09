package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates the url evaluation algorithm that uses HTTP to validate that the url is public and available.
 * <p>
 * This method will send a HEAD request to the url.
 */
class UrlChecker implements IUrlChecker {

    public UrlChecker(URL url) {
        _url = url;
    }

    @Override
    public URL getUrl() {

        return _url;
    }

    @Override
    public CheckResult check() {

        try {

            iProxyAddressFactory proxy = ProxyAddressFactoryFactory.createDefault();
            NetworkContext context = new NetworkContext(proxy);

            // limit socket waits to 15 seconds
            context.setSocketTimeout(15, TimeUnit.SECONDS);

            // determine whether to use proxy
            String strUrl = _url.toExternalForm();

            boolean secure = "https".equalsIgnoreCase(_url.getProtocol());
            boolean use_proxy = proxy.getProxyAddressAndPort(_url.getHost(), strUrl) != null;

            // now make the call
            HttpTransaction txn = new HttpTransaction();
            txn.setSecure(secure);
            txn.setRequest(HttpRequestFactory.createHEAD(strUrl, use_proxy & !secure));

            Transactor transactor = new Transactor(context);
            try {
                transactor.execute(txn);

                return evaluateResponse(transactor);
            } finally {

                transactor.dispose();
            }
        } catch (Exception ex) {
            Debug.log.out("UrlChecker.check - internal error, leaving undefined:", ex);

            return CheckResult.UNKNOWN;
        }
    }

    /**
     * Inspect the response/error state of this transactor and map it into one of the three defined constants.
     */
    private static CheckResult evaluateResponse(Transactor transactor) {

        if (transactor.getError() != null) {

            // this is most likely a connectivity error of some sort
            return CheckResult.UNKNOWN;
        }

        HttpResponse response = transactor.getResponse();
        int status_group = HttpTypeClassifier.getResponseType(response);

        switch (status_group) {
            case HttpConstants.STATUS_GROUP_SUCCESS:
                return CheckResult.PRESENT;
            case HttpConstants.STATUS_GROUP_CLIENT_ERROR:
                // 407: proxy authentication required
                if (response.getStatusLine().getStatusCode() == HttpConstants.CLIENT_PROXY_AUTH_REQ) {
                    return CheckResult.UNKNOWN;
                }
                return CheckResult.MISSING;
            default:
                return CheckResult.UNKNOWN;

        }
    }

    private final URL _url;
}
