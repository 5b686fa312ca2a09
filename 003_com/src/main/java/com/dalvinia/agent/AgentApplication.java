/*
 * Implements the agent-side remote operations: file transfer wrappers, directory listing and
 * filtering, deletion, engine version and VM properties, and retrieval of the diagnostic log as a
 * compressed data block. getLocalInstance creates one local instance lazily. prepareForExport
 * returns a new object sharing that instance's activity list, so activities registered through
 * either object affect isIdle on both. The agent counts as idle only while no requestNonIdle call
 * is left without a matching releaseNonIdle.
 */
package com.dalvinia.agent;

import com.aldelix.io.FileUtilities;
import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.blockdata.DeflatedDataBlockWriter;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.TempFilePath;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class AgentApplication implements IAgentApplication
{
  private AgentApplication()
  {
    super();
    _activities = new LinkedList<Object>();
  }

  /**
   * Shares the parent's activity list rather than copying it.
   */
  private AgentApplication(AgentApplication parent)
  {
    _activities = parent._activities;
  }

  /**
   * Wraps the file for transfer; the receiving side stores it in a temp file
   * named after the original's base name and extension.
   */
  @Override
  public SerializableFile downloadFile(IFilePath orig)
    throws IOException
  {
    String name = orig.getFile().getName();

    String prefix = "wplt_download_";
    String suffix = null;

    // Splits the name at the last dot. report.txt gives prefix wplt_download_report and suffix
    // .txt; .profile (dot at index 0) keeps the bare prefix with suffix .profile; README gets no
    // suffix.
    int pos = name.lastIndexOf('.');
    if (pos < 0)
    {
      suffix = null;
    }
    else
    {
      if (pos != 0)
      {
        prefix += name.substring(0, pos);
      }
      suffix = name.substring(pos);
    }

    IFilePath temp_download = new TempFilePath(prefix, suffix, true);

    // The SerializableFile pairs the original path with the temp destination the receiver writes
    // to.
    SerializableFile remotely_accessible_upload = new SerializableFile(orig, temp_download);

    if (_debug_sendFile)
    {
      Debug.log.out("AgentApplication- Uploading file: " + remotely_accessible_upload.getFile());
    }

    return remotely_accessible_upload;
  }

  @Override
  public EngineVersion getVersion()
    throws RemoteException
  {
    return SystemProperties.getInstance().getEngineVersion();
  }

  @Override
  public void sendFile(SerializableFile remote)
    throws IOException
  {
    if(_debug_sendFile)
    {
      Debug.log.out("AgentApplication- Received file: " + remote.getFile());
    }
  }

  @Override
  public boolean checkWrite(SimpleFilePath dir)
  {
    return dir.getFile().canWrite();
  }

  @Override
  public Collection<FileMetaInfo> listAvailableFilesIn(SimpleFilePath dir, FilenameFilter filter)
    throws IOException
  {
    String[] contents = dir.getFile().list(filter);

    // File.list returns null when dir is not a directory or cannot be read, and that null is
    // passed on rather than an empty collection.
    if (contents == null)
    {
      return null;
    }

    Collection<FileMetaInfo> output = new ArrayList<FileMetaInfo>(contents.length);

    for (String current : contents)
    {
      FilePath path = new FilePath(dir, current);
      output.add(new FileMetaInfo(path));
    }

    return output;
  }

  @Override
  public Collection<FileMetaInfo> filterOutAvailableCopies(Collection<FileMetaInfo> targets)
    throws IOException
  {
    // Entries whose hasMatch is true are removed in place, so a modifiable input is itself changed
    // and returned.
    for (Iterator<FileMetaInfo> it = targets.iterator(); it.hasNext(); )
    {
      FileMetaInfo target = it.next();

      if (target.hasMatch())
      {
        try
        {
          // On an unmodifiable collection the first removal throws before anything is removed. The
          // retry therefore starts from the full contents on a LinkedList copy, and that copy is
          // returned instead.
          it.remove();
        }
        catch(UnsupportedOperationException e)
        {
          // unmodifiable input: retry on a modifiable copy
          return filterOutAvailableCopies(new LinkedList<FileMetaInfo>(targets));
        }
      }
    }

    return targets;
  }

  @Override
  public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> dirs, FilenameFilter filter)
  {
    Collection<FileMetaInfo> files = new ArrayList<FileMetaInfo>();

    for (SimpleFilePath dir : dirs)
    {
      // Each directory's entries are appended to the one shared list; FileMetaInfo decides which
      // children count.
      FileMetaInfo.getInfoWithChildren(dir, filter, files);
    }

    return files;
  }

  @Override
  public void deleteFiles(Collection<? extends IFilePath> targets)
    throws IOException
  {
    for (IFilePath fp : targets)
    {
      File target = fp.getFile();

      // Starts true and is ANDed with each step's result, so it ends false if clearing the
      // directory contents or deleting the target failed; a target that does not exist passes
      // without error.
      boolean fail = true;

      if (target.isDirectory())
      {
        fail &= FileUtilities.deleteDirectoryContents(target);
      }

      if (target.exists())
      {
        fail &= target.delete();
      }

      if (!fail)
      {
        // Processing stops at the first failed target, and earlier targets stay deleted.
        throw new IOException("Unable to delete file " + target);
      }
    }
  }

  @Override
  public boolean isIdle()
  {
    return _activities.isEmpty();
  }

  public void requestNonIdle(Object activity)
  {
    // Duplicates are allowed and remove drops only one occurrence, so each request needs its own
    // release.
    _activities.add(activity);
  }

  public void releaseNonIdle(Object activity)
  {
    _activities.remove(activity);
  }

  /**
   * Adds output to the engine's log.
   */
  @Override
  public void out(String msg)
  {
    Debug.log.out(msg);
  }

  @Override
  public DataBlock collectDiagnosticLog(int sizeCap)
    throws IOException
  {
    return collectDiagnosticLog(Debug.log, sizeCap, true);
  }

  public static DataBlock collectDiagnosticLog(Logger logger, int sizeCap, boolean include_vmprops)
    throws IOException
  {
    DeflatedDataBlockWriter out = new DeflatedDataBlockWriter(8192);

    boolean any = false;

    try
    {
      synchronized (logger)
      {
        // The logger lock is held while the file is read, and the cast requires the logger to be a
        // FileAndConsoleLogger, otherwise ClassCastException.
        File log = ((FileAndConsoleLogger) logger).getLogFile();
        if (log != null && log.exists())
        {
          FileInputStream fin = new FileInputStream(log);
          try
          {
            InputStream in = fin;
            // The stream is wrapped in a LimitedInputSubStream bounded by sizeCap only when the
            // file is longer than sizeCap.
            if (log.length() > sizeCap)
            {
              in = new LimitedInputSubStream(in, sizeCap);
            }

            StreamUtils.copyAndCloseInput(in, out);
          }
          finally
          {
            fin.close();
          }

          any = true;
        }
      }

      if (include_vmprops)
      {
        try
        {
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF8"));
          // A blank line separates the log text from the properties block only when log text was
          // written.
          if (any)
          {
            writer.newLine();
          }
          System.getProperties().store(writer,
            "--= " + TextFactory.getText("JVM_Properties") + " =--");

          writer.close();
          any = true;
        }
        catch (IOException e)
        {
          // A failure while writing the properties is logged, not thrown, and any keeps its
          // earlier value.
          Debug.log.out("AgentApplication.collectDiagnosticLog - unable to append vm properties", e);
        }
      }
    }
    finally
    {
      // out is closed in every case, including when reading the log throws.
      out.close();
    }

    // Null means neither part was written, e.g. no log file exists and include_vmprops is false.
    if (!any)
    {
      return null;
    }
    else
    {
      return out.getBlock().compact();
    }
  }

  @Override
  public boolean resetDiagnosticLog(long msec)
  throws java.io.IOException
  {
    return ((FileAndConsoleLogger)Debug.log).resetLog(msec);
  }

  @Override
  public Properties getVmProperties()
  {
    return System.getProperties();
  }

  public AgentApplication prepareForExport(
    int supposedObjId, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
    throws RemoteException
  {
    // Returns a fresh object that shares this instance's activity list.
    return new AgentApplication(this);
  }

  public static synchronized AgentApplication getLocalInstance()
  {
    // The method is synchronized, so concurrent first callers get the same instance.
    if (INSTANCE == null)
    {
      INSTANCE = new AgentApplication();
    }
    return INSTANCE;
  }

  private static AgentApplication INSTANCE = null;

  /**
   * Shared between the local instance and every object made by prepareForExport.
   */
  private final Collection<Object> _activities;
  private static final long serialVersionUID = 8108599717145740023L;
}
