/*
 * Groups a transaction log file with the stream writing to it and its I/O channel handler. The
 * fields are package-visible, so code in this package reads them directly.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelHandler;

import java.io.File;
import java.io.OutputStream;

class TxnLogFile
{
  public TxnLogFile(File log_file,OutputStream output_stream,IOChannelHandler io_channel_handler)
  {
    _log_file = log_file;
    _output_stream = output_stream;
    _io_channel_handler = io_channel_handler;
  }
  
  File _log_file = null;
  OutputStream _output_stream = null;
  IOChannelHandler _io_channel_handler = null;
}
