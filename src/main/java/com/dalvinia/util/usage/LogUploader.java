/*
 * Uploads each non-empty file in a log folder to a remote servlet by HTTP POST and deletes the
 * file once the server accepts it. run creates one Transactor for the pass, hands each file's
 * bytes to sendLog, and disposes the Transactor in a finally block. sendLog uses that field, so it
 * only works while run is in progress. A file stays in place for a later pass when it fails to
 * load, gets no response, or gets a status other than 200 or 202.
 */
package com.dalvinia.util.usage;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

public class LogUploader implements Runnable
{

    //------------------------------------------------------------------------

    public LogUploader(File log_folder)
    {
        _log_folder = log_folder;
    }

    //------------------------------------------------------------------------
    
    public void run()
    {
        // listFiles returns null when the path is missing or is not a directory.
        File [] logs = _log_folder.listFiles();
        if (null == logs) {
            Debug.log.out("LogUploader.run() - log folder does not exist, or is not a folder: " + _log_folder);
            return;
        }
                
        // This one Transactor, built with the default proxy setup, serves every sendLog call of
        // this pass.
        _transactor = new Transactor(new NetworkContext(ProxyAddressFactoryFactory.createDefault()));
        try {					
            for (int i=0; i<logs.length; i++) {
                // Subfolders are skipped, not searched.
                if (!logs[i].isDirectory()) {
                    // empty logs are skipped
                    if (logs[i].length() != 0) {
                        byte [] log_data = null;
                        try {
                            // If loading fails, the file is kept and not sent.
                            log_data = FileUtilities.loadFile(logs[i]);
                        } catch(IOException e) {
                            Debug.log.out("LogUploader.run()", e);
                            continue;
                        }
                        boolean success = sendLog(log_data);
                        if (success) {
                            // A file left in place is picked up again on the next run.
                            logs[i].delete();
                        }
                    } // zero size log if
                } // is dir if
            } // for
                        
        } finally {
             
            // Disposing in finally releases the Transactor even if an upload throws, and clearing
            // the field leaves none behind between runs.
            _transactor.dispose();
            _transactor = null;
        }

        
    }
    
    //------------------------------------------------------------------------
        
    private boolean sendLog(byte[] log_data)
    {
        boolean valid = false;
        HttpTransaction txn = new HttpTransaction();
        String host = SystemProperties.getInstance().getSupportRequestFormHOST();
        String url = "http://" + host + "/WPIServlets/SessionLogUpload"; //NON-NLS
        boolean use_proxy = false;
        try {
            // A non-null proxy address for this host and URL makes the request be built for a
            // proxy; any failure in the lookup falls back to a direct request.
            use_proxy = _transactor.getNetworkContext().getProxyCalculator().getProxyAddress(host, url) != null;
        }catch(Exception ex) {
            use_proxy = false;
        }
        HttpRequest txn_req = HttpRequestFactory.createPost(
            url,
            log_data,
            "text/plain",
            use_proxy);
        txn.setRequest ( txn_req );
        Debug.log.out("Sending usage logs . . .");
        _transactor.execute(txn);
        // The response is read back from the Transactor after execute, not from the transaction
        // object.
        HttpResponse response = _transactor.getResponse();
        // No response or no status line means the transfer did not complete, so the caller keeps
        // the log.
        if ((null == response) || (null == response.getStatusLine())) {
            // log not deleted, try again next time.
            return false;
        } else {
            valid = true;
            // A 202 counts as success just like a 200, but its status line is still logged; any
            // other code is logged and makes the method return false.
            if (response.getStatusLine().getStatusCode() != HttpConstants.SUCCESS_OK) {
                // anything other than 200 or 202 is a failure
                if (response.getStatusLine().getStatusCode() != HttpConstants.SUCCESS_ACCEPTED) {
                    valid = false;
                }
                Debug.log.out("LogUploader.sendLog() - response: " + response.getStatusLine().toString());
            }
        }
        return valid;
    }
    
    //------------------------------------------------------------------------

    private final File _log_folder;
    private Transactor _transactor;

    //------------------------------------------------------------------------
    
}

//############################################################################
