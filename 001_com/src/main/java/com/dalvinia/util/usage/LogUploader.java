/*
 * Uploads each non-empty file in a log folder to a servlet by HTTP POST and deletes each file the
 * server accepts. run creates one Transactor for the whole pass, sendLog uses it through the
 * _transactor field for each file, and the finally block disposes of it, so sendLog works only
 * while run is executing. Files that fail to load or to upload stay in place for a later run.
 */
package com.dalvinia.util.usage;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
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
	private final File _log_folder;
	private Transactor _transactor;
	public LogUploader(File log_folder)
	{
		_log_folder = log_folder;		
	}

	public void run() 
	{
		// listFiles returns null when the path is missing or is not a folder; that case is
		// reported before any network setup.
		File[] log_files = _log_folder.listFiles();
		if (log_files == null)
		{
			Debug.log.out("LogUploader.run() - log folder does not exist, or is not a folder: "+_log_folder);
			return;
		}		
		 _transactor = new Transactor(new NetworkContext(ProxyAddressFactoryFactory.createDefault()));
		 try
		 {
			 for (int i = 0; i < log_files.length; i++)
			 {
				 if (log_files[i].isDirectory()) continue;
				 // Empty files are skipped and left on disk.
				 if(log_files[i].length() == 0) continue;
				 byte[] log_arr = null;
				 try
				 {
					 	log_arr = FileUtilities.loadFile(log_files[i]);
				 } catch (IOException e){
					 	Debug.log.out("LogUploader.run()", e);
					 	continue;
					 }
	
				boolean rval = sendLog(log_arr);
				// A file is deleted only after sendLog reports a 200 or 202 response.
				if (rval) log_files[i].delete();
			 }
		 }
		 finally
		 {
			 _transactor.dispose();
			 _transactor = null;
		 }
	}
	
	private boolean sendLog(byte[] log)
	{
		HttpTransaction txn = new HttpTransaction();
		String hostname = SystemProperties.getInstance().getSupportRequestFormHOST();

		String post_url = "http://"+hostname+"/WPIServlets/SessionLogUpload";
		boolean proxify;
		try
		{
			// Chooses whether the request is built for a proxy: a non-null proxy address for this
			// host means yes, and any failure while asking falls back to a direct request.
			proxify = _transactor.getNetworkContext().getProxyCalculator().getProxyAddress(hostname, post_url) != null;
		}
		catch (Exception e)
		{
			proxify = false;
		}

		HttpRequest req = HttpRequestFactory.createPost(
		post_url,
		log, "text/plain", proxify);
				
		txn.setRequest(req);
		Debug.log.out("Sending usage logs . . .");
		_transactor.execute(txn);

		HttpResponse http_response = _transactor.getResponse();
		// A missing response or status line counts as a failure, so the file is kept.
		if (http_response == null || http_response.getStatusLine() == null) return false;
		boolean success = true;			

		// 200 OK or 202 Accepted count as a successful upload
		if (http_response.getStatusLine().getStatusCode() != 200)
		{
			// A 202 keeps success true but is still logged with its status line; any other code
			// besides 200 fails.
			if (http_response.getStatusLine().getStatusCode() != 202) success = false;
			Debug.log.out("LogUploader.sendLog() - response: "+ http_response.getStatusLine().toString());
		}
		return success;
	}

	
}
