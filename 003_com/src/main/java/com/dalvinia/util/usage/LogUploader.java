/*
 * Uploads the non-empty regular files in a log folder to an HTTP endpoint and deletes each file
 * the server accepts. run lists the folder, opens one Transactor for the whole pass, and hands
 * each file's bytes to sendLog, which posts them and reports success. The Transactor is shared
 * through a field, so sendLog works only while run is executing.
 */
package com.dalvinia.util.usage;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;

import java.io.File;
import java.io.IOException;

public class LogUploader implements Runnable
{
  public LogUploader( File log_folder)
  {
    _log_folder = log_folder;
  }

  public void run()
  {
    File[] log_list = _log_folder.listFiles();

    // listFiles returns null when the path is missing or is not a directory, and then nothing is
    // uploaded.
    if( log_list==null)
    {
      Debug.log.out( "LogUploader.run() - log folder does not exist, or is not a folder: " + _log_folder);
      return;
    }

    _transactor = new Transactor( new NetworkContext( ProxyAddressFactoryFactory.createDefault()));

    try
    {
      for( int ii=0; ii<log_list.length; ++ii)
      {
        // Directories and zero-length files are skipped and left in place.
        if( (!log_list[ ii].isDirectory()) && (log_list[ ii].length() != 0))
        {
          byte[] file_buffer = null;
          try
          {
            file_buffer = FileUtilities.loadFile( log_list[ ii]);
          }
          catch( IOException exc)
          {
            Debug.log.out( "LogUploader.run()", exc);
            continue;
          }

          // A file is deleted only after a successful send, so a failed upload leaves it for the
          // next run.
          if( sendLog( file_buffer))
          {
            // uploaded successfully so delete the log file
            log_list[ ii].delete();
          }
        }
      }
    }
    finally
    {
      // Runs even if a send throws, so the Transactor is released and the field is cleared.
      _transactor.dispose();
      _transactor = null;
    }
  }

  private boolean sendLog( byte[] file_buffer)
  {
    HttpTransaction transaction = new HttpTransaction();
    String host = SystemProperties.getInstance().getSupportRequestFormHOST();
    String url = "http://" + host + "/WPIServlets/SessionLogUpload";
    boolean proxy_required = false;
    try
    {
        // Any failure while resolving a proxy counts as no proxy.
        proxy_required =
            _transactor.getNetworkContext().getProxyCalculator().getProxyAddress(host, url) != null;
    }
    catch( Exception exc)
    {
      // ignore - no proxy settings
    }
    transaction.setRequest( HttpRequestFactory.createPost( url, file_buffer, "text/plain", proxy_required));
    _transactor.execute( transaction);

    HttpResponse response = _transactor.getResponse();
    if( (response == null) || (response.getStatusLine() == null))
    {
      return( false);
    }

    boolean log_uploaded = true;
    // Status 200 or 202 counts as uploaded and any other status fails. Every non-200 status is
    // logged, so a 202 logs its status line and still returns true.
    if( response.getStatusLine().getStatusCode() != 200)
    {
      if( response.getStatusLine().getStatusCode() != 202)
      {
        log_uploaded = false;
      }
      Debug.log.out( "LogUploader.sendLog() - response: " + response.getStatusLine().toString());
    }

    return( log_uploaded);
  }

  private final File _log_folder;
  private Transactor _transactor;
}
